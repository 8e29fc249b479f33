/*
 * Exercises the fraud assessment resources as plain Java objects against the environment that
 * TestEnv.init prepares. One test replaces and reads the score bands of the cfm_default context,
 * creates, renames and deletes an assessment value, and stores an assessment on a new party, which
 * it then reads back through FraudAssessmentDAO. The other test feeds each resource input it must
 * reject and expects 400 from every call. The rename and delete steps depend on the id cut from
 * the value just created, so their order matters.
 */
package com.ibm.fci.rest.fact.resources;

import static com.ibm.fci.test.TestEnv.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.dao.common.FactTestData;
import com.ibm.fci.dao.common.FraudAssessmentDAO;
import com.ibm.fci.dao.common.pojo.FraudAssessment;
import com.ibm.fci.dao.common.pojo.FraudAssessments;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.fci.test.TestEnv;

import java.sql.Connection;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Fraud assessments are written on objects, fraud assessment values are maintained and the
 * score bands of the contexts are replaced and read; bad input answers 400.
 */
public class FraudAssessmentResourcesTest {

	@BeforeClass
	public static void init() throws Exception {
		// Runs once before both tests; each test still creates the parties it needs.
		TestEnv.init();
	}

	@Test
	public void assessmentsValuesAndBands() throws Exception {
		// score bands of the default context
		ContextAssessmentValuesResource bands = new ContextAssessmentValuesResource();
		// Bands are given per context as ranges that each start at minScore: with these two, a
		// score of 85 falls in the high band and a score of 50 in the low one.
		assertEquals(200, bands.put("[{\"context\":\"cfm_default\",\"ranges\":[{\"minScore\":0,\"fraudAssessmentValue\":\"low\"},"
				+ "{\"minScore\":70,\"fraudAssessmentValue\":\"high\"}]}]").getStatus());
		// The band reads back with a floating-point score, so the check looks for 70.0, not the 70
		// that was put.
		String read = (String) bands.get("cfm_default").getEntity();
		assertTrue(read, read.contains("\"minScore\":70.0") && read.contains("\"fraudAssessmentValue\":\"high\""));
		// A null context reads the bands of every context, so the answer also holds contexts such
		// as aml.
		assertTrue(((String) bands.get(null).getEntity()).contains("\"context\":\"aml\""));

		// a new fraud assessment value, renamed, then deleted
		FraudAssessmentValuesResource values = new FraudAssessmentValuesResource();
		// The value list comes back as one JSON string, so the new entry is found by its
		// stereotype and its id is cut from the text.
		values.postFraudAssessmentValue("{\"name\":\"Critical\",\"stereotype\":\"critical\",\"detection\":true}");
		String all = values.getFraudAssessmentValues();
		int at = all.indexOf("\"stereotype\":\"critical\"");
		assertTrue(all, at > 0);
		// lastIndexOf searches back from the stereotype for the nearest id key, and adding 6, the
		// length of "id":", lands on the id's first character; the substring runs to the next
		// quote, so ..."id":"12",..."stereotype":"critical" yields 12.
		String id = all.substring(all.lastIndexOf("\"id\":\"", at) + 6, all.indexOf('"', all.lastIndexOf("\"id\":\"", at) + 6));
		// The rename keeps the stereotype and answers 204 with no body.
		assertEquals(204, values.putFraudAssessmentValue("{\"name\":\"Severe\",\"stereotype\":\"critical\",\"detection\":true}", Long.valueOf(id)).getStatus());
		assertTrue(values.getFraudAssessmentValues().contains("\"name\":\"Severe\""));
		assertEquals(204, values.deleteFraudAssessmentValue(Long.valueOf(id)).getStatus());
		// After the delete no entry holding the text critical is left in the list.
		assertFalse(values.getFraudAssessmentValues().contains("critical"));

		// an assessment of a party
		long party = FactTestData.party(true, "legal:Frank Fraud");
		// The score 85 and the value high agree with the bands put above.
		assertEquals(200, new AssessmentResource().putFraudAssessment("[{\"objectType\":\"party\",\"objectId\":\"" + party
				+ "\",\"name\":\"rule 7\",\"context\":\"cfm_default\",\"assessmentScore\":85,\"value\":\"high\"}]").getStatus());
		// The stored assessment is checked on a connection taken from DBManager, which the finally
		// block hands back even when an assertion fails.
		Connection conn = DBManager.getConnection();
		try {
			// The first of the party's latest assessments is expected to be the one just put.
			FraudAssessments fas = FraudAssessmentDAO.getLatestByContext(conn, FraudAssessmentDAO.FraudAssessmentType.PARTY, party, null);
			FraudAssessment fa = fas.getFraudAssessment().get(0);
			assertEquals("rule 7", fa.getName());
			assertEquals("high", fa.getValue());
			assertEquals(85, fa.getAssessmentScore().intValue());
			// After the high assessment the party is marked positive but not confirmed.
			Map<String, Boolean> markers = FraudAssessmentDAO.getObjectMarkers(conn, FraudAssessmentDAO.FraudAssessmentType.PARTY, party);
			assertTrue(markers.get("positive"));
			assertFalse(markers.get("confirmed"));
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	@Test
	public void refusedInput() throws Exception {
		final ContextAssessmentValuesResource bands = new ContextAssessmentValuesResource();
		// An unknown context is refused rather than answered with an empty list.
		assertEquals(400, status(() -> bands.get("no_such_context")));
		// A band naming an assessment value that does not exist is refused, and so is a body that
		// is not JSON.
		assertEquals(400, status(() -> bands.put("[{\"context\":\"cfm_default\",\"ranges\":[{\"minScore\":5,\"fraudAssessmentValue\":\"nope\"}]}]")));
		assertEquals(400, status(() -> bands.put("not json")));

		final FraudAssessmentValuesResource values = new FraudAssessmentValuesResource();
		// The stereotype high already exists, so a second value with it is refused, and so is
		// deleting an id that names no value.
		assertEquals(400, status(() -> values.postFraudAssessmentValue("{\"name\":\"Again\",\"stereotype\":\"high\"}")));
		assertEquals(400, status(() -> values.deleteFraudAssessmentValue(987654321L)));

		final AssessmentResource assessments = new AssessmentResource();
		// An assessment of a party id with no party is refused; the next call names a real party
		// but an unknown context.
		assertEquals(400, status(() -> assessments.putFraudAssessment(
				"[{\"objectType\":\"party\",\"objectId\":\"987654321\",\"context\":\"cfm_default\",\"assessmentScore\":1}]")));
		long party = FactTestData.party(true, "legal:Carl Context");
		assertEquals(400, status(() -> assessments.putFraudAssessment(
				"[{\"objectType\":\"party\",\"objectId\":\"" + party + "\",\"context\":\"unknown\",\"assessmentScore\":1}]")));
		// An object type of party_type is refused as well.
		assertEquals(400, status(() -> assessments.putFraudAssessment(
				"[{\"objectType\":\"party_type\",\"objectId\":\"1\",\"context\":\"cfm_default\"}]")));
	}
}
