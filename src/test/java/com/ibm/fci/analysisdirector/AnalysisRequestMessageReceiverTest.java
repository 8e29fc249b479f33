/*
 * Tests run AnalysisRequestMessageReceiver.onMessage directly on messages that really went through
 * the broker, then look for its output on other queues and in the CFAUDIT and CFFACT tables. The
 * static session opened by init is shared with other test classes, which call init and use
 * roundTrip, find and count through static imports, so init must run before any of these helpers.
 * Because several classes read the same queues, find filters by selector and by text instead of
 * taking the next message. The interactive test seeds an approved analysis routed to /FCI.RISK and
 * deprecates it afterwards.
 */
package com.ibm.fci.analysisdirector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.analysis.message.AnalysisRunParameters;
import com.ibm.fci.analysis.message.InteractiveAcknowledgement;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.dao.common.FactTestData;
import com.ibm.fci.test.TestEnv;

import java.util.function.Predicate;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.apache.activemq.command.ActiveMQQueue;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An analysis request XML taken from /FCI.ANALYSIS.REQUEST runs the request flow: the party
 * is stored, the import and the run of the approved analysis are recorded, the run parameters go to
 * the analysis' endpoint, the objects to /FCI.PUBLISH.REQUEST and the acknowledgement to the
 * interactive requester; requests that cannot run go to /FCI.ANALYSIS.REQUEST.ERROR.
 */
public class AnalysisRequestMessageReceiverTest {

	/**
	 * Opened once per JVM by init and kept open for every class that uses these helpers; it is
	 * never closed here.
	 */
	static Connection connection;
	static Session session;

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
		// the response endpoint of interactive requests: the host resolves the bare name to /FCI.INT.RESPONSE
		TestEnv.bind("FCI.INT.RESPONSE", new ActiveMQQueue("/FCI.INT.RESPONSE"));
		// The guard sits after the binding so each caller still gets TestEnv initialised and the
		// endpoint bound, while the drain and the session setup run only on the first call, so no
		// later init empties queues that an earlier class has filled.
		if (connection != null) {
			return;
		}
		// other test classes leave messages on the queues these tests read
		for (String queue : new String[] { "/FCI.ANALYSIS.REQUEST", "/FCI.ANALYSIS.REQUEST.ERROR", "/FCI.ANALYSIS.RESPONSE",
				"/FCI.ANALYSIS.RESPONSE.ERROR", "/FCI.INT.RESPONSE", "/FCI.PUBLISH.REQUEST", "/FCI.PUBLISH.REQUEST.ERROR",
				"/FCI.IDENTITY.INSIGHTS", "/FCI.FOLIO", "/FCI.RISK" }) {
			TestEnv.drain(queue);
		}
		// Without start() the connection delivers nothing, and every receive below would time out
		// and return null.
		connection = ((ConnectionFactory) new InitialContext().lookup("java:comp/env/jms/CounterFraudCF")).createConnection();
		connection.start();
		// Not transacted and auto-acknowledged: each message a consumer receives is gone from the
		// queue at once, including those that find rejects.
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	/**
	 * Queues are looked up by their JNDI name, which here is the slash-prefixed queue name.
	 */
	public static Queue queue(String name) throws Exception {
		return (Queue) new InitialContext().lookup(name);
	}

	/** Puts the text on the queue and takes it off again, as the MDB container hands it over. */
	public static Message roundTrip(String queueName, String text) throws Exception {
		// The message id is only assigned by send, so the selector below can be built only after
		// sending; the message returned carries the broker-set headers that the receiver reads,
		// such as the JMSMessageID used as conversation id.
		TextMessage sent = session.createTextMessage(text);
		session.createProducer(queue(queueName)).send(sent);
		MessageConsumer consumer = session.createConsumer(queue(queueName), "JMSMessageID = '" + sent.getJMSMessageID() + "'");
		try {
			// Waits up to five seconds; null means the message did not come back.
			return consumer.receive(5000);
		} finally {
			// Closing the consumer stops it from taking later messages off the queue.
			consumer.close();
		}
	}

	/** The first message on the queue that the test accepts (others are left behind by other tests). */
	public static TextMessage find(String queueName, String selector, Predicate<String> test) throws Exception {
		// A null selector matches every message on the queue.
		MessageConsumer consumer = session.createConsumer(queue(queueName), selector);
		try {
			// Waits five seconds for the first message, then two seconds for each next one, and
			// returns null once the queue goes quiet; for example, with two stale messages ahead
			// of the wanted one, all three are received and the first two are lost, since they
			// were acknowledged on receipt.
			for (Message m = consumer.receive(5000); m != null; m = consumer.receive(2000)) {
				// Every message on these queues is taken to be a TextMessage; any other kind would
				// fail this cast.
				if (test.test(((TextMessage) m).getText())) {
					return (TextMessage) m;
				}
			}
			return null;
		} finally {
			consumer.close();
		}
	}

	/**
	 * Returns the first column of the first row as a long, so it serves both for COUNT(*) checks
	 * and for fetching a single id; a query that yields no row makes getLong fail.
	 */
	public static long count(String sql, Object... params) throws Exception {
		java.sql.Connection c = TestEnv.dataSource().getConnection();
		try (java.sql.PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters are numbered from 1, hence i + 1.
				st.setObject(i + 1, params[i]);
			}
			java.sql.ResultSet rs = st.executeQuery();
			rs.next();
			return rs.getLong(1);
		} finally {
			c.close();
		}
	}

	@Test
	public void interactiveRequestRunsTheFlow() throws Exception {
		// Seeds an analysis element of the 'external' system type in the cfm_default context; the
		// returned id is the element id that the run parameters must carry as their flow id.
		long element = FactTestData.insert("INSERT INTO CFCONFIG.ANALYSIS_ELEMENT (NAME, ELEMENT_SYSTEM_TYPE_ID, ELEMENT_SYSTEM_STEREOTYPE, CONTEXT_ID) "
				+ "SELECT 'pubsub risk', ELEMENT_SYSTEM_TYPE_ID, STEREOTYPE, (SELECT CONTEXT_ID FROM CFFACT.FRAUD_ASSESSMENT_CONTEXT WHERE STEREOTYPE = 'cfm_default') "
				+ "FROM CFCONFIG.ELEMENT_SYSTEM_TYPE WHERE STEREOTYPE = 'external'");
		// An approved deployment with endpoint /FCI.RISK, so the receiver sends the run parameters
		// to that queue; the returned key is used as the run's VERSION.
		long version = FactTestData.insert("INSERT INTO CFCONFIG.DEPLOYMENT_METADATA (ANALYSIS_ELEMENT_ID, DEPLOYMENT_STATUS_ID, ENDPOINT) "
				+ "SELECT ?, DEPLOYMENT_STATUS_ID, '/FCI.RISK' FROM CFCONFIG.DEPLOYMENT_STATUS WHERE STEREOTYPE = 'approved'", element);
		try {
			// Two messageData entries, a party and a login event type, which is why the
			// acknowledgement counts 2 records and the run parameters hold 2 message data items.
			Message request = roundTrip("/FCI.ANALYSIS.REQUEST", "<AnalysisRequest importPattern=\"interactive\" responseEndpoint=\"FCI.INT.RESPONSE\">"
					+ "<messageData objectType=\"party\"><Party><Type>customer</Type><IsIndividual>true</IsIndividual>"
					+ "<Names><Name><Type>legal</Type><Text>Ada Pubsub</Text></Name></Names><Individual><Gender>female</Gender></Individual></Party></messageData>"
					+ "<messageData objectType=\"event_type\" stereotype=\"login\"/></AnalysisRequest>");
			// Called in this thread, so the database rows exist when it returns and the find calls
			// only wait for the messages to be delivered.
			new AnalysisRequestMessageReceiver().onMessage(request);

			// The acknowledgement is correlated to the request by the request's JMS message id.
			TextMessage ackMessage = find("/FCI.INT.RESPONSE", "JMSCorrelationID = '" + request.getJMSMessageID() + "'", t -> true);
			assertNotNull(ackMessage);
			assertEquals("ack", ackMessage.getStringProperty("cf_type"));
			InteractiveAcknowledgement ack = CFXmlObject.unmarshal(ackMessage.getText(), InteractiveAcknowledgement.class);
			assertEquals(Integer.valueOf(0), ack.getErrorCode());
			assertEquals(Long.valueOf(2), ack.getRecordCount());
			assertEquals(Long.valueOf(0), ack.getErrorCount());
			// Fetches the run id; it matches only if the import's conversation id is the request's
			// message id, the import counted 2 records, and the run kept the response endpoint.
			long run = count("SELECT R.ANALYSIS_RUN_ID FROM CFAUDIT.ANALYSIS_RUN R JOIN CFAUDIT.DATA_IMPORT D ON D.DATA_IMPORT_ID = R.DATA_IMPORT_ID "
					+ "WHERE R.ANALYSIS_ELEMENT_ID = ? AND R.VERSION = ? AND D.CONVERSATION_ID = ? AND D.RECORD_COUNT = 2 AND R.RESPONSE_ENDPOINT = 'FCI.INT.RESPONSE'",
					element, version, request.getJMSMessageID());
			assertTrue(ack.getAnalysisRunIDs().contains(run));
			// MAX picks the newest party, since earlier runs may have stored a party with the same
			// name.
			long party = count("SELECT MAX(P.PARTY_ID) FROM CFFACT.PARTY P JOIN CFFACT.PARTY_NAME N ON N.PARTY_ID = P.PARTY_ID WHERE N.TEXT = 'Ada Pubsub'");

			// Selected by run id in the text, because /FCI.RISK can hold parameters from other
			// runs.
			TextMessage parameters = find("/FCI.RISK", null, t -> t.contains("<analysisRunID>" + run + "</analysisRunID>"));
			assertNotNull(parameters);
			AnalysisRunParameters p = CFXmlObject.unmarshal(parameters.getText(), AnalysisRunParameters.class);
			assertEquals(element, p.getAnalysisFlowID());
			assertEquals(2, p.getMessageData().size());
			// The publish request is JSON that carries the stored party's id.
			assertNotNull(find("/FCI.PUBLISH.REQUEST", null, t -> t.contains("\"id\":" + party)));
		} finally {
			// Runs even when an assertion fails, so this analysis no longer counts as approved for
			// the requests of later tests.
			FactTestData.insert("UPDATE CFCONFIG.DEPLOYMENT_METADATA SET DEPLOYMENT_STATUS_ID = "
					+ "(SELECT DEPLOYMENT_STATUS_ID FROM CFCONFIG.DEPLOYMENT_STATUS WHERE STEREOTYPE = 'deprecated') WHERE VERSION = ?", version);
		}
	}

	/**
	 * Each case checks the error queue by a marker in the text and the exception property the
	 * receiver adds.
	 */
	@Test
	public void requestsThatCannotRunGoToTheErrorQueue() throws Exception {
		// interactive without a response endpoint
		Message noEndpoint = roundTrip("/FCI.ANALYSIS.REQUEST", "<AnalysisRequest importPattern=\"interactive\"><!-- no endpoint -->"
				+ "<messageData objectType=\"event_type\" stereotype=\"login\"/></AnalysisRequest>");
		// The request is interactive yet has no responseEndpoint attribute, so it cannot run.
		new AnalysisRequestMessageReceiver().onMessage(noEndpoint);
		Message error = find("/FCI.ANALYSIS.REQUEST.ERROR", null, t -> t.contains("<!-- no endpoint -->"));
		assertNotNull(error);
		assertNotNull(error.getStringProperty("CFException"));
		assertFalse(error.getBooleanProperty("PartialSuccess"));

		// no object can be taken: an unknown remote key; the requester is told and the import recorded
		Message unknown = roundTrip("/FCI.ANALYSIS.REQUEST", "<AnalysisRequest importPattern=\"interactive\" responseEndpoint=\"FCI.INT.RESPONSE\">"
				+ "<messageData objectType=\"party\" systemId=\"-1\" remoteKey=\"NO-SUCH-KEY\"/></AnalysisRequest>");
		// The message id becomes the conversation id of the recorded import, and the
		// acknowledgement is correlated to it.
		String conversation = unknown.getJMSMessageID();
		new AnalysisRequestMessageReceiver().onMessage(unknown);
		assertNotNull(find("/FCI.ANALYSIS.REQUEST.ERROR", null, t -> t.contains("NO-SUCH-KEY")));
		TextMessage ack = find("/FCI.INT.RESPONSE", "JMSCorrelationID = '" + conversation + "'", t -> true);
		assertEquals(Integer.valueOf(1), CFXmlObject.unmarshal(ack.getText(), InteractiveAcknowledgement.class).getErrorCode());
		// The import is recorded even though no object was taken: 0 records, 1 error.
		assertEquals(1, count("SELECT COUNT(*) FROM CFAUDIT.DATA_IMPORT WHERE CONVERSATION_ID = ? AND ERROR_COUNT = 1 AND RECORD_COUNT = 0",
				conversation));
	}
}
