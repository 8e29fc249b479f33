/*
 * Drives AuditFilter, set up through init parameters that name an audit-enum provider class and
 * one of its constants. Each request must give two records on the Kafka audit topic: first one
 * built from the request, then one built from the response. filter() builds the FilterConfig as a
 * dynamic proxy. run() takes the topic's end offset before the call, so only that call's records
 * are read. The tests also check that auditing leaves the request body and unflushed writer output
 * intact, and that an unknown provider class still produces both records.
 */
package com.ibm.fci.sec.audit_filter;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterConfig;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.fci.sec.KafkaTestBroker;
import com.ibm.fci.sec.SecTestKit;

public class AuditFilterTest
{
    /**
     * The broker is started once for the class, since every test reads audit records back from it.
     */
    @BeforeClass
    public static void broker() throws Exception
    {
        KafkaTestBroker.start();
    }

    private static AuditFilter filter(String enumClassName, String enumName) throws Exception
    {
        // These two keys are the only init parameters the proxy serves; any other name gives null
        // from the map.
        Map<String, String> params = new HashMap<String, String>();
        params.put("enumClassName", enumClassName);
        params.put("enumName", enumName);
        AuditFilter filter = new AuditFilter();
        // The proxy answers getInitParameter from the map. Every other FilterConfig method returns
        // the text "AuditFilter", which fits getFilterName.
        filter.init((FilterConfig) Proxy.newProxyInstance(AuditFilterTest.class.getClassLoader(),
                new Class<?>[] { FilterConfig.class },
                (p, m, a) -> "getInitParameter".equals(m.getName()) ? params.get(a[0]) : "AuditFilter"));
        return filter;
    }

    private static List<JsonNode> run(AuditFilter filter, SecTestKit.Request req, SecTestKit.Chain chain) throws Exception
    {
        // Reading from the offset taken before the call keeps records from earlier tests out of
        // the count of two.
        long offset = KafkaTestBroker.auditTopicEnd();
        // A fresh Response is used here, because these callers check only the audit records and
        // not the client output.
        filter.doFilter(req.http(), new SecTestKit.Response().http(), chain);
        return KafkaTestBroker.auditRecordsFrom(offset);
    }

    /** One record from the request (method, uri, params, body) and one from the response (status, type, body). */
    @Test
    public void testRequestAndResponseAudited() throws Exception
    {
        SecTestKit.Request req = new SecTestKit.Request("PUT", "/ibm/fci/platform/folio_service/folios/7", "{\"confidential\":true}");
        req.user = "erin";
        req.params.put("mode", new String[] { "full" });
        SecTestKit.Chain chain = new SecTestKit.Chain();
        List<JsonNode> records = run(filter("com.ibm.fci.audit.CaseManagerAuditEnumProvider", "FOLIO_CONF_SET"), req, chain);
        // The next stage must see the same body the client sent, so the filter reading the body
        // for auditing must leave it readable downstream.
        assertEquals("{\"confidential\":true}", chain.bodySeen);
        assertEquals(2, records.size());
        // Records come back in topic order: the request record first, the response record second.
        JsonNode in = records.get(0), out = records.get(1);
        // Type and subtype come from the FOLIO_CONF_SET constant of the named provider.
        assertEquals(5, in.get("type").asInt());
        assertEquals(2, in.get("subtype").asInt());
        assertEquals("erin", in.get("uid").asText());
        assertEquals("PUT", in.get("payload").get("method").asText());
        // Request parameters go into the payload as an object keyed by name; the single value
        // "full" appears as text.
        assertEquals("full", in.get("payload").get("params").get("mode").asText());
        assertEquals("{\"confidential\":true}", in.get("payload").get("body").asText());
        // The response record shows status, content type and body as the next stage left them.
        assertEquals(200, out.get("payload").get("statusCode").asInt());
        assertEquals("application/json", out.get("payload").get("contentType").asText());
        assertEquals("{\"ok\":true}", out.get("payload").get("body").asText());
    }

    /** Text printed through the writer without a flush reaches the client and the audit record. */
    @Test
    public void testUnflushedWriterTextReachesClientAndAudit() throws Exception
    {
        SecTestKit.Response resp = new SecTestKit.Response();
        long offset = KafkaTestBroker.auditTopicEnd();
        filter("com.ibm.fci.audit.CaseManagerAuditEnumProvider", "FOLIO_CONF_SET").doFilter(
                new SecTestKit.Request("GET", "/ibm/fci/platform/folio_service/folios", "").http(), resp.http(),
                (rq, rs) -> rs.getWriter().print("{\"ok\":1}"));
        assertEquals("{\"ok\":1}", resp.body.toString("UTF-8"));
        // get(1) is the response record; get(0) would be the request record.
        assertEquals("{\"ok\":1}", KafkaTestBroker.auditRecordsFrom(offset).get(1).get("payload").get("body").asText());
    }

    @Test
    public void testBadConfigAuditsUnderInternalProduct() throws Exception
    {
        // The provider class cannot be found, yet the filter still audits instead of failing the
        // request.
        List<JsonNode> records = run(filter("com.ibm.fci.NoSuchProvider", "FOLIO_CONF_SET"),
                new SecTestKit.Request("GET", "/ibm/fci/platform/folio_service/folios", ""), new SecTestKit.Chain());
        assertEquals(2, records.size());
        // With a bad configuration the records carry these fallback product and subtype values
        // rather than the ones from the named enum.
        assertEquals(-1, records.get(0).get("productId").asInt());
        assertEquals(4, records.get(0).get("subtype").asInt());
    }
}
