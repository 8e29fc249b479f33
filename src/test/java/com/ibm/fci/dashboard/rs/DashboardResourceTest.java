/*
 * Checks DashboardResource's REST methods against rows inserted once in data(). Each check parses
 * the JSON body and picks out the entry for this class's uniquely named flow, so rows from other
 * tests do not disturb the counts. Setup chains generated keys: the element, its approved
 * deployment, two runs, three results of the first run, then two folios tied to that run and its
 * first two results. START and END frame a two-day window ending when the class loads, and every
 * timestamp inserted falls inside it.
 */
package com.ibm.fci.dashboard.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.dashboard.JdbcDashboardUtils;
import com.ibm.fci.test.TestEnv;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dashboard's flow, deployment, investigation and base data metrics, on one flow of the test's own:
 * two runs today (one failed), three assessment results of the first run, and two folios of the investigator
 * "ann" (one created, open; one updated, closed) referenced by that run.
 */
public class DashboardResourceTest {

	/**
	 * The nanoTime suffix keeps the flow name unique, so find locates this class's row.
	 */
	private static final String FLOW = "Dashboard flow " + System.nanoTime();
	private static long elementId;
	private static long version;
	private static final long END = System.currentTimeMillis();
	/**
	 * Two days in milliseconds: 2 × 24 × 3600 × 1000 = 172,800,000.
	 */
	private static final long START = END - 2L * 24 * 3600 * 1000;

	@BeforeClass
	public static void data() throws Exception {
		TestEnv.init();
		try (Connection c = TestEnv.dataSource().getConnection()) {
			elementId = insert(c, "INSERT INTO CFCONFIG.ANALYSIS_ELEMENT (NAME, ELEMENT_SYSTEM_TYPE_ID, CONTEXT_ID) SELECT ?, ELEMENT_SYSTEM_TYPE_ID, 1"
					+ " FROM CFCONFIG.ELEMENT_SYSTEM_TYPE WHERE STEREOTYPE = 'spss'", FLOW);
			version = insert(c, "INSERT INTO CFCONFIG.DEPLOYMENT_METADATA (ANALYSIS_ELEMENT_ID, DEPLOYMENT_STATUS_ID, VERSION_STRING, USERID)"
					+ " SELECT ?, DEPLOYMENT_STATUS_ID, '1.0', 'tester' FROM CFCONFIG.DEPLOYMENT_STATUS WHERE STEREOTYPE = 'approved'", elementId);
			// Runs and results are stamped one minute before END, inside the window. Each run
			// starts and ends at the same instant.
			Timestamp start = new Timestamp(END - 60000);
			// RUN_SUCCEEDED is 1 here and 0 on the next run, which gives runs 2 and failedRuns 1.
			// Only this first run gets results and folio references.
			long run = insert(c, "INSERT INTO CFAUDIT.ANALYSIS_RUN (ANALYSIS_ELEMENT_ID, VERSION, RUN_START, RUN_END, RUN_SUCCEEDED) VALUES (?, ?, ?, ?, 1)",
					elementId, version, start, start);
			insert(c, "INSERT INTO CFAUDIT.ANALYSIS_RUN (ANALYSIS_ELEMENT_ID, VERSION, RUN_START, RUN_END, RUN_SUCCEEDED) VALUES (?, ?, ?, ?, 0)",
					elementId, version, start, start);
			long[] results = new long[3];
			// Two 'P' values and one 'N' give the processed 2 and notprocessed 1 expected in the
			// run details.
			String[] processed = { "P", "P", "N" };
			for (int i = 0; i < 3; i++) {
				results[i] = insert(c, "INSERT INTO CFAUDIT.ASSESSMENT_RESULTS (ANALYSIS_RUN_ID, CONTEXT_ID, TIMESTAMP, PROCESSED) VALUES (?, 1, ?, ?)",
						run, start, processed[i]);
			}
			// Each pair holds a folio state and a reference-type stereotype: an open folio
			// referenced as created, and a closed folio referenced as updated.
			String[][] folios = { { "open", "created" }, { "closed", "updated" } };
			for (int i = 0; i < 2; i++) {
				long folio = insert(c, "INSERT INTO CFFOLIO.FOLIO (NAME, CONTEXT_ID, FOLIO_STATE_ID, ASSIGNEE) SELECT 'dashboard', 1, FOLIO_STATE_ID, 'ann'"
						+ " FROM CFFOLIO.FOLIO_STATE WHERE STEREOTYPE = ?", folios[i][0]);
				// Folio i is tied to result i, so the third result has no folio reference.
				insert(c, "INSERT INTO CFAUDIT.ANALYSIS_RUN_FOLIO_REFERENCE (ANALYSIS_RUN_ID, ASSESSMENT_RESULT_ID, FOLIO_ID, ANALYSIS_RUN_FOLIO_REF_TYPE_ID)"
						+ " SELECT ?, ?, ?, ANALYSIS_RUN_FOLIO_REF_TYPE_ID FROM CFAUDIT.ANALYSIS_RUN_FOLIO_REFERENCE_TYPE WHERE STEREOTYPE = ?",
						run, results[i], folio, folios[i][1]);
			}
		}
	}

	/**
	 * Binds the values in order, requires exactly one changed row, and returns the first generated
	 * key, or 0 when none comes back.
	 */
	private static long insert(Connection c, String sql, Object... values) throws Exception {
		try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			assertEquals(1, ps.executeUpdate());
			try (ResultSet rs = ps.getGeneratedKeys()) {
				return rs.next() ? rs.getLong(1) : 0;
			}
		}
	}

	private static Object ok(Response response) throws Exception {
		assertEquals(200, response.getStatus());
		String body = response.getEntity().toString();
		// A body starting with '[' parses as an array, any other as an object; callers cast to the
		// kind they expect.
		return body.startsWith("[") ? JSONArray.parse(body) : JSONObject.parse(body);
	}

	private static JSONObject find(Object list, String key, Object value) {
		for (Object o : (JSONArray) list) {
			// The match uses value.equals, so a numeric value must be passed with the boxed type
			// the parser produced; the tests pass Long values.
			if (value.equals(((JSONObject) o).get(key))) {
				return (JSONObject) o;
			}
		}
		throw new AssertionError("no entry with " + key + "=" + value + " in " + list);
	}

	@Test
	public void flowsAndDeployments() throws Exception {
		DashboardResource resource = new DashboardResource();
		// The flow table counts runs within the START to END window.
		JSONObject flows = (JSONObject) ok(resource.get(null, null, START, END));
		JSONObject row = find(flows.get("tableList"), "name", FLOW);
		assertEquals(2L, row.get("runs"));
		assertEquals(1L, row.get("failedRuns"));
		// Three assessments are the three ASSESSMENT_RESULTS rows of the first run.
		assertEquals(3L, row.get("assessments"));
		assertEquals("1.0", row.get("version"));
		assertTrue(((JSONArray) flows.get("chartList")).size() > 0);

		assertEquals("spss", find(ok(resource.getSystemType(null, null)), "name", "SPSS").get("stereotype"));
		// The deployment entry is located by the version id generated in setup, and it must point
		// back to this element.
		assertEquals(elementId, find(ok(resource.getDeploymentData(null, null)), "version", version).get("elementId"));
		ok(resource.getFraudAssessmentMetaData(null, null));
	}

	@Test
	public void investigationAndBaseData() throws Exception {
		DashboardResource resource = new DashboardResource();
		JSONObject byFlow = find(((JSONObject) ok(resource.getBaseDataAssessmentByFlow(null, null))).get("chartList"), "flow", FLOW);
		assertEquals(3L, byFlow.get("assessments"));
		// Opened and updated come from the created and updated folio references, one of each.
		assertEquals(1L, byFlow.get("opened"));
		assertEquals(1L, byFlow.get("updated"));

		JSONObject base = (JSONObject) ok(resource.getBaseData(null, null, null));
		assertEquals(FLOW, find(base.get("assessmentByFlowList"), "flow", FLOW).get("flow"));
		// find throws when nothing matches, so this line alone asserts that an Investigation entry
		// exists.
		find(base.get("chartList"), "objectType", "Investigation");
	}

	/**
	 * Run details of the flow, case generation per flow and day, and the investigator's feedback. Their SQL passes
	 * its parameters into WITH queries that are joined, which H2 2.2.224 gets wrong (no rows, or "BIGINT to
	 * TIMESTAMP"); H2 2.3.232 runs it.
	 */
	@Test
	public void runDetailsCaseGenerationAndFeedback() throws Exception {
		DashboardResource resource = new DashboardResource();
		// The element id is narrowed to int for the method. Two entries come back, one per run.
		JSONArray details = (JSONArray) ok(resource.getFlowDetails(null, null, (int) elementId, START, END));
		assertEquals(2, details.size());
		JSONObject succeeded = find(details, "succeeded", 1L);
		assertEquals(2L, succeeded.get("processed"));
		assertEquals(1L, succeeded.get("notprocessed"));
		assertEquals(1L, succeeded.get("failures"));
		JSONObject caseGeneration = find(ok(resource.getCaseGenData(null, null, START, END)), "flow", FLOW);
		// Two of the run's three results carry folio references, matching the 2 expected here.
		assertEquals(2L, caseGeneration.get("assessments"));
		assertEquals(1L, caseGeneration.get("opened"));
		assertEquals(1L, caseGeneration.get("updated"));
		assertEquals("100.00%", caseGeneration.get("overall"));
		JSONObject feedback = find(ok(resource.getInvFeedbackData(null, null, START, END)), "flow", FLOW);
		assertEquals("ann", feedback.get("investigator"));
		assertEquals(1L, feedback.get("opened"));
		assertEquals(1L, feedback.get("closed"));
	}

	/** SQL substitution writes numbers without grouping and fills placeholders inside quoted literals. */
	@Test
	public void substituteSql() {
		// 12345 must appear without grouping, as 12345 rather than 12,345. The quoted {1} takes
		// the second argument, while the literal 'open' stays as it is.
		assertEquals("SELECT NAME FROM T WHERE ID = 12345 AND NAME = 'ann' AND STATE = 'open'",
				JdbcDashboardUtils.singleton().substituteSql("SELECT NAME FROM T WHERE ID = {0} AND NAME = '{1}' AND STATE = 'open'",
						new Object[] { 12345L, "ann" }));
	}
}
