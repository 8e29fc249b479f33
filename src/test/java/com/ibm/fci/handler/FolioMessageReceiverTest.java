/*
 * Calls FolioMessageReceiver.onMessage directly with ActiveMQ text messages whose body is a list
 * of folios marshalled under "Folios", with the run id in the analysisRunId property. Results are
 * checked in the database through FolioTestSupport queries, and failures through a JMS consumer on
 * the error queue. Each test calls TestEnv.init before anything else.
 */
package com.ibm.fci.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.folio.pojo.Relationship;
import com.ibm.fci.rest.folio.resources.FolioTestSupport;
import com.ibm.fci.test.TestEnv;

import java.math.BigDecimal;
import java.util.Arrays;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.Test;

public class FolioMessageReceiverTest {

	/**
	 * The folio's id is the assessment result id that the reference rows are keyed by, and the key
	 * is what the search case matches on.
	 */
	static Folio folio(long assessmentResultId, String key) {
		Folio folio = FolioTestSupport.folio("from analytics " + assessmentResultId);
		folio.setId(assessmentResultId);
		folio.setKey(key);
		return folio;
	}

	/**
	 * A null run id leaves the analysisRunId property unset, which the error test uses.
	 */
	static ActiveMQTextMessage message(String text, Long analysisRunId) throws Exception {
		ActiveMQTextMessage message = new ActiveMQTextMessage();
		message.setText(text);
		if (analysisRunId != null) {
			message.setLongProperty("analysisRunId", analysisRunId);
		}
		return message;
	}

	/** The folios of a message are created, related as the message says, and linked to the analysis run and their assessment results. */
	@Test
	public void createsFolios() throws Exception {
		TestEnv.init();
		Folio parent = folio(901, "MDB-P");
		Folio child = folio(902, "MDB-C");
		Relationship relationship = new Relationship();
		// The relationship names the folios by their message ids 901 and 902, not by database ids.
		relationship.setSourceFolioId(901L);
		relationship.setTargetFolioId(902L);
		child.addRelationship(relationship);
		new FolioMessageReceiver().onMessage(message(CFXmlObject.marshal(Arrays.asList(parent, child), "Folios"), 4711L));

		// Each database folio id is found through its reference row for run 4711 and its
		// assessment result id.
		Number parentId = (Number) FolioTestSupport.queryValue("SELECT FOLIO_ID FROM CFAUDIT.ANALYSIS_RUN_FOLIO_REFERENCE WHERE ANALYSIS_RUN_ID = 4711 AND ASSESSMENT_RESULT_ID = 901");
		Number childId = (Number) FolioTestSupport.queryValue("SELECT FOLIO_ID FROM CFAUDIT.ANALYSIS_RUN_FOLIO_REFERENCE WHERE ANALYSIS_RUN_ID = 4711 AND ASSESSMENT_RESULT_ID = 902");
		assertEquals("MDB-P", FolioTestSupport.queryValue("SELECT FOLIO_KEY FROM CFFOLIO.FOLIO WHERE FOLIO_ID = " + parentId));
		assertEquals("parent_child", FolioTestSupport.queryValue("SELECT T.STEREOTYPE FROM CFFOLIO.FOLIO_RELATIONSHIP R JOIN CFFOLIO.FOLIO_RELATIONSHIP_TYPE T"
				+ " ON T.FOLIO_RELATIONSHIP_TYPE_ID = R.FOLIO_RELATIONSHIP_TYPE_ID WHERE R.SOURCE_FOLIO_ID = " + parentId + " AND R.TARGET_FOLIO_ID = " + childId));
	}

	/** A folio flagged "search" updates the folio found under its key (higher score) instead of creating one. */
	@Test
	public void searchUpdatesExisting() throws Exception {
		TestEnv.init();
		// The first message creates the folio with key MDB-S.
		new FolioMessageReceiver().onMessage(message(CFXmlObject.marshal(Arrays.asList(folio(911, "MDB-S")), "Folios"), 4712L));
		Folio update = folio(912, "MDB-S");
		update.setScore(new BigDecimal("0.9"));
		com.ibm.fci.dao.folio.pojo.Property flag = new com.ibm.fci.dao.folio.pojo.Property();
		com.ibm.fci.dao.folio.pojo.PropertyType type = new com.ibm.fci.dao.folio.pojo.PropertyType();
		// A property of stereotype caseSearchFlag with the value search marks the folio for lookup
		// by key.
		type.setStereotype("caseSearchFlag");
		flag.setType(type);
		flag.setValue("search");
		update.addProperty(flag);
		new FolioMessageReceiver().onMessage(message(CFXmlObject.marshal(Arrays.asList(update), "Folios"), 4713L));
		// Still one folio under the key, so none was created.
		assertEquals(1L, FolioTestSupport.queryValue("SELECT COUNT(*) FROM CFFOLIO.FOLIO WHERE FOLIO_KEY = 'MDB-S'"));
		// compareTo ignores scale, so 0.9 and 0.90 compare equal.
		assertEquals(0, new BigDecimal("0.9").compareTo((BigDecimal) FolioTestSupport.queryValue("SELECT SCORE FROM CFFOLIO.FOLIO WHERE FOLIO_KEY = 'MDB-S'")));
		assertEquals("updated", FolioTestSupport.queryValue("SELECT T.STEREOTYPE FROM CFAUDIT.ANALYSIS_RUN_FOLIO_REFERENCE R JOIN CFAUDIT.ANALYSIS_RUN_FOLIO_REFERENCE_TYPE T"
				+ " ON T.ANALYSIS_RUN_FOLIO_REF_TYPE_ID = R.ANALYSIS_RUN_FOLIO_REF_TYPE_ID WHERE R.ANALYSIS_RUN_ID = 4713"));
	}

	/** Errors: a message without analysisRunId, or with a folio of an unknown context, goes to /FCI.FOLIO.ERROR with the reason. */
	@Test
	public void errorsGoToErrorQueue() throws Exception {
		TestEnv.init();
		InitialContext ic = new InitialContext();
		Connection connection = ((ConnectionFactory) ic.lookup("java:comp/env/jms/CounterFraudCF")).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue errorQueue = (Queue) ic.lookup("/FCI.FOLIO.ERROR");
			// The selector accepts only messages without analysisRunId, and the consumer exists
			// before onMessage runs.
			MessageConsumer errors = session.createConsumer(errorQueue, "analysisRunId IS NULL");
			new FolioMessageReceiver().onMessage(message(CFXmlObject.marshal(Arrays.asList(folio(921, null)), "Folios"), null));
			// Waits up to 5 s, and null means no error message arrived.
			Message error = errors.receive(5000);
			assertNotNull(error);
			// The CFException string property holds the reason and must not be empty.
			assertTrue(error.getStringProperty("CFException"), error.getStringProperty("CFException").length() > 0);

			Folio unknownContext = folio(922, null);
			GenericType context = new GenericType();
			context.setStereotype("no_such_context");
			unknownContext.setContext(context);
			new FolioMessageReceiver().onMessage(message(CFXmlObject.marshal(Arrays.asList(unknownContext), "Folios"), 4714L));
			// The second error is picked out by its run id 4714.
			assertNotNull(session.createConsumer(errorQueue, "analysisRunId = 4714").receive(5000));
			// The failed folio left no reference row for run 4714.
			assertEquals(0L, FolioTestSupport.queryValue("SELECT COUNT(*) FROM CFAUDIT.ANALYSIS_RUN_FOLIO_REFERENCE WHERE ANALYSIS_RUN_ID = 4714"));
		} finally {
			// Closing the connection also closes its session and consumers.
			connection.close();
		}
	}
}
