/*
 * Tests FolioHandler and ExternalFolioHandler in their three ways of creating folios from an
 * assessment result: inside a caller's transaction, or, without one, by a message on /FCI.FOLIO
 * that FolioMessageReceiver turns into folios, with the external handler's reply on
 * /FCI.FOLIO.EXTERNAL. result() and action() build the inputs. Each test uses its own result ids,
 * run id (4801 to 4803) and folio keys, so its queries and selectors find only its own rows and
 * messages.
 */
package com.ibm.fci.analysisdirector.handler;

import static com.ibm.fci.rest.folio.resources.FolioTestSupport.queryValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.ObjectType;
import com.ibm.fci.analysis.message.ResultDetails;
import com.ibm.fci.analysis.message.ResultProperty;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.config.pojo.AssessmentActionPOJO;
import com.ibm.fci.dao.config.pojo.AssessmentActionValue;
import com.ibm.fci.dao.config.pojo.AssessmentResultEntity;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.handler.FolioMessageReceiver;
import com.ibm.fci.test.TestEnv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.junit.Test;

public class FolioHandlerTest {

	/**
	 * The systemKey result property becomes the folio key (FH-C gives FOLIO_KEY FH-C), and the
	 * focal object becomes the folio's permanent related object (502).
	 */
	static AssessmentResultEntity result(long id, String key, long focalObjectId) {
		AssessmentResultEntity entity = new AssessmentResultEntity();
		entity.setAssessmentResultId(id);
		entity.setContext("cfm_default");
		entity.setValue("high");
		entity.setAssessmentScore(new BigDecimal("0.6"));
		entity.setFocalObjectRef(new ObjectRef(focalObjectId, ObjectType.DOCUMENTREF));
		ResultDetails details = new ResultDetails();
		ResultProperty systemKey = new ResultProperty();
		systemKey.setPropertyType("systemKey");
		systemKey.setPropertyValue(key);
		details.getResultProperties().add(systemKey);
		entity.setAnalyticDetails(details);
		return entity;
	}

	/**
	 * createFolio with one createBasket value, general, which decides the inbasket of the created
	 * folio, as sendsToFolioQueue checks.
	 */
	static AssessmentActionPOJO action() {
		AssessmentActionValue basket = new AssessmentActionValue();
		basket.setType("createBasket");
		basket.setValue("general");
		AssessmentActionPOJO action = new AssessmentActionPOJO();
		action.setType("createFolio");
		action.setValues(new ArrayList<AssessmentActionValue>(Arrays.asList(basket)));
		return action;
	}

	/** An assessment result with a child gives two related folios with their focal objects, created in the caller's transaction. */
	@Test
	public void createsFoliosInTransaction() throws Exception {
		TestEnv.init();
		AssessmentResultEntity parent = result(941, "FH-P", 501);
		parent.setChildren(Arrays.asList(result(942, "FH-C", 502)));
		// The handler works within this transaction; endTransaction runs in finally, so it is
		// ended even if run throws.
		UUID tid = TransactionManager.getInstance().startTransaction();
		try {
			new FolioHandler().run(tid, 4801L, parent, action());
		} finally {
			TransactionManager.getInstance().endTransaction(tid);
		}
		// Each result, parent and child, gets its own reference row linking the run to its folio.
		Number parentId = (Number) queryValue("SELECT FOLIO_ID FROM CFAUDIT.ANALYSIS_RUN_FOLIO_REFERENCE WHERE ANALYSIS_RUN_ID = 4801 AND ASSESSMENT_RESULT_ID = 941");
		Number childId = (Number) queryValue("SELECT FOLIO_ID FROM CFAUDIT.ANALYSIS_RUN_FOLIO_REFERENCE WHERE ANALYSIS_RUN_ID = 4801 AND ASSESSMENT_RESULT_ID = 942");
		assertEquals("FH-C", queryValue("SELECT FOLIO_KEY FROM CFFOLIO.FOLIO WHERE FOLIO_ID = " + childId));
		assertEquals(502L, queryValue("SELECT OBJECT_ID FROM CFFOLIO.FOLIO_RELATED_OBJECT WHERE PERMANENT AND FOLIO_ID = " + childId));
		// The parent–child link of the results becomes exactly one relationship from the parent
		// folio to the child folio.
		assertEquals(1L, queryValue("SELECT COUNT(*) FROM CFFOLIO.FOLIO_RELATIONSHIP WHERE SOURCE_FOLIO_ID = " + parentId + " AND TARGET_FOLIO_ID = " + childId));
	}

	/** Without a transaction the folios go to /FCI.FOLIO with the analysis run id, and the folio MDB creates them. */
	@Test
	public void sendsToFolioQueue() throws Exception {
		TestEnv.init();
		InitialContext ic = new InitialContext();
		Connection connection = ((ConnectionFactory) ic.lookup("java:comp/env/jms/CounterFraudCF")).createConnection();
		try {
			// Started before any receive, or no message would be delivered.
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// No transaction id: the folio is only sent, not created, until the receiver below
			// handles the message.
			new FolioHandler().run(4802L, result(951, "FH-Q", 503), action());
			// The selector picks this test's message by the analysisRunId property; the session
			// closes with the connection in finally.
			Message message = session.createConsumer((Queue) ic.lookup("/FCI.FOLIO"), "analysisRunId = 4802").receive(5000);
			assertNotNull(message);
			assertEquals(4802L, message.getLongProperty("analysisRunId"));
			// Handing the message to the receiver directly stands in for the MDB container
			// delivery that creates the folio.
			new FolioMessageReceiver().onMessage(message);
		} finally {
			connection.close();
		}
		assertEquals("general", queryValue("SELECT B.STEREOTYPE FROM CFFOLIO.FOLIO F JOIN CFFOLIO.INBASKET B ON B.INBASKET_ID = F.INBASKET_ID WHERE F.FOLIO_KEY = 'FH-Q'"));
	}

	/** External: the folio message carries the assessment result; the MDB creates the folio and returns the result, with the folio id, on /FCI.FOLIO.EXTERNAL. */
	@Test
	public void externalRequest() throws Exception {
		TestEnv.init();
		InitialContext ic = new InitialContext();
		Connection connection = ((ConnectionFactory) ic.lookup("java:comp/env/jms/CounterFraudCF")).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The message for /FCI.FOLIO carries the whole assessment result instead of just
			// references.
			new ExternalFolioHandler().run(4803L, result(961, "FH-X", 504), action());
			new FolioMessageReceiver().onMessage(session.createConsumer((Queue) ic.lookup("/FCI.FOLIO"), "analysisRunId = 4803").receive(5000));
			javax.jms.TextMessage reply = (javax.jms.TextMessage) session.createConsumer((Queue) ic.lookup("/FCI.FOLIO.EXTERNAL")).receive(5000);
			Object folioId = queryValue("SELECT FOLIO_ID FROM CFFOLIO.FOLIO WHERE FOLIO_KEY = 'FH-X'");
			assertNotNull(folioId);
			// The reply must name folio.id and hold the new folio's id as element text, hence the
			// angle brackets around it.
			assertTrue(reply.getText(), reply.getText().contains("folio.id") && reply.getText().contains(">" + folioId + "<"));
		} finally {
			connection.close();
		}
	}
}
