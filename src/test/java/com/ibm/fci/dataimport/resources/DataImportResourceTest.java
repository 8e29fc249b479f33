/*
 * Runs imports through DataImportTestKit and checks the job status, the record counts and the rows
 * written to CFFACT, then exercises the job listing, lookup and delete calls.
 * DataImportTestKit.run starts each job with batch size 2 and polls until its status leaves 1. As
 * asserted here, a clean run ends in status 2 and a run with a bad record ends in status 3.
 */
package com.ibm.fci.dataimport.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.dao.audit.pojo.DataImportPOJO;
import com.ibm.fci.test.TestEnv;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A mapping of a CSV file and one of a JDBC source run into CFFACT; the jobs are listed, read and deleted.
 */
public class DataImportResourceTest {

	@BeforeClass
	public static void init() throws Exception {
		DataImportTestKit.init();
	}

	@Test
	public void importCsvAndJdbcSources() throws Exception {
		// A CSV system with the two-row parties file and the two-block map; run returns once the
		// job has ended.
		long csv = DataImportTestKit.mapping(DataImportTestKit.csvSystem("parties", DataImportTestKit.PARTIES_CSV), DataImportTestKit.PARTIES_MAP);
		DataImportPOJO job = DataImportTestKit.run(csv);
		assertEquals(Long.valueOf(2), job.getStatus());
		// Four records come from two CSV rows times two blocks, PARTY and PARTY_NAME.
		assertEquals(Long.valueOf(4), job.getRecordCount());
		// R-2 must arrive with IS_IND 0 stored as FALSE, its name upper-cased by the UPPER action,
		// and its party type looked up from PTYPE 'prospect'.
		assertEquals(1, DataImportTestKit.count("SELECT COUNT(*) FROM CFFACT.PARTY P JOIN CFFACT.PARTY_NAME N ON N.PARTY_ID = P.PARTY_ID "
				+ "JOIN CFFACT.PARTY_TYPE T ON T.PARTY_TYPE_ID = P.PARTY_TYPE_ID WHERE P.REGISTERED_NUMBER = 'R-2' AND P.IS_INDIVIDUAL = FALSE "
				+ "AND N.TEXT = 'ACME LTD' AND T.STEREOTYPE = 'prospect'"));
		// a second run matches the rows already there
		assertEquals(Long.valueOf(0), DataImportTestKit.run(csv).getRecordCount());

		// For a JDBC source, columns are qualified by table, as in CUSTOMERS.CUST_NO, and this map
		// has no BEGIN/END block.
		long jdbc = DataImportTestKit.mapping(DataImportTestKit.jdbcSystem(),
				"PARTY.REGISTERED_NUMBER = CUSTOMERS.CUST_NO\nPARTY.IS_INDIVIDUAL = CUSTOMERS.IS_IND\n");
		// Three records, one for each of rows C-1 to C-3 of DISRC.CUSTOMERS.
		assertEquals(Long.valueOf(3), DataImportTestKit.run(jdbc).getRecordCount());
		assertEquals(3, DataImportTestKit.count("SELECT COUNT(*) FROM CFFACT.PARTY WHERE REGISTERED_NUMBER LIKE 'C-%'"));

		DataImportResource resource = new DataImportResource();
		String all = resource.getAllDataImport();
		// The trailing comma keeps job 1 from matching job 12 in the listing.
		assertTrue(all, all.contains("\"id\":" + job.getId() + ","));
		assertTrue(resource.getDataImportById(job.getId()).contains("\"status\":2"));
		assertEquals(200, resource.deleteJob(job.getId()).getStatus());
		// After the delete the job is gone: a lookup and a second delete each give 404, and
		// starting an unknown mapping id gives 404 as well.
		assertEquals(404, TestEnv.status(() -> resource.getDataImportById(job.getId())));
		assertEquals(404, TestEnv.status(() -> resource.deleteJob(job.getId())));
		assertEquals(404, TestEnv.status(() -> resource.startJob(999999L, 10, false)));
	}

	@Test
	public void shortLastRecordAtBatchSizeKeepsEarlierRows() throws Exception {
		// batch size 2: the short record is row 2, so no batch was sent in the loop
		long system = DataImportTestKit.csvSystem("flush", "REG_NO,IS_IND\nF-1,1\nF-2\n");
		DataImportPOJO job = DataImportTestKit.run(DataImportTestKit.mapping(system,
				"PARTY.REGISTERED_NUMBER = REG_NO\nPARTY.IS_INDIVIDUAL = IS_IND\n"));
		// Status 3 with one record: F-1 is kept even though the job failed on F-2, which has one
		// column instead of two.
		assertEquals(Long.valueOf(3), job.getStatus());
		assertEquals(Long.valueOf(1), job.getRecordCount());
		assertEquals(1, DataImportTestKit.count("SELECT COUNT(*) FROM CFFACT.PARTY WHERE REGISTERED_NUMBER = 'F-1'"));
	}
}
