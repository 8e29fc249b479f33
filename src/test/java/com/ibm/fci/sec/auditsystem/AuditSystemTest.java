/*
 * Sends one audit event through AuditSystem.sendMsgKafka and reads the audit topic from the offset
 * taken before the send. It expects exactly one record whose product, type and subtype come from
 * the enum constant, and whose object id, user and payload body come from the arguments and the
 * request.
 */
package com.ibm.fci.sec.auditsystem;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.fci.audit.CaseManagerAuditEnumProvider.CaseMgrAuditEnum;
import com.ibm.fci.sec.KafkaTestBroker;
import com.ibm.fci.sec.SecTestKit;

public class AuditSystemTest
{
    /** An audit record goes through AuditSystem and the Kafka provider, encrypted, to topic FCI_SEC_AuditRecords. */
    @Test
    public void testAuditRecordReachesKafka() throws Exception
    {
        // There is no class setup here, so the broker is started inside the test before the offset
        // is read.
        KafkaTestBroker.start();
        long offset = KafkaTestBroker.auditTopicEnd();
        SecTestKit.Request req = new SecTestKit.Request("DELETE", "/ibm/fci/platform/dataimport_service/mapping/12", "");
        req.user = "frank";
        // The third argument becomes the payload body and the fourth the object_id field, as the
        // assertions below show.
        AuditSystem.sendMsgKafka(CaseMgrAuditEnum.DATA_IMPORT_MAPPING_DEL, req.http(), "mapping 12", 12L);
        List<JsonNode> records = KafkaTestBroker.auditRecordsFrom(offset);
        assertEquals(1, records.size());
        JsonNode ar = records.get(0);
        assertEquals(6, ar.get("productId").asInt());
        assertEquals(4, ar.get("type").asInt());
        assertEquals(5, ar.get("subtype").asInt());
        assertEquals(12, ar.get("object_id").asLong());
        // The uid is taken from the request's user, not passed separately.
        assertEquals("frank", ar.get("uid").asText());
        assertEquals("mapping 12", ar.get("payload").get("body").asText());
    }
}
