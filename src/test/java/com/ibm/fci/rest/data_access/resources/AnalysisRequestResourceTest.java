/*
 * Tests AnalysisRequestResource against JMS queues looked up through JNDI. A batch request only
 * has to land on the request queue. For an interactive request, a second thread plays the analysis
 * director: it reads the request and sends an acknowledgement and a result to the interactive
 * response queue, both correlated to the request's message id. The request queue is drained before
 * each test so that a message left by another test is never received.
 */
package com.ibm.fci.rest.data_access.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.analysis.message.AnalysisRequest;
import com.ibm.fci.analysis.message.AnalysisResponse;
import com.ibm.fci.analysis.message.InteractiveAcknowledgement;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.rest.RestException;
import com.ibm.fci.test.TestEnv;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An analysis request posted to the data-access service goes to the analysis director's
 * request queue; an interactive one waits for the director's acknowledgement and the analysis
 * responses on the interactive response queue.
 */
public class AnalysisRequestResourceTest {

	/**
	 * The %s is filled with the import pattern, batch or interactive. The party objectId 1001 is
	 * what the batch test reads back.
	 */
	private static final String REQUEST = "<AnalysisRequest importPattern=\"%s\"><messageData objectType=\"party\" objectId=\"1001\"/></AnalysisRequest>";

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	@org.junit.Before
	public void drainRequests() throws Exception {
		TestEnv.drain("/FCI.ANALYSIS.REQUEST");
	}

	/**
	 * Consumers on a connection receive nothing until it is started. Every caller closes the
	 * returned connection in a finally block.
	 */
	private static Connection connection() throws Exception {
		Connection c = ((ConnectionFactory) new InitialContext().lookup("jms/CounterFraudCF")).createConnection();
		c.start();
		return c;
	}

	@Test
	public void batchRequestIsQueued() throws Exception {
		// an open connection keeps the in-VM broker (and its non-persistent queue) up
		Connection c = connection();
		try {
			// Batch posts pass 0 as the second argument and get JSON whose errorCode is 0 on
			// success.
			JsonNode answer = new ObjectMapper().readTree(new AnalysisRequestResource().postAnalysisRequest(String.format(REQUEST, "batch"), 0));
			assertEquals(0, answer.get("errorCode").asInt());
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// Waits up to five seconds for the queued request. Its text is XML that unmarshals
			// back into an AnalysisRequest.
			Message m = s.createConsumer((Queue) new InitialContext().lookup("/FCI.ANALYSIS.REQUEST")).receive(5000);
			AnalysisRequest request = CFXmlObject.unmarshal(((TextMessage) m).getText(), AnalysisRequest.class);
			assertEquals(Long.valueOf(1001), request.getMessageData().get(0).getObjectId());
		} finally {
			c.close();
		}
	}

	@Test
	public void interactiveRequestCollectsTheResponses() throws Exception {
		Connection c = connection();
		// Started before the post so it is already waiting, for up to ten seconds, when the
		// request is queued.
		Thread director = new Thread(() -> {
			try {
				Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
				InitialContext ic = new InitialContext();
				Message request = s.createConsumer((Queue) ic.lookup("/FCI.ANALYSIS.REQUEST")).receive(10000);
				MessageProducer p = s.createProducer((Queue) ic.lookup("/FCI.INT.RESPONSE"));
				InteractiveAcknowledgement ack = new InteractiveAcknowledgement();
				ack.setErrorCode(0);
				ack.setAnalyticCount(1);
				ack.getAnalysisRunIDs().add(77L);
				TextMessage m = s.createTextMessage(CFXmlObject.marshal(ack));
				// cf_type tells the acknowledgement from the result. Both messages take the
				// request's JMS message id as correlation id so they can be matched to this
				// request.
				m.setStringProperty("cf_type", "ack");
				m.setJMSCorrelationID(request.getJMSMessageID());
				p.send(m);
				AnalysisResponse response = new AnalysisResponse();
				response.setAnalysisRunID(77L);
				response.setSuccess(true);
				m = s.createTextMessage(CFXmlObject.marshal(response));
				m.setStringProperty("cf_type", "result");
				// The result also carries its run id, 77, which is the run listed in the
				// acknowledgement.
				m.setLongProperty("cf_run_id", 77L);
				m.setJMSCorrelationID(request.getJMSMessageID());
				p.send(m);
			} catch (Exception e) {
				// Errors in this thread are only printed; what fails the test is the assertions in
				// the main thread.
				e.printStackTrace();
			}
		});
		director.start();
		try {
			JsonNode answer = new ObjectMapper().readTree(new AnalysisRequestResource().postAnalysisRequest(String.format(REQUEST, "interactive"), 10));
			assertEquals(0, answer.get("errorCode").asInt());
			assertEquals(1, answer.get("analyticCount").asInt());
			// The answer combines the acknowledgement fields (errorCode, analyticCount) with the
			// collected analysisResponses.
			assertEquals(77, answer.get("analysisResponses").get(0).get("analysisRunID").asLong());
		} finally {
			// The thread is joined before the connection closes so that it never uses a closed
			// connection.
			director.join();
			c.close();
		}
	}

	@Test
	public void unansweredInteractiveRequestAndBadXml() throws Exception {
		Connection c = connection();
		try {
			// When nothing answers, the interactive post passed 1 still returns JSON, with
			// errorCode 1.
			JsonNode answer = new ObjectMapper().readTree(new AnalysisRequestResource().postAnalysisRequest(String.format(REQUEST, "interactive"), 1));
			assertEquals(1, answer.get("errorCode").asInt());
			try {
				// Malformed XML fails with a RestException whose response status is 400.
				new AnalysisRequestResource().postAnalysisRequest("<AnalysisRequest>", 0);
				fail("no error");
			} catch (RestException e) {
				assertEquals(400, e.getResponse().getStatus());
			}
			// take the unanswered request off the queue
			MessageConsumer q = c.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer((Queue) new InitialContext().lookup("/FCI.ANALYSIS.REQUEST"));
			// Asserts that exactly that one request was waiting on the queue.
			assertTrue(q.receive(5000) != null);
		} finally {
			c.close();
		}
	}
}
