/*
 * Drives the ProgramEffectivenessDataMart job with dimension configurations passed as a job
 * parameter and reads what it writes to CFREPORTING.PROGRAM_EFFECTIVENESS. The data test builds
 * two folios for one fresh assignee, with parties, a disposition, a close action, a referral and
 * costs, then checks every fact of each dimension set after two runs and after a run with the
 * default configuration. The other test feeds in three invalid configurations.
 */
package com.ibm.fci.batch.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.dao.common.FactTestData;

import java.util.Arrays;
import java.util.Properties;

import javax.batch.runtime.BatchStatus;

import org.junit.Test;

/**
 * The job ProgramEffectivenessDataMart fills CFREPORTING.PROGRAM_EFFECTIVENESS through
 * CFREPORTING.PROGRAM_EFFECTIVENESS_DATAMART_SP, one set of rows per configured dimension set (replaced on each run);
 * without configuration it takes the batchlet's default; an unknown dimension or a configuration that is no JSON
 * fails the job.
 */
public class PopulateProgramEffectivenessDataMartTest {

	/**
	 * A null configuration leaves the parameter out so the job falls back to its default.
	 */
	static BatchStatus run(String configuration) throws Exception {
		Properties parameters = new Properties();
		if (configuration != null) {
			parameters.setProperty("dimensionConfiguration", configuration);
		}
		return BatchJobs.run("ProgramEffectivenessDataMart", parameters).getBatchStatus();
	}

	static long folio(String assignee, String state, boolean manual, int hoursAgo) throws Exception {
		// Backdates the folio by hoursAgo hours through a negative DATEADD offset; callers use the
		// returned value as the folio id.
		return FactTestData.insert("INSERT INTO CFFOLIO.FOLIO (NAME, CONTEXT_ID, FOLIO_STATE_ID, ASSIGNEE, IS_MANUALLY_CREATED, TIMESTAMP) "
				+ "SELECT 'PE', C.CONTEXT_ID, S.FOLIO_STATE_ID, ?, ?, DATEADD('HOUR', ?, CURRENT_TIMESTAMP) FROM CFFACT.FRAUD_ASSESSMENT_CONTEXT C, "
				+ "CFFOLIO.FOLIO_STATE S WHERE C.STEREOTYPE = 'cfm_default' AND S.STEREOTYPE = ?", assignee, manual, -hoursAgo, state);
	}

	@Test
	public void fillsTheDataMartByDimensions() throws Exception {
		// A fresh assignee keeps this test's mart rows apart from those of other folios.
		String assignee = "pe" + System.nanoTime();
		// The closed folio is manual and three hours old; the open one is not manual and one hour
		// old.
		long closed = folio(assignee, "closed", true, 3);
		long open = folio(assignee, "open", false, 1);
		long party = FactTestData.party(true, "legal:Paula Effect");
		FactTestData.insert("INSERT INTO CFFACT.PARTY_PROPERTY (PARTY_ID, PARTY_PROPERTY_TYPE_ID, \"VALUE\") SELECT ?, PARTY_PROPERTY_TYPE_ID, 'retail' "
				+ "FROM CFFACT.PARTY_PROPERTY_TYPE WHERE STEREOTYPE = 'lob'", party);
		// Two parties on the closed folio give OBJECT_COUNT 2; only the first has line of business
		// retail and a confirmed disposition.
		for (long p : new long[] { party, FactTestData.party(true, "legal:Pete Effect") }) {
			FactTestData.insert("INSERT INTO CFFOLIO.FOLIO_RELATED_OBJECT (FOLIO_ID, OBJECT_ID, OBJECT_TYPE_ID) SELECT ?, ?, OBJECT_TYPE_ID "
					+ "FROM CFFACT.OBJECT_TYPE WHERE STEREOTYPE = 'party'", closed, p);
		}
		FactTestData.insert("INSERT INTO CFFACT.PARTY_FRAUD_ASSESSMENT (PARTY_ID, CONTEXT_ID, DISPOSITION_ID, ASSESSMENT_TIMESTAMP) "
				+ "SELECT ?, C.CONTEXT_ID, D.DISPOSITION_ID, CURRENT_TIMESTAMP FROM CFFACT.FRAUD_ASSESSMENT_CONTEXT C, CFFACT.FRAUD_ASSESSMENT_DISPOSITION D "
				+ "WHERE C.STEREOTYPE = 'cfm_default' AND D.STEREOTYPE = 'confirmed'", party);
		// Closing one hour ago a folio made three hours ago gives CYCLE_TIME 3 - 1 = 2.00.
		FactTestData.insert("INSERT INTO CFFOLIO.FOLIO_ACTION_HISTORY (FOLIO_ID, FOLIO_ACTION_ID, USER_ID, TIMESTAMP) SELECT ?, FOLIO_ACTION_ID, ?, "
				+ "DATEADD('HOUR', -1, CURRENT_TIMESTAMP) FROM CFFOLIO.FOLIO_ACTION WHERE STEREOTYPE = 'close'", closed, assignee);
		// The created reference makes the open folio an analysis referral: TOTAL_REFERRAL_COUNT 1,
		// MANUAL_REFERRAL_COUNT 0.
		FactTestData.insert("INSERT INTO CFAUDIT.ANALYSIS_RUN_FOLIO_REFERENCE (ANALYSIS_RUN_ID, ASSESSMENT_RESULT_ID, FOLIO_ID, ANALYSIS_RUN_FOLIO_REF_TYPE_ID) "
				+ "SELECT 1, 1, ?, ANALYSIS_RUN_FOLIO_REF_TYPE_ID FROM CFAUDIT.ANALYSIS_RUN_FOLIO_REFERENCE_TYPE WHERE STEREOTYPE = 'created'", open);
		// Internal costs are summed per folio: 100 + 50 = 150 for closed, 25 for open.
		for (Object[] cost : new Object[][] { { closed, 100 }, { closed, 50 }, { open, 25 } }) {
			FactTestData.insert("INSERT INTO CFFOLIO.FOLIO_VALUE_ASSESSMENT (FOLIO_ID, VALUE_ASSESSMENT_TYPE, ASSESSED_VALUE) VALUES (?, 'internal_cost', ?)",
					cost[0], cost[1]);
		}

		String configuration = "[{\"dimensions\":[\"ASSIGNEE\",\"FOLIO_STATE_ID\",\"LINE_OF_BUSINESS\",\"DISPOSITION_ID\"],\"facts\":[\"TOTAL_COUNT\","
				+ "\"OBJECT_COUNT\",\"TOTAL_REFERRAL_COUNT\",\"MANUAL_REFERRAL_COUNT\",\"INVESTIGATION_CONFIRMED_COUNT\",\"CYCLE_TIME\",\"INTERNAL_COST\"]},"
				+ "{\"dimensions\":[\"ASSIGNEE\"],\"facts\":[\"TOTAL_COUNT\"]}]";
		// Two runs: the second replaces the rows of the first, so no count is doubled.
		for (int run = 0; run < 2; run++) {
			assertEquals(BatchStatus.COMPLETED, run(configuration));
		}
		// A null column leaves no field in the joined string, as the expected open row shows
		// without line of business, disposition, cycle time and external cost; ORDER BY 1 puts
		// closed before open.
		String mart = "SELECT CONCAT_WS('|', S.STEREOTYPE, M.LINE_OF_BUSINESS, D.STEREOTYPE, M.TOTAL_COUNT, M.OBJECT_COUNT, M.TOTAL_REFERRAL_COUNT, "
				+ "M.MANUAL_REFERRAL_COUNT, M.INVESTIGATION_CONFIRMED_COUNT, M.CYCLE_TIME, M.INTERNAL_COST, M.EXTERNAL_COST) "
				+ "FROM CFREPORTING.PROGRAM_EFFECTIVENESS M LEFT JOIN CFFOLIO.FOLIO_STATE S ON S.FOLIO_STATE_ID = M.FOLIO_STATE_ID "
				+ "LEFT JOIN CFFACT.FRAUD_ASSESSMENT_DISPOSITION D ON D.DISPOSITION_ID = M.DISPOSITION_ID WHERE M.ASSIGNEE = ? AND M.DIMENSIONS = ? ORDER BY 1";
		// The stored DIMENSIONS key lists the dimensions in its own fixed order, not in the order
		// of the configuration.
		assertEquals(Arrays.asList("closed|retail|confirmed|1|2|1|1|1|2.00|150.0000", "open|1|0|1|0|0|25.0000"),
				BulkLoadPartyTest.query(mart, assignee, "ASSIGNEE,LINE_OF_BUSINESS,FOLIO_STATE_ID,DISPOSITION_ID"));
		// With ASSIGNEE alone both folios fall into one row with TOTAL_COUNT 2.
		assertEquals(Arrays.asList("2"), BulkLoadPartyTest.query(mart, assignee, "ASSIGNEE"));

		assertEquals(BatchStatus.COMPLETED, run(null));
		// containsAll, because earlier runs may have left other dimension sets in the table.
		assertTrue(BulkLoadPartyTest.query("SELECT DISTINCT DIMENSIONS FROM CFREPORTING.PROGRAM_EFFECTIVENESS").containsAll(
				Arrays.asList("CONTEXT_ID", "INBASKET_ID", "ASSIGNEE", "LINE_OF_BUSINESS", "GROUP_ID", "FOLIO_STATE_ID", "DISPOSITION_ID")));
	}

	@Test
	public void badConfigurationFailsTheJob() throws Exception {
		// An unknown dimension, an empty fact list and text that is no JSON must each fail the
		// job.
		assertEquals(BatchStatus.FAILED, run("[{\"dimensions\":[\"REGION\"],\"facts\":[\"TOTAL_COUNT\"]}]"));
		assertEquals(BatchStatus.FAILED, run("[{\"dimensions\":[\"ASSIGNEE\"],\"facts\":[]}]"));
		assertEquals(BatchStatus.FAILED, run("dimensions: ASSIGNEE"));
	}
}
