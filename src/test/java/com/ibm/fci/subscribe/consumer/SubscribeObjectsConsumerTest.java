/*
 * Runs the subscriber host end to end. Two subscriber rows with autostart go into
 * CFCONFIG.SUBSCRIBE, one with a valid init string and one without. After startAllSubscribers the
 * good one reports "started". An alert sent to /FCI.ISII.ALERTS turns into an analysis request
 * whose Base64 payload is found and passed to AnalysisRequestMessageReceiver, which stores a
 * matching isii_alert event. The bad subscriber reports "completed". The good one stops with
 * SUB_OK, then has no status, and a second stop gives the already-stopped reason. The finally
 * block shuts the host down and removes both rows.
 */
package com.ibm.fci.subscribe.consumer;

import static com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest.count;
import static com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest.find;
import static com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ibm.fci.CFReason;
import com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiver;
import com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.dao.common.FactTestData;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * At start the subscriber host runs every subscriber set to start; the
 * Identity Insight subscriber turns an alert from /FCI.ISII.ALERTS into an event that the listener
 * submits as an analysis request, which stores it; the host stops it on request. A subscriber whose
 * initialization string is wrong ends at once.
 */
public class SubscribeObjectsConsumerTest {

	@BeforeClass
	public static void init() throws Exception {
		// Shares the analysis receiver test's database and queue setup, used by count, find and
		// queue.
		AnalysisRequestMessageReceiverTest.init();
	}

	@Test
	public void startsSubscribersThatTurnAlertsIntoEvents() throws Exception {
		// insert returns the new row's id, which getStatus and stopSubscriber take as the
		// subscriber key.
		long good = FactTestData.insert("INSERT INTO CFCONFIG.SUBSCRIBE (NAME, SUBSCRIBE_TARGET, INIT_STRING, AUTOSTART) VALUES "
				+ "('pubsub isii', 'com.ibm.fci.subscribe.ISII.ISIIAlertSubscriber', 'EventStereotype:isii_alert,EventName:Pubsub alert', TRUE)");
		// Same target class as above, but an init string without the expected entries.
		long bad = FactTestData.insert("INSERT INTO CFCONFIG.SUBSCRIBE (NAME, SUBSCRIBE_TARGET, INIT_STRING, AUTOSTART) VALUES "
				+ "('pubsub bad', 'com.ibm.fci.subscribe.ISII.ISIIAlertSubscriber', 'nonsense', TRUE)");
		SubscribeObjectsConsumer host = new SubscribeObjectsConsumer();
		try {
			// Starts every row set to autostart, including the one inserted with the bad init
			// string.
			host.startAllSubscribers();
			assertEquals("started", host.getStatus(good).getDescription());

			String alert = "<alert>pubsub suspicious match</alert>";
			Connection c = ((ConnectionFactory) new InitialContext().lookup("java:comp/env/jms/CounterFraudCF")).createConnection();
			try {
				Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
				// The alert goes straight onto the queue the good subscriber listens on.
				s.createProducer(queue("/FCI.ISII.ALERTS")).send(s.createTextMessage(alert));
			} finally {
				// The connection is closed even if sending fails.
				c.close();
			}
			// The alert travels Base64-encoded, so the request and the stored payload are matched
			// on the encoded text.
			String payload = StringUtils.b64Encode(alert);
			Message request = find("/FCI.ANALYSIS.REQUEST", null, t -> t.contains(payload));
			assertNotNull(request);
			// The receiver is called directly on the found message, so the event is stored before
			// the count below.
			new AnalysisRequestMessageReceiver().onMessage(request);
			// DATA is cast to VARCHAR so it can be compared with the encoded payload parameter.
			assertEquals(1, count("SELECT COUNT(*) FROM CFFACT.EVENT E JOIN CFFACT.EVENT_TYPE T ON T.EVENT_TYPE_ID = E.EVENT_TYPE_ID "
					+ "JOIN CFFACT.EVENT_PAYLOAD P ON P.EVENT_ID = E.EVENT_ID WHERE T.STEREOTYPE = 'isii_alert' AND CAST(P.DATA AS VARCHAR(4000)) = ?", payload));

			// The subscriber with the bad init string has already ended, so it reports completed
			// rather than started.
			assertEquals("completed", host.getStatus(bad).getDescription());
			assertEquals(CFReason.SUB_OK, host.stopSubscriber(good));
			// A stopped subscriber no longer has a status.
			assertNull(host.getStatus(good));
			// Stopping it again returns an already-stopped reason instead of failing.
			assertEquals(CFReason.SUB_INFO_409_ALREADY_STOPPED, host.stopSubscriber(good));
		} finally {
			// Shutting down in finally stops subscribers even when an assertion fails. The delete
			// keeps both rows out of later startAllSubscribers runs.
			host.shutdownSubscribers();
			FactTestData.insert("DELETE FROM CFCONFIG.SUBSCRIBE WHERE SUBSCRIBE_ID IN (?, ?)", good, bad);
		}
	}
}
