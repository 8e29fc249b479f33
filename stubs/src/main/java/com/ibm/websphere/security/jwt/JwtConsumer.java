// Stand-in for the maker's application server JWT consumer (com.ibm.websphere.security.jwt.JwtConsumer).
// The one configured consumer, "defaultJWTConsumer", takes the settings com.ibm.fci.jwt.FciJwt signs with, from
// the same properties file (system property property.file, default /opt/ibm/fci/install/fci-hadoop.properties):
// JWT_KEY (standard Base64 HMAC key) and JWT_ISSUER. A token is accepted only if it is an HS256 JWS whose
// signature checks with that key, whose "iss" is JWT_ISSUER and whose "exp" lies in the future.
package com.ibm.websphere.security.jwt;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

public class JwtConsumer {

    public static final String DEFAULT_CONSUMER_ID = "defaultJWTConsumer";
    private static final String PROPERTY_FILE = "property.file";
    private static final String DEFAULT_PROPERTY_FILE = "/opt/ibm/fci/install/fci-hadoop.properties";

    private final byte[] key;
    private final String issuer;

    private JwtConsumer(byte[] key, String issuer) {
        this.key = key;
        this.issuer = issuer;
    }

    /**
     * Only the default id is known to this stub, and its settings come from the properties file,
     * whereas the application server reads a jwtConsumer element of its own configuration.
     */
    public static JwtConsumer create(String consumerConfigId) throws InvalidConsumerException {
        if (!DEFAULT_CONSUMER_ID.equals(consumerConfigId)) {
            throw new InvalidConsumerException("No JWT consumer is configured with the id " + consumerConfigId);
        }
        String propertyFile = System.getProperty(PROPERTY_FILE, DEFAULT_PROPERTY_FILE);
        Properties prop = new Properties();
        try (InputStream input = new FileInputStream(propertyFile)) {
            prop.load(input);
        } catch (IOException e) {
            throw new InvalidConsumerException("Unable to load " + propertyFile, e);
        }
        String jwtKey = prop.getProperty("JWT_KEY");
        if (jwtKey == null) {
            throw new InvalidConsumerException("JWT_KEY is not set in " + propertyFile);
        }
        try {
            return new JwtConsumer(Base64.getDecoder().decode(jwtKey.trim()), prop.getProperty("JWT_ISSUER"));
        } catch (IllegalArgumentException e) {
            throw new InvalidConsumerException("JWT_KEY in " + propertyFile + " is not Base64", e);
        }
    }

    public JwtToken createJwt(String encodedTokenString) throws InvalidTokenException, InvalidConsumerException {
        if (encodedTokenString == null || encodedTokenString.isEmpty()) {
            throw new InvalidTokenException("No token");
        }
        ReadOnlyJWTClaimsSet claimsSet;
        try {
            SignedJWT jwt = SignedJWT.parse(encodedTokenString);
            // Only HS256 is accepted here, while the application server's consumer uses the
            // algorithm set in its configuration, which is RS256 by default.
            if (!JWSAlgorithm.HS256.equals(jwt.getHeader().getAlgorithm())) {
                throw new InvalidTokenException("Token algorithm " + jwt.getHeader().getAlgorithm() + " is not HS256");
            }
            if (!jwt.verify(new MACVerifier(key))) {
                throw new InvalidTokenException("Token signature does not match");
            }
            claimsSet = jwt.getJWTClaimsSet();
        } catch (InvalidTokenException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidTokenException("Token cannot be read: " + e.getMessage(), e);
        }
        if (issuer != null && !issuer.equals(claimsSet.getIssuer())) {
            throw new InvalidTokenException("Token issuer " + claimsSet.getIssuer() + " is not " + issuer);
        }
        Date exp = claimsSet.getExpirationTime();
        // No clock skew is allowed in this stub, unlike the application server's consumer, which
        // tolerates five minutes by default.
        if (exp == null || !exp.after(new Date())) {
            throw new InvalidTokenException("Token has expired or has no expiration time");
        }
        return new JwtToken(new Claims(claimsSet.toJSONObject()));
    }
}
