/*
 * Runs AnalysisRequestHandler against the JMS and JNDI environment prepared by
 * AnalysisRequestMessageReceiverTest.init, sending requests built from one submitted event-type
 * object. Each test waits in run until a reply arrives or the wait bound runs out. The interactive
 * case puts an AnalysisRequestMessageReceiver on the request queue, so the director's answer
 * arrives within the bound. The batch case needs no listener and is checked through find on the
 * queued text. The unanswered case has no listener and a bound of 1.
 */
package com.ibm.fci.handlers;

import static com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest.find;
import static com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ibm.fci.ImportPattern;
import com.ibm.fci.ObjectType;
import com.ibm.fci.analysis.message.AnalysisRequest;
import com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiver;
import com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest;
import com.ibm.fci.common.message.SubmittedObject;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An interactive request waits for the analysis director's acknowledgement (the director runs
 * as the MDB would, on the request queue) and a batch request returns once queued; without an
 * acknowledgement the wait ends with error code 1.
 */
public class AnalysisRequestHandlerTest {

	@BeforeClass
	public static void init() throws Exception {
		// Reuses the receiver test's setup, so the JNDI lookup, queue and find below resolve to
		// the same in-memory queues.
		AnalysisRequestMessageReceiverTest.init();
	}

	/**
	 * Builds a request holding a single SubmittedObject of type EVENT_TYPE. The event type name
	 * becomes its stereotype, which is what later shows up in the queued message text.
	 */
	static AnalysisRequest request(ImportPattern pattern, String eventType) {
		AnalysisRequest request = new AnalysisRequest();
		request.setImportPattern(pattern);
		SubmittedObject object = new SubmittedObject();
		object.setObjectType(ObjectType.EVENT_TYPE);
		object.setStereotype(eventType);
		request.getMessageData().add(object);
		return request;
	}

	@Test
	public void interactiveWaitsForTheDirector() throws Exception {
		Connection c = ((ConnectionFactory) new InitialContext().lookup("java:comp/env/jms/CounterFraudCF")).createConnection();
		try {
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer director = s.createConsumer(queue("/FCI.ANALYSIS.REQUEST"));
			// The listener is attached and the connection started before run, so the request is
			// consumed and answered while the handler still waits.
			director.setMessageListener(new AnalysisRequestMessageReceiver());
			c.start();
			HttpAnalysisResponse response = new AnalysisRequestHandler().run(request(ImportPattern.INTERACTIVE, "claim"), 20);
			assertEquals(Integer.valueOf(0), response.getErrorCode());
			assertEquals(Long.valueOf(1), response.getRecordCount());
		} finally {
			// Closing the connection stops the director listener, so a later interactive request
			// on the same queue gets no answer.
			c.close();
		}
	}

	@Test
	public void batchReturnsOnceQueuedAndUnansweredWaitFails() throws Exception {
		assertEquals(Integer.valueOf(0), new AnalysisRequestHandler().run(request(ImportPattern.BATCH, "address_change"), 20).getErrorCode());
		// Matches the queued batch request by its stereotype and by the importPattern attribute
		// written for BATCH.
		assertNotNull(find("/FCI.ANALYSIS.REQUEST", null, t -> t.contains("address_change") && t.contains("importPattern=\"batch\"")));

		// nobody answers
		assertEquals(Integer.valueOf(1), new AnalysisRequestHandler().run(request(ImportPattern.INTERACTIVE, "login"), 1).getErrorCode());
	}
}
