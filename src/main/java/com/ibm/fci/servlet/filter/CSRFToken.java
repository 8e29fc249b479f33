package com.ibm.fci.servlet.filter;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * CSRF tokens for a signed-in user: a random nonce and an HMAC-SHA256 of the user's name and the nonce,
 * signed with a key made at server start. The login service sends it in the IBM-FCI-Token header.
 */
public class CSRFToken
{
    private static final String ALGORITHM = "HmacSHA256";
    private static final SecureRandom random = new SecureRandom();
    private static final byte[] key = new byte[32];

    static
    {
        random.nextBytes(key);
    }

    /**
     * Returns a new token for the given principal: "nonce.signature", both Base64 URL-safe.
     */
    public static String generate(Principal principal)
    {
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String nonceText = encoder.encodeToString(nonce);
        try
        {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key, ALGORITHM));
            byte[] signature = mac.doFinal((principal.getName() + "." + nonceText).getBytes(StandardCharsets.UTF_8));
            return nonceText + "." + encoder.encodeToString(signature);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
