/*
 * Runs AuthenticationFilter on requests built with SecTestKit and checks two results: what reaches
 * the filter chain, and which audit records land on the Kafka test broker during that one call.
 * Tokens come either from the "token" cookie or from the x-access-token header.
 */
package com.ibm.fci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.fci.sec.KafkaTestBroker;
import com.ibm.fci.sec.SecTestKit;

public class AuthenticationFilterTest
{
    @BeforeClass
    public static void broker() throws Exception
    {
        // The broker and the JWT settings are set up once, before any test builds a filter.
        KafkaTestBroker.start();
        SecTestKit.jwtProperties(30);
    }

    private List<JsonNode> filter(SecTestKit.Request req, SecTestKit.Chain chain) throws Exception
    {
        // The topic end is read before the filter runs, so only records written by this call are
        // returned, even though every test shares the topic.
        long offset = KafkaTestBroker.auditTopicEnd();
        new AuthenticationFilter().doFilter(req.http(), new SecTestKit.Response().http(), chain);
        return KafkaTestBroker.auditRecordsFrom(offset);
    }

    /** A token in the "token" cookie passes with its user and roles; the body reaches the resource and CASE_REST_CALL goes to Kafka. */
    @Test
    public void testCookieTokenPassesAndIsAudited() throws Exception
    {
        SecTestKit.Request req = new SecTestKit.Request("POST", "/ibm/fci/platform/folio_service/folios", "{\"name\":\"case 1\"}");
        req.cookies = new Cookie[] { new Cookie("token", SecTestKit.token("dave", "investigator", 30)) };
        SecTestKit.Chain chain = new SecTestKit.Chain();
        List<JsonNode> records = filter(req, chain);
        HttpServletRequest seen = (HttpServletRequest) chain.request;
        assertEquals("dave", seen.getUserPrincipal().getName());
        assertTrue(seen.isUserInRole("investigator"));
        assertEquals("{\"name\":\"case 1\"}", chain.bodySeen);
        assertEquals(1, records.size());
        JsonNode ar = records.get(0);
        assertEquals(6, ar.get("productId").asInt());
        assertEquals(1, ar.get("subtype").asInt());
        assertEquals("dave", ar.get("uid").asText());
        assertEquals("{\"name\":\"case 1\"}", ar.get("payload").get("body").asText());
        assertEquals("/ibm/fci/platform/folio_service/folios", ar.get("payload").get("uri").asText());
    }

    @Test
    public void testExpiredTokenForwardsToLogout() throws Exception
    {
        // The same token helper, given -1 where the passing test gives 30, yields a token that the
        // filter rejects.
        SecTestKit.Request req = new SecTestKit.Request("GET", "/ibm/fci/platform/folio_service/folios", "");
        req.headers.put("x-access-token", SecTestKit.token("dave", "investigator", -1));
        SecTestKit.Chain chain = new SecTestKit.Chain();
        List<JsonNode> records = filter(req, chain);
        // A null chain request shows the chain was never called; the filter forwards to logout.jsp
        // instead and writes one subtype 2 record.
        assertNull(chain.request);
        assertEquals("logout.jsp", req.forwardedTo);
        assertEquals(1, records.size());
        assertEquals(2, records.get(0).get("subtype").asInt());
    }

    @Test
    public void testNoTokenPassesWithoutUser() throws Exception
    {
        SecTestKit.Request req = new SecTestKit.Request("GET", "/ibm/fci/platform/folio_service/folios", "");
        SecTestKit.Chain chain = new SecTestKit.Chain();
        List<JsonNode> records = filter(req, chain);
        // Without a token the request still reaches the chain, with no principal and no forward.
        // Its audit record has subtype 1, the same as an authenticated call, but with a null uid.
        assertNull(((HttpServletRequest) chain.request).getUserPrincipal());
        assertNull(req.forwardedTo);
        assertEquals(1, records.get(0).get("subtype").asInt());
        assertTrue(records.get(0).get("uid").isNull());
    }
}
