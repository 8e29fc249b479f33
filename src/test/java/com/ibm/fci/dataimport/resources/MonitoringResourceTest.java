/*
 * Runs a three-row import with one good row, one row with too few columns, and one row with a
 * non-numeric count. It then reads the job's error log, error count and sequence status. With a
 * second argument of -1 or 1 the error list is returned, 0 is refused with 400, and unknown job
 * ids are refused.
 */
package com.ibm.fci.dataimport.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.dao.audit.pojo.DataImportPOJO;
import com.ibm.fci.test.TestEnv;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The error log and the sequence status of an import with a short record and a value that is no number.
 */
public class MonitoringResourceTest {

	@BeforeClass
	public static void init() throws Exception {
		DataImportTestKit.init();
	}

	@Test
	public void errorLogAndSequenceStatus() throws Exception {
		// M-1 is valid, M-2 lacks the DECLINES column, and M-3 has 'many' where a count is
		// expected.
		long system = DataImportTestKit.csvSystem("counts", "REG_NO,DECLINES\nM-1,2\nM-2\nM-3,many\n");
		DataImportPOJO job = DataImportTestKit.run(DataImportTestKit.mapping(system,
				"PARTY.REGISTERED_NUMBER = REG_NO\nPARTY.IS_INDIVIDUAL = REG_NO USING ACTION \"TRUE\"\nPARTY.PRIOR_DECLINES_COUNT = DECLINES\n"));
		assertEquals(Long.valueOf(3), job.getStatus());
		assertEquals(Long.valueOf(1), job.getRecordCount());
		// One record is written and there are two errors, one for each bad row, and the job ends
		// in status 3.
		assertEquals(Long.valueOf(2), job.getErrorCount());

		ErrorLogResource log = new ErrorLogResource();
		String errors = log.getErrorListByImportJobId(job.getId(), -1);
		assertTrue(errors, errors.contains("DATAIMPORT_CSV_NOT_ENUF_COLUMNS") && errors.contains("PRIOR_DECLINES_COUNT=many"));
		// With 1 as the second argument, exactly one error entry comes back, counted by its
		// sql_err keys.
		assertEquals(1, log.getErrorListByImportJobId(job.getId(), 1).split("\"sql_err\"").length - 1);
		assertTrue(log.getErrorCount(job.getId()).contains("\"error_count\":2"));
		String seq = new SequenceStatusResource().getSequenceStatust(job.getId());
		// The one record falls in sequence band 0, and the sequence carries the same status 3 as
		// the job.
		assertTrue(seq, seq.contains("\"sequence_band\":0,\"record_count\":1") && seq.contains("\"import_status_id\":3"));

		assertEquals(400, TestEnv.status(() -> log.getErrorListByImportJobId(job.getId(), 0)));
		assertEquals(404, TestEnv.status(() -> log.getErrorListByImportJobId(999999L, -1)));
		// An unknown job gives 404 for the error list and the sequence status, but 400 for the
		// error count.
		assertEquals(400, TestEnv.status(() -> log.getErrorCount(999999L)));
		assertEquals(404, TestEnv.status(() -> new SequenceStatusResource().getSequenceStatust(999999L)));
	}
}
