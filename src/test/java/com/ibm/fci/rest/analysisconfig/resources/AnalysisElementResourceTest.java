/*
 * Calls AnalysisElementResource directly with JSON strings. TestEnv.status turns a thrown error
 * into its HTTP status code. The lifecycle test moves a version from submitted to approved to
 * deprecated, with delete refused while approved and allowed once deprecated. The second test
 * checks refusals for a missing deployment, an unknown context, a duplicate name, approval without
 * a deployment lookup and a change with no state. It expects 500 for deprecating a just-submitted
 * version. Element names differ between tests because a repeated name is refused.
 */
package com.ibm.fci.rest.analysisconfig.resources;

import static com.ibm.fci.test.TestEnv.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.fci.test.TestEnv;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Analysis elements are created with their first deployment, read, renamed, listed, moved
 * through the deployment states and deleted.
 */
public class AnalysisElementResourceTest {

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
		// MERGE with KEY on context and minimum score makes this setup repeatable. It gives
		// cfm_default a band at score 0 mapped to the 'low' assessment value.
		try (Connection c = DBManager.getConnection(); Statement s = c.createStatement()) {
			s.execute("MERGE INTO CFFACT.CONTEXT_ASSESSMENT_BAND (CONTEXT_ID, MIN_SCORE, FRAUD_ASSESSMENT_VALUE_ID) KEY (CONTEXT_ID, MIN_SCORE) "
					+ "SELECT C.CONTEXT_ID, 0, V.FRAUD_ASSESSMENT_VALUE_ID FROM CFFACT.FRAUD_ASSESSMENT_CONTEXT C, CFFACT.FRAUD_ASSESSMENT_VALUE V "
					+ "WHERE C.STEREOTYPE = 'cfm_default' AND V.STEREOTYPE = 'low'");
		}
	}

	/** Creates an element with one deployment and gives the answer. */
	static JsonNode create(String name, String system, String reference) {
		// The JSON is built by concatenation, so names and references must not contain quotes. A
		// null reference is written as JSON null.
		String json = new AnalysisElementResource().postAnalysisElement("{\"name\":\"" + name + "\",\"description\":\"test\",\"context\":\"cfm_default\","
				+ "\"elementSystemStereotype\":\"" + system + "\",\"deployment_metadata\":[{\"version_string\":\"1.0\",\"user\":\"alice\","
				+ "\"element_system_reference\":" + (reference == null ? "null" : "\"" + reference + "\"") + "}]}");
		try {
			return new ObjectMapper().readTree(json);
		} catch (java.io.IOException e) {
			// Wrapped unchecked so create can run inside the status lambdas.
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void lifecycleOfAnElement() throws Exception {
		AnalysisElementResource r = new AnalysisElementResource();
		JsonNode ae = create("Wire fraud", "external", "wire_analytic");
		long id = ae.get("id").asLong();
		// The first deployment in the answer holds the version number that updateState needs.
		JsonNode dm = ae.get("deployment_metadata").get(0);
		long version = dm.get("version").asLong();
		assertEquals("submitted", dm.get("deployment_status").asText());

		String read = r.getAnalysisElement(id);
		assertTrue(read, read.contains("\"name\":\"Wire fraud\"") && read.contains("\"element_system_reference\":\"wire_analytic\""));
		String renamed = r.putAnalysisElement("{\"description\":\"wire transfers\"}", id);
		assertTrue(renamed, renamed.contains("\"name\":\"Wire fraud\"") && renamed.contains("\"description\":\"wire transfers\""));
		// Filters by state and a comma-separated list of system stereotypes; the element is found
		// with "spss,external" too.
		assertTrue(r.getAnalysisElement("submitted", "spss,external", null, null).contains("\"name\":\"Wire fraud\""));

		assertEquals(200, r.updateState("{\"version\":" + version + ",\"state\":\"approved\"}", id).getStatus());
		assertTrue(r.getAnalysisElement("approved", "external", null, null).contains("\"name\":\"Wire fraud\""));
		assertEquals(400, status(() -> r.deleteAnalysisElement(id)));
		// The version may also be sent as a quoted string.
		assertEquals(200, r.updateState("{\"version\":\"" + version + "\",\"state\":\"deprecated\"}", id).getStatus());
		assertEquals(204, r.deleteAnalysisElement(id).getStatus());
		assertEquals(404, status(() -> r.getAnalysisElement(id)));
	}

	@Test
	public void refusesBadElementsAndStateChanges() throws Exception {
		AnalysisElementResource r = new AnalysisElementResource();
		assertEquals(400, status(() -> r.postAnalysisElement("{\"name\":\"No deployment\",\"context\":\"cfm_default\",\"elementSystemStereotype\":\"spss\"}")));
		assertEquals(400, status(() -> r.postAnalysisElement("{\"name\":\"Bad context\",\"context\":\"nowhere\",\"elementSystemStereotype\":\"spss\","
				+ "\"deployment_metadata\":[{}]}")));
		JsonNode ae = create("Card skimming", "spss", null);
		long id = ae.get("id").asLong();
		long version = ae.get("deployment_metadata").get(0).get("version").asLong();
		// Creating a second element with the same name is refused with 400.
		assertEquals(400, status(() -> create("Card skimming", "spss", null)));
		// a non-external version needs a deployment lookup before approval
		assertEquals(400, status(() -> r.updateState("{\"version\":" + version + ",\"state\":\"approved\"}", id)));
		assertEquals(400, status(() -> r.updateState("{\"version\":" + version + "}", id)));
		assertEquals(500, status(() -> r.updateState("{\"version\":" + version + ",\"state\":\"deprecated\"}", id)));
	}
}
