/*
 * Exercises AuditProviderJDBC against the test database prepared by TestEnv.init. It covers
 * writing records one at a time and in a list, and searching them back by criteria. The search
 * also takes two trailing Long arguments that may be null. Other checks cover splitting oversize
 * payloads into fragments and reporting an unreachable data source as an AuditException with a
 * reason. Every record comes from record(), which stamps one fixed enum constant and a uid.
 * Because the tests share one database, each search filters on a uid used only by that test.
 */
package com.ibm.fci.sec.audit_providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.fci.audit.CaseManagerAuditEnumProvider.CaseMgrAuditEnum;
import com.ibm.fci.sec.audit.AuditException;
import com.ibm.fci.sec.audit.AuditRecord;
import com.ibm.fci.sec.audit.AuditSearchCriteria;
import com.ibm.fci.sec.audit.interfaces.AuditError;
import com.ibm.fci.test.TestEnv;

public class AuditProviderJDBCTest
{
    /**
     * Database setup runs once per class; every provider made in the tests relies on it.
     */
    @BeforeClass
    public static void db() throws Exception
    {
        TestEnv.init();
    }

    /**
     * Builds one search condition from field, operator and value; a search ANDs the list, as
     * testWriteAndSearch shows.
     */
    private static AuditSearchCriteria criteria(String field, String op, String value)
    {
        AuditSearchCriteria c = new AuditSearchCriteria();
        c.setField(field);
        c.setOperator(op);
        c.setValue(value);
        return c;
    }

    private static AuditRecord record(String uid, String payload)
    {
        // Every test record uses LOE_INSTANCE_EDIT, so the product, type and subtype asserted on a
        // search result are that constant's values.
        AuditRecord ar = AuditRecord.makeAuditRecord(CaseMgrAuditEnum.LOE_INSTANCE_EDIT, payload);
        ar.setUid(uid);
        return ar;
    }

    /** Records written to FCIAUDIT.AUDIT_RECORDS through jdbc/fciaudit come back from search. */
    @Test
    public void testWriteAndSearch() throws Exception
    {
        AuditProviderJDBC provider = new AuditProviderJDBC();
        AuditRecord ar = record("grace", "{\"edited\":42}");
        // Two records are written in one call, but only one of them matches the uid criterion
        // below.
        provider.writeRecords(Arrays.asList(ar, record("henry", "{}")));
        // Both conditions must hold. Finding the record with level >= 3 shows the enum's level is
        // at least 3.
        List<AuditRecord> found = provider.search(Arrays.asList(
                criteria(AuditSearchCriteria.FIELD_UID, AuditSearchCriteria.SEARCH_OP_EQ, "grace"),
                criteria(AuditSearchCriteria.FIELD_LEVEL, AuditSearchCriteria.SEARCH_OP_GE, "3")), null, null);
        assertEquals(1, found.size());
        AuditRecord back = found.get(0);
        assertEquals("{\"edited\":42}", back.getPayload());
        assertEquals(Integer.valueOf(6), back.getProductId());
        assertEquals(Integer.valueOf(2), back.getType());
        assertEquals(Integer.valueOf(4), back.getSubtype());
        // Fragment 0 marks a payload stored whole in one row.
        assertEquals(Integer.valueOf(0), back.getFragment());
        // TIMESTAMP holds the record's time as UTC wall-clock time, and search hands it back as time
        assertEquals(OffsetDateTime.parse(ar.getTime()).atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime().truncatedTo(ChronoUnit.MILLIS),
                OffsetDateTime.parse(back.getTime()).toLocalDateTime());
    }

    /** A record without payload keeps its time; a search without criteria runs. */
    @Test
    public void testNoPayloadAndNoCriteria() throws Exception
    {
        AuditProviderJDBC provider = new AuditProviderJDBC();
        // A null payload must still be stored, and its time must come back.
        provider.writeRecord(record("kate", null));
        List<AuditRecord> found = provider.search(Collections.singletonList(
                criteria(AuditSearchCriteria.FIELD_UID, AuditSearchCriteria.SEARCH_OP_EQ, "kate")), null, null);
        assertEquals(1, found.size());
        assertNotNull(found.get(0).getTime());
        // An empty criteria list is accepted. With 0 and 1 as trailing arguments exactly one row
        // comes back, whatever rows exist.
        assertEquals(1, provider.search(Collections.<AuditSearchCriteria>emptyList(), 0L, 1L).size());
    }

    @Test
    public void testOversizePayloadIsSplitIntoFragments() throws Exception
    {
        // 70000 characters is more than one row holds, so the write must split the payload.
        char[] big = new char[70000];
        Arrays.fill(big, 'x');
        AuditProviderJDBC provider = new AuditProviderJDBC();
        provider.writeRecord(record("ivan", new String(big)));
        List<AuditRecord> found = provider.search(Collections.singletonList(
                criteria(AuditSearchCriteria.FIELD_UID, AuditSearchCriteria.SEARCH_OP_EQ, "ivan")), 0L, 10L);
        // The payload comes back as three rows, each flagged as a fragment.
        assertEquals(3, found.size());
        StringBuilder joined = new StringBuilder();
        for (AuditRecord r : found)
        {
            // Fragment 1 marks a piece of a split payload, as opposed to 0 for a whole one.
            assertEquals(Integer.valueOf(1), r.getFragment());
            joined.append(r.getPayload());
        }
        // Joining the pieces in the order returned rebuilds the original text, so the search hands
        // fragments back in write order.
        assertEquals(new String(big), joined.toString());
    }

    @Test
    public void testUnknownDataSourceGivesDatabaseError() throws Exception
    {
        AuditProviderJDBC provider = new AuditProviderJDBC();
        // initialize itself does not throw for an unknown JNDI name; the failure only shows on the
        // first write.
        provider.initialize(Collections.singletonMap("AUDIT.PROVIDER.JDBC", "java:comp/env/jdbc/nosuch"));
        try
        {
            provider.writeRecord(record("judy", "{}"));
            fail("no exception");
        }
        catch (AuditException e)
        {
            // The database error is reported through the exception's reason, not its message.
            assertEquals(AuditError.INVALID_DATABASE_ERROR, e.getReason());
        }
    }
}
