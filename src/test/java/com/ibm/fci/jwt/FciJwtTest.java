/*
 * Tests the FciJwt command and constructor against properties written by SecTestKit.jwtProperties.
 * main's output is captured by swapping System.out, then parsed and verified as HS256 with the
 * Base64-decoded JWT_KEY. The missing-file case points property.file at a path that does not exist
 * and expects the loader's message. Its finally block runs the kit's setup again after that path
 * was set.
 */
package com.ibm.fci.jwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

import com.ibm.fci.sec.SecTestKit;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

public class FciJwtTest
{
    /** The command prints an HS256 token signed with JWT_KEY, with id, roles, display name, issuer and expiry. */
    @Test
    public void testMainPrintsSignedToken() throws Exception
    {
        // The 30 passed here reappears as the token lifetime checked below: 30 * 60 * 1000 =
        // 1,800,000 ms, so the unit is minutes.
        SecTestKit.jwtProperties(30);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            FciJwt.main(new String[] { "alice", "analyst" });
        }
        finally
        {
            // System.out is restored before any assertion, so a failure still prints to the real
            // console.
            System.setOut(out);
        }
        SignedJWT jwt = SignedJWT.parse(printed.toString().trim());
        assertTrue(jwt.verify(new MACVerifier(Base64.getDecoder().decode(SecTestKit.JWT_KEY))));
        ReadOnlyJWTClaimsSet claims = jwt.getJWTClaimsSet();
        assertEquals("alice", claims.getClaim("id"));
        assertEquals("alice", claims.getClaim("displayName"));
        assertEquals(Arrays.asList("analyst"), Arrays.asList(claims.getStringArrayClaim("roles")));
        assertEquals(SecTestKit.JWT_ISSUER, claims.getIssuer());
        // Expiry minus issue time must equal exactly 1,800,000 ms.
        assertEquals(30 * 60 * 1000L, claims.getExpirationTime().getTime() - claims.getIssueTime().getTime());
    }

    @Test
    public void testMissingPropertyFile() throws Exception
    {
        System.setProperty("property.file", "/nonexistent/fci-hadoop.properties");
        try
        {
            new FciJwt("alice");
            fail("no exception");
        }
        catch (FciJwtException e)
        {
            assertEquals("Unable to load /nonexistent/fci-hadoop.properties", e.getMessage());
        }
        finally
        {
            SecTestKit.jwtProperties(30);
        }
    }
}
