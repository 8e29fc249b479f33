/*
 * Exercises the assessment-action resources as plain objects against the shared test environment.
 * One test posts, reads, replaces and finally clears the actions of the aml context. The other
 * checks that invalid requests answer 400 and leave nothing stored.
 */
package com.ibm.fci.rest.analysisconfig.resources;

import static com.ibm.fci.test.TestEnv.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.test.TestEnv;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The actions configured per fraud assessment context and value, and the action handlers.
 */
public class AssessmentActionResourceTest {

	/**
	 * Runs once before any test in the class, so every resource call below happens after
	 * TestEnv.init.
	 */
	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	@Test
	public void configureActionsOfAContext() {
		// The handler list comes back as a JSON string, so this is a substring match on the exact
		// serialized createFolio pair; any change to key order or spacing in the output would fail
		// it.
		assertTrue(new AssessmentActionTypeResource().getAllAssessmentActionHandlers()
				.contains("{\"stereotype\":\"createFolio\",\"handler\":\"com.ibm.fci.analysisdirector.handler.FolioHandler\"}"));

		AssessmentActionResource r = new AssessmentActionResource();
		// The context appears both in the body and as the path argument. The nested createName
		// value keeps its ${score} placeholder verbatim, as the read-back check shows.
		assertEquals(200, r.postAssessmentAction("{\"context\":\"aml\",\"value\":\"high\",\"type\":\"createFolio\","
				+ "\"values\":[{\"type\":\"createName\",\"value\":\"AML alert ${score}\"}]}", "aml").getStatus());
		String read = r.getAllAssessmentActions("aml");
		assertTrue(read, read.contains("\"value\":\"high\",\"type\":\"createFolio\"") && read.contains("\"value\":\"AML alert ${score}\""));

		// The PUT replaces the whole list for the context and answers 204. Afterwards the medium
		// action exists and the createFolio entry no longer has its createName value, so the old
		// entry was not merged.
		assertEquals(204, r.putAssessmentAction("[{\"context\":\"aml\",\"value\":\"medium\",\"type\":\"createExternalFolio\"},"
				+ "{\"context\":\"aml\",\"value\":\"high\",\"type\":\"createFolio\"}]", "aml").getStatus());
		read = r.getAllAssessmentActions("aml");
		assertTrue(read, read.contains("createExternalFolio") && !read.contains("AML alert"));
		// An empty array removes every action of the context, and the read then returns exactly
		// [].
		assertEquals(204, r.putAssessmentAction("[]", "aml").getStatus());
		assertEquals("[]", r.getAllAssessmentActions("aml"));
	}

	@Test
	public void refusesUnknownContextsMismatchesUnknownTypesAndBadJson() {
		AssessmentActionResource r = new AssessmentActionResource();
		// TestEnv.status gives the HTTP status of each failed call. The refused cases are an
		// unknown context, a body context (cfm_default) differing from the path one (aml), an
		// unknown action type, a list mixing contexts, and truncated JSON.
		assertEquals(400, status(() -> r.getAllAssessmentActions("no_such_context")));
		assertEquals(400, status(() -> r.postAssessmentAction("{\"context\":\"cfm_default\",\"value\":\"high\",\"type\":\"createFolio\"}", "aml")));
		assertEquals(400, status(() -> r.postAssessmentAction("{\"context\":\"aml\",\"value\":\"high\",\"type\":\"sendPigeon\"}", "aml")));
		assertEquals(400, status(() -> r.putAssessmentAction("[{\"context\":\"aml\",\"value\":\"high\",\"type\":\"createFolio\"},"
				+ "{\"context\":\"cfm_default\",\"value\":\"high\",\"type\":\"createFolio\"}]", "aml")));
		assertEquals(400, status(() -> r.putAssessmentAction("{\"context\":", "aml")));
		// A refused post must not store anything, so the unknown type never shows up among the aml
		// actions.
		assertFalse(r.getAllAssessmentActions("aml").contains("sendPigeon"));
	}
}
