/*
 * Runs the authentication filter against a test Kafka broker and checks what happens to a JWT sent
 * in the x-access-token header. A valid token lets the request through, carrying the token's user
 * and role. A token that does not parse stops the request with 401. Each case must leave exactly
 * one record on the audit topic. The filter() helper notes the topic's end offset before the call
 * and reads from that offset after it, so only the records from that call are counted.
 */
package com.ibm.fci.sec.audit.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.fci.sec.KafkaTestBroker;
import com.ibm.fci.sec.SecTestKit;

public class AuthenticationFilterTest
{
    /**
     * Runs once for the class, because every test's filter call writes audit records to the broker
     * and checks tokens against the JWT settings.
     */
    @BeforeClass
    public static void broker() throws Exception
    {
        // The broker must be running before any filter call, or no audit record could be produced
        // or read back.
        KafkaTestBroker.start();
        SecTestKit.jwtProperties(30);
    }

    private List<JsonNode> filter(String token, SecTestKit.Response resp, SecTestKit.Chain chain) throws Exception
    {
        // The offset is taken before the filter runs, so the records read afterwards are the ones
        // this call produced; the size assertions in both tests depend on it.
        long offset = KafkaTestBroker.auditTopicEnd();
        SecTestKit.Request req = new SecTestKit.Request("GET", "/ibm/fci/platform/security_service/audit", "");
        // The filter reads the token from this header; the same token goes into every call made
        // through this helper.
        req.headers.put("x-access-token", token);
        // A fresh filter is made for each call, so nothing carries over between tests except what
        // the broker holds.
        new AuthenticationFilter().doFilter(req.http(), resp.http(), chain);
        return KafkaTestBroker.auditRecordsFrom(offset);
    }

    /** A valid token passes with the token's user, and AUDIT_REST_SEARCH_CALL goes to Kafka after the call. */
    @Test
    public void testValidTokenPassesAndIsAudited() throws Exception
    {
        SecTestKit.Response resp = new SecTestKit.Response();
        SecTestKit.Chain chain = new SecTestKit.Chain();
        List<JsonNode> records = filter(SecTestKit.token("carol", "auditor", 30), resp, chain);
        // The chain keeps the request exactly as the next stage got it, so the principal and role
        // checks see what the filter handed on, not the raw test request.
        HttpServletRequest seen = (HttpServletRequest) chain.request;
        assertEquals("carol", seen.getUserPrincipal().getName());
        assertTrue(seen.isUserInRole("auditor"));
        // One call yields exactly one audit record; a second record would mean the call was
        // audited twice.
        assertEquals(1, records.size());
        JsonNode ar = records.get(0);
        // These product, subtype and content-type values are the ones the filter stamps on a
        // successful search call.
        assertEquals(8, ar.get("productId").asInt());
        assertEquals(1, ar.get("subtype").asInt());
        assertEquals("carol", ar.get("uid").asText());
        assertEquals("application/json", ar.get("payload").get("contentType").asText());
    }

    @Test
    public void testInvalidTokenGives401AndAuditsFailure() throws Exception
    {
        SecTestKit.Response resp = new SecTestKit.Response();
        SecTestKit.Chain chain = new SecTestKit.Chain();
        List<JsonNode> records = filter("not-a-jwt", resp, chain);
        // The chain holds no request, so the filter answered by itself and never passed the call
        // on.
        assertNull(chain.request);
        assertEquals(401, resp.status);
        assertEquals(1, records.size());
        assertEquals(2, records.get(0).get("subtype").asInt());
        assertEquals(1, records.get(0).get("level").asInt());
        // With no valid token no user is known, so the failure record carries a JSON null uid
        // rather than a name.
        assertTrue(records.get(0).get("uid").isNull());
    }
}
