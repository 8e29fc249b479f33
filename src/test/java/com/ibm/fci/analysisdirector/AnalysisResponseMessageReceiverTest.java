/*
 * Tests feed AnalysisResponseMessageReceiver.onMessage run details built by details(), after they
 * pass through /FCI.ANALYSIS.RESPONSE, and check the audit rows and the messages it sends. init
 * reuses the request test's shared JMS session and sets up the aml context so that the score of 90
 * lands in the 'high' band (bands start at 0 low, 50 medium, 80 high; 90 ≥ 80), whose only action
 * is createFolio. Each test creates its own run row and matches messages by that run's id, because
 * the queues are shared.
 */
package com.ibm.fci.analysisdirector;

import static com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest.count;
import static com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest.find;
import static com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest.roundTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ibm.fci.ObjectType;
import com.ibm.fci.analysis.message.AnalysisResponse;
import com.ibm.fci.analysis.message.AnalysisRunDetails;
import com.ibm.fci.analysis.message.AssessmentResult;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.dao.common.FactTestData;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.config.AssessmentActionDAO;
import com.ibm.fci.dao.config.pojo.AssessmentActionPOJO;

import java.math.BigDecimal;
import java.util.Collections;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The run details of an analytic taken from /FCI.ANALYSIS.RESPONSE are stored, their actions
 * run (createFolio: folios on /FCI.FOLIO), the results marked processed, the run ended, and the
 * response sent to the interactive requester; details that cannot be stored go to the error queue.
 */
public class AnalysisResponseMessageReceiverTest {

	@BeforeClass
	public static void init() throws Exception {
		// Opens the shared session on its first call; this is needed before roundTrip and find are
		// used.
		AnalysisRequestMessageReceiverTest.init();
		AssessmentActionPOJO action = new AssessmentActionPOJO();
		action.setContext("aml");
		action.setValue("high");
		action.setType("createFolio");
		// Sets a single action for aml: createFolio when the assessment value is high.
		AssessmentActionDAO.update("aml", Collections.singletonList(action));
		// MERGE keyed on context and minimum score, so running the setup again does not add
		// duplicate bands.
		FactTestData.insert("MERGE INTO CFFACT.CONTEXT_ASSESSMENT_BAND (CONTEXT_ID, MIN_SCORE, FRAUD_ASSESSMENT_VALUE_ID) KEY (CONTEXT_ID, MIN_SCORE) "
				+ "SELECT C.CONTEXT_ID, B.M, V.FRAUD_ASSESSMENT_VALUE_ID FROM (VALUES (0, 'low'), (50, 'medium'), (80, 'high')) B(M, V) "
				+ "JOIN CFFACT.FRAUD_ASSESSMENT_VALUE V ON V.STEREOTYPE = B.V JOIN CFFACT.FRAUD_ASSESSMENT_CONTEXT C ON C.STEREOTYPE = 'aml'");
	}

	/**
	 * One aml result named Structuring with score 90, which falls in the high band; a null party
	 * leaves the result with no focal object, which is the case the error test relies on.
	 */
	static String details(long run, Long party) throws Exception {
		AssessmentResult result = new AssessmentResult();
		result.setName("Structuring");
		result.setContext("aml");
		result.setScore(BigDecimal.valueOf(90));
		result.setFocalObjectRef(party == null ? null : new ObjectRef(party, ObjectType.PARTY));
		AnalysisRunDetails details = new AnalysisRunDetails();
		details.setAnalysisRunID(run);
		details.setSuccess(true);
		details.getResultData().add(result);
		return CFXmlObject.marshal(details);
	}

	@Test
	public void responseIsStoredAndActedOn() throws Exception {
		long party = FactTestData.party(true, "legal:Rex Response");
		// The conversation id set here must come back as the JMS correlation id of the result
		// message.
		long dataImport = FactTestData.insert("INSERT INTO CFAUDIT.DATA_IMPORT (CONVERSATION_ID) VALUES ('ID:pubsub-response')");
		// The response endpoint recorded on the run is what sends the result to /FCI.INT.RESPONSE.
		long run = FactTestData.insert("INSERT INTO CFAUDIT.ANALYSIS_RUN (ANALYSIS_ELEMENT_ID, VERSION, DATA_IMPORT_ID, RUN_START, RESPONSE_ENDPOINT) "
				+ "VALUES (1, 1, ?, CURRENT_TIMESTAMP, 'FCI.INT.RESPONSE')", dataImport);

		new AnalysisResponseMessageReceiver().onMessage(roundTrip("/FCI.ANALYSIS.RESPONSE", details(run, party)));

		// 'P' marks the stored result as processed; OBJECT_ID is taken from the focal object
		// reference.
		assertEquals(1, count("SELECT COUNT(*) FROM CFAUDIT.ASSESSMENT_RESULTS WHERE ANALYSIS_RUN_ID = ? AND PROCESSED = 'P' AND OBJECT_ID = ?", run, party));
		assertEquals(1, count("SELECT COUNT(*) FROM CFAUDIT.ANALYSIS_RUN WHERE ANALYSIS_RUN_ID = ? AND RUN_SUCCEEDED = 1 AND RUN_END IS NOT NULL", run));
		// Folio messages carry the run id as an analysisRunId property, so the selector picks this
		// run's folio.
		assertNotNull(find("/FCI.FOLIO", "analysisRunId = " + run, t -> t.contains("Rex Response") || t.contains(String.valueOf(party))));
		// Result messages carry the run id as the cf_run_id property.
		TextMessage result = find("/FCI.INT.RESPONSE", "cf_run_id = " + run, t -> true);
		assertEquals("result", result.getStringProperty("cf_type"));
		assertEquals("ID:pubsub-response", result.getJMSCorrelationID());
		AnalysisResponse response = CFXmlObject.unmarshal(result.getText(), AnalysisResponse.class);
		assertEquals(Long.valueOf(party), response.getResultData().get(0).getFocalObjectRef().getObjectID());
	}

	@Test
	public void unstorableDetailsGoToTheErrorQueue() throws Exception {
		// A run with no import and no response endpoint; only its id is needed for matching.
		long run = FactTestData.insert("INSERT INTO CFAUDIT.ANALYSIS_RUN (ANALYSIS_ELEMENT_ID, VERSION, RUN_START) VALUES (1, 1, CURRENT_TIMESTAMP)");
		// the only result has no focal object
		new AnalysisResponseMessageReceiver().onMessage(roundTrip("/FCI.ANALYSIS.RESPONSE", details(run, null)));
		// The original details text is forwarded, so it is matched by its run id element.
		Message error = find("/FCI.ANALYSIS.RESPONSE.ERROR", null, t -> t.contains("<analysisRunID>" + run + "</analysisRunID>"));
		assertNotNull(error.getStringProperty("CFException"));
		// A failed store leaves the run open: RUN_END stays null.
		assertEquals(1, count("SELECT COUNT(*) FROM CFAUDIT.ANALYSIS_RUN WHERE ANALYSIS_RUN_ID = ? AND RUN_END IS NULL", run));
	}
}
