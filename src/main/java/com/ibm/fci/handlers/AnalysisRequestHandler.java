/*
 * Sends an analysis request over JMS and, for interactive requests, waits for the matching
 * acknowledgement and analysis results, returning them as one HttpAnalysisResponse. run opens the
 * connection, sends through sendInitialRequest, then passes the connection and correlation id to
 * gatherResponses. That method reads a selector-filtered consumer on the interactive response
 * queue until all expected results arrive or the wait time ends. run closes the connection;
 * gatherResponses closes only its own consumer and session.
 */
package com.ibm.fci.handlers;

import com.ibm.fci.ImportPattern;
import com.ibm.fci.analysis.message.AnalysisRequest;
import com.ibm.fci.analysis.message.AnalysisResponse;
import com.ibm.fci.analysis.message.InteractiveAcknowledgement;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.common.util.JmsUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

public class AnalysisRequestHandler extends AnalysisHandler {

	/* (non-Javadoc)
	 * @see com.ibm.fci.handlers.AnalysisHandler#run(com.ibm.fci.analysis.message.AnalysisRequest, long)
	 */
	@Override
	public HttpAnalysisResponse run(AnalysisRequest request, long waitTime) throws Exception {
		String methodName = "run";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, "run", new Object[]{request, waitTime});
		}
		
		// Only the interactive pattern names a response queue; other requests are sent with a null
		// response endpoint and are not waited on.
		boolean interactive = ImportPattern.INTERACTIVE.equals(request.getImportPattern());
		
		request.setResponseEndpoint(interactive ? "FCI.INT.RESPONSE" : null);
		
		Connection connection = null;
		HttpAnalysisResponse response = null;
		
		try {
			InitialContext ic = new InitialContext();
			QueueConnectionFactory queueCF = (QueueConnectionFactory) ic.lookup("java:comp/env/jms/CounterFraudCF");
			connection = queueCF.createConnection();
			
			String correlationId = sendInitialRequest(connection, request);

			// Non-interactive requests, or a waitTime of zero or less, return at once with error
			// code 0 and no results.
			if (interactive && waitTime > 0) {
				response = gatherResponses(connection, correlationId, waitTime);
			} else {
				response = new HttpAnalysisResponse();
				response.setErrorCode(0);
			}
		} finally {
			// Closed even when sending or gathering throws; the exception still propagates.
			JmsUtils.close(connection);
		}
		
		_logger.exiting(CLS, "run", response);
		return response;
	}


	/**
	 * waitTime is in seconds. The response starts at error code 1, so a timeout before any ack
	 * leaves it marked as failed.
	 */
	private HttpAnalysisResponse gatherResponses(Connection connection, String correlationId, long waitTime) throws Exception {
		String methodName = "gatherResponses";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, "gatherResponses", new Object[]{connection, correlationId, waitTime});
		}

		HttpAnalysisResponse response = new HttpAnalysisResponse();
		response.setErrorCode(1);
		
		Session session = null;
		MessageConsumer consumer = null;
		long requestEndTime = System.currentTimeMillis() + (waitTime * 1000);
		try {
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	
			InitialContext ic = new InitialContext();
			Queue queue = (Queue) ic.lookup("/FCI.INT.RESPONSE");
			// The selector limits the consumer to replies carrying this request's correlation id.
			consumer = session.createConsumer(queue, "JMSCorrelationID = '" + correlationId + "'");
			// JMS delivers nothing to consumers until the connection is started, so this must
			// follow consumer creation and come before receive.
			connection.start();
			
			boolean ackReceived = false;
			int countExpected = 0;
			int countReceived = 0;
	
			Set<Long> runIds = new TreeSet<Long>();
			Map<Long, String> savedResponses = new HashMap<Long, String>();
			
			// Loops until the deadline, or until an ack has arrived and countReceived has reached
			// the ack's analytic count; e.g. an ack count of 3 ends the loop after the third
			// matching result.
			while ((System.currentTimeMillis() < requestEndTime) && ((!ackReceived) || (ackReceived && countReceived < countExpected)) ) {
				long timeToWait = requestEndTime - System.currentTimeMillis();
				if (timeToWait <= 0)
					break;
				
				// A null return means the timed wait expired; the loop condition then stops at the
				// deadline.
				Message m = consumer.receive(timeToWait);
				if (m == null)
					continue;
				
				String messageText = getMessageText(m);
				String messageType = m.getStringProperty("cf_type");
				
				if (_logger.isLoggable(Level.FINEST)) {
					_logger.logp(Level.FINEST, CLS, methodName, "Received message with type {0}, correlation id = {1}", new Object[]{messageType, m.getJMSCorrelationID()});
				}
				
				if ("ack".equals(messageType)) {
					ackReceived = true;
					InteractiveAcknowledgement ack = CFXmlObject.unmarshal(messageText, InteractiveAcknowledgement.class);
					response.setErrorCode(ack.getErrorCode());
					response.setErrorCount(ack.getErrorCount());
					response.setRecordCount(ack.getRecordCount());
					// A nonzero ack error code ends gathering at once, so the reported analytic
					// count stays 0.
					if (response.getErrorCode() != 0)
						break;
					countExpected = ack.getAnalyticCount();
					runIds.addAll(ack.getAnalysisRunIDs());

					// Results that came before the ack are replayed now: those whose run id the
					// ack lists are counted, others are logged and dropped, e.g. saved runs 7 and
					// 12 with ack ids {7,8,9} count one and drop 12.
					Iterator<Map.Entry<Long, String>> iter = savedResponses.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<Long, String> entry = iter.next();
						if (runIds.contains(entry.getKey())) {
							response.addAnalysisResponse(CFXmlObject.unmarshal(entry.getValue(), AnalysisResponse.class));
							countReceived++;
						} else {
							_logger.logp(Level.FINEST, CLS, methodName, "Received unexpected message containing runId = {0}", new Object[]{entry.getKey()});
						}
					}
					savedResponses.clear();
			
				} else if ("result".equals(messageType)) {
					Long runId = m.getLongProperty("cf_run_id");
					if (_logger.isLoggable(Level.FINEST)) {
						_logger.logp(Level.FINEST, CLS, methodName, "Received message for run id = {0}, correlation id = {1}", new Object[]{runId, m.getJMSCorrelationID()});
					}
					// Before the ack the expected run ids are unknown, so results are kept keyed
					// by run id; a second early result with the same id replaces the first.
					if (ackReceived) {
						if (runIds.contains(runId)) {
							response.addAnalysisResponse(CFXmlObject.unmarshal(messageText, AnalysisResponse.class));
							countReceived++;
						} else {
							_logger.logp(Level.FINEST, CLS, methodName, "Received unexpected message containing runId = {0}", new Object[]{runId});
						}
					} else {
						// In the interim, hang on to it.
						savedResponses.put(runId, messageText);
					}
				}
			}		
			// Reports how many results were actually collected, which after a timeout can be fewer
			// than the ack announced.
			response.setAnalyticCount(countReceived);
		} finally {
			JmsUtils.close(consumer);
			JmsUtils.close(session);
		}

		_logger.exiting(CLS, "gatherResponses", response);

		return response;
	}


	/**
	 * Reads the body of a TextMessage, or decodes a BytesMessage's whole body as UTF-8; any other
	 * message type yields null.
	 */
	private String getMessageText(Message message) throws Exception {
		String messageText = null;
		if (message instanceof TextMessage) {
			messageText = ((TextMessage)message).getText();
		} else if (message instanceof BytesMessage) {
			BytesMessage bytesMessage = (BytesMessage)message;
			long length = bytesMessage.getBodyLength();
			byte[] value = new byte[(int)length];
			bytesMessage.readBytes(value);
			messageText = new String(value, "UTF-8");
		}
		
		return messageText;
	}

}
