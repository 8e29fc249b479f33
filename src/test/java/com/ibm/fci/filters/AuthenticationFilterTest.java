/*
 * Drives AuthenticationFilter through SecTestKit's request, response and chain objects. Each test
 * builds a token and sends it in the x-access-token header of a GET. The chain records the request
 * only when the filter passes it on, and the response status shows whether the request was
 * refused.
 */
package com.ibm.fci.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.ibm.fci.sec.SecTestKit;

public class AuthenticationFilterTest
{
    /**
     * A null token sends the request with no x-access-token header at all. The returned chain's
     * request field stays null when the filter never calls the chain, which is what the two
     * refusal tests check.
     */
    private SecTestKit.Chain filter(String token, SecTestKit.Response resp) throws Exception
    {
        SecTestKit.Request req = new SecTestKit.Request("GET", "/ibm/fci/platform/folio_service/folios", "");
        if (token != null)
            req.headers.put("x-access-token", token);
        SecTestKit.Chain chain = new SecTestKit.Chain();
        new AuthenticationFilter().doFilter(req.http(), resp.http(), chain);
        return chain;
    }

    /** A valid token in x-access-token gives the request the token's user and roles. */
    @Test
    public void testValidTokenSetsUserAndRoles() throws Exception
    {
        SecTestKit.jwtProperties(30);
        SecTestKit.Response resp = new SecTestKit.Response();
        SecTestKit.Chain chain = filter(SecTestKit.token("bob", "investigator", 30), resp);
        // The request seen downstream is the one the filter handed on, so its principal and roles
        // must come from the token.
        HttpServletRequest seen = (HttpServletRequest) chain.request;
        assertEquals("bob", seen.getUserPrincipal().getName());
        assertTrue(seen.isUserInRole("investigator"));
        assertEquals(200, resp.status);
    }

    @Test
    public void testTamperedTokenGives401() throws Exception
    {
        String token = SecTestKit.token("bob", "investigator", 30);
        // Splits the token into header, payload and signature, then puts the payload of an admin
        // token between the original header and signature, so the signature no longer matches what
        // it carries.
        String[] parts = token.split("\\.");
        String forged = SecTestKit.token("bob", "admin", 30).split("\\.")[1];
        SecTestKit.Response resp = new SecTestKit.Response();
        SecTestKit.Chain chain = filter(parts[0] + "." + forged + "." + parts[2], resp);
        assertNull(chain.request);
        assertEquals(401, resp.status);
    }

    @Test
    public void testExpiredTokenGives401() throws Exception
    {
        SecTestKit.Response resp = new SecTestKit.Response();
        // A lifetime of -1 gives a token that is already expired when the filter checks it.
        SecTestKit.Chain chain = filter(SecTestKit.token("bob", "investigator", -1), resp);
        assertNull(chain.request);
        assertEquals(401, resp.status);
    }
}
