package com.ibm.fci.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * FciJwt generates a JSON Web Token for FCI (using the FCI configuration file),
 * which can then be used for accessing FCI REST resources.
 * 
 * <p>It provides both a Class interface and a standalone helper.</p>
 * 
 * <p>Usage: java com.ibm.fci.jwt.FciJwt {id} [role] [display name]</p>
 * 
 * <p>Exits non-zero upon failure.</p>
 */
public class FciJwt {
  
  public static final String COPYRIGHT = 
      "\n\nLicensed Materials - Property of IBM\n\n" + 
          "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" + 
          "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
          "(C) Copyright IBM Corp. 2018, 2019"+ "  All Rights Reserved\n\n" +
          "US Government Users Restricted Rights - Use, duplication or\n" +
          "disclosure restricted by GSA ADP Schedule Contract with\n" +
          "IBM Corp.\n\n";
  
  private static final String DEFAULT_PROPERTY_FILE =
      "/opt/ibm/fci/install/fci-hadoop.properties";
  
  private String token;

  /**
   * Generate a JWT with the given user id.
   * 
   * @param id user id to use in JWT claim
   * @throws JOSEException if the jwt key is invalid, or 
   * if an error occurs while attempting to sign the generated JWT
   * @throws FciJwtException if reading properties file receives an error
   */
  public FciJwt(String id) throws JOSEException, FciJwtException {
    // The role defaults to an empty string and the display name to the id.
    this(id, "", id);
  }

  /**
   * Generate a JWT with the given user id and role.
   * 
   * @param id user id to use in JWT claim
   * @param role role to use in JWT claim
   * @throws JOSEException if the jwt key is invalid, or
   * if an error occurs while attempting to sign the generated JWT
   * @throws FciJwtException if reading properties file receives an error
   */
  public FciJwt(String id, String role) throws JOSEException, FciJwtException {
    // The display name defaults to the id.
    this(id, role, id);
  }

  /**
   * Generate a JWT with the given user id, role and display name.
   * 
   * @param id user id to use in JWT claim
   * @param role role to use in JWT claim
   * @param displayName the user display name
   * @throws JOSEException if the jwt key is invalid, or
   * if an error occurs while attempting to sign the generated JWT
   * @throws FciJwtException if reading properties file receives an error
   */
  public FciJwt(String id, String role, String displayName) 
      throws JOSEException, FciJwtException {
    // Roles is always a one-element array, so an empty role gives [""] rather than [].
    this(id, new String[] { role }, displayName);
  }

  /**
   * Generate a JWT with the given user id, roles and display name.
   * 
   * @param id user id to use in JWT claim
   * @param roles roles to use in JWT claim
   * @param displayName the user display name
   * @throws JOSEException if the jwt key is invalid, or
   * if an error occurs while attempting to sign the generated JWT
   * @throws FciJwtException if reading properties file receives an error
   */
  public FciJwt(String id, String[] roles, String displayName) 
      throws JOSEException, FciJwtException {
    Properties prop = loadProperties();

    Base64.Decoder base64Decoder = Base64.getDecoder();
    // JWT_KEY must be standard Base64, not the URL-safe alphabet; other characters make decode
    // throw IllegalArgumentException.
    byte[] jwtKey = base64Decoder.decode(prop.getProperty("JWT_KEY"));
    // JWT_KEY_EXPIRY is in minutes; a non-numeric value throws NumberFormatException, which is not
    // declared.
    long jwtKeyExpiry = Long.parseLong(prop.getProperty("JWT_KEY_EXPIRY"));

    // Create HMAC signer
    JWSSigner signer = new MACSigner(jwtKey);

    JWTClaimsSet claimsSet = new JWTClaimsSet();
    // Prepare JWT with claims
    long nowMillis = System.currentTimeMillis();
    // An expiry of 30 puts the expiration 1,800,000 ms after the issue time; both use the same
    // nowMillis.
    long expMillis = nowMillis + TimeUnit.MINUTES.toMillis(jwtKeyExpiry);
    claimsSet.setIssueTime(new Date(nowMillis));
    claimsSet.setExpirationTime(new Date(expMillis));
    claimsSet.setIssuer(prop.getProperty("JWT_ISSUER"));
    claimsSet.setClaim("id", id);
    claimsSet.setClaim("roles", roles);
    claimsSet.setClaim("displayName", displayName);

    // The header algorithm HS256 must agree with the HMAC signer created above.
    SignedJWT signedJWT = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claimsSet);

    // Apply the HMAC
    signedJWT.sign(signer);

    // Serialize to compact form
    token = signedJWT.serialize();
  }

  /**
   * Loads and returns the FCI properties file.
   * 
   * @return FCI properties
   * @throws FciJwtException on any file access errors
   */
  private Properties loadProperties() throws FciJwtException {
    Properties prop = new Properties();
    InputStream input = null;
    // The system property property.file overrides the default path.
    String propertyFile = System.getProperty("property.file", DEFAULT_PROPERTY_FILE);

    try {
      input = new FileInputStream(propertyFile);
      prop.load(input);
    } catch (IOException ex) {
      throw new FciJwtException("Unable to load " + propertyFile);
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
          throw new FciJwtException("Unable to close " + propertyFile); // NOSONAR
        }
      }
    }
    return prop;
  }

  /**
   * Usage goes to stderr so that stdout carries only the token.
   */
  private static void help() {
    System.err.print("Usage: " + FciJwt.class.getName() + " {id} [role] [display name]\n");
  }

  /**
   * Generate a JWT (using the FCI configuration file) and print the resulting
   * token to stdout.
   * 
   * @param args CLI parameters
   */
  public static void main(String[] args) {

    // Without an id no token is made: print usage and exit 1.
    if (args.length == 0) {
      help();
      System.exit(1);
    }
    
    String id = "";
    String role = "";
    String displayName = "";

    // Arguments past the third are ignored.
    for (int i = 0; i < args.length; i++) {
      switch (i) {
      case 0:
        id = args[i];
        break;
      case 1:
        role = args[i];
        break;
      case 2:
        displayName = args[i];
        break;
      default:
      }
    }

    // An empty or absent display name falls back to the id, as in the shorter constructors.
    if (displayName.length() == 0) {
      displayName = id;
    }

    // Any exception, checked or not, prints its message to stderr and exits 1.
    try {
      System.out.println(new FciJwt(id, role, displayName).getToken());
    } catch (Exception e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }

  /**
   * Gets the generated JWT.
   * 
   * @return a JWT encoded as a string
   */
  public String getToken() {
    // Set once by the constructor and never changed.
    return token;
  }
}
