/*
 * Base for handlers that post XML-marshalled messages to JMS queues on a connection the caller
 * owns. The two sendInitialRequest overloads choose the queue by message type: an AnalysisRequest
 * goes to the analysis request queue, and AnalysisRunDetails goes to the analysis response queue.
 * Both call sendMessage, which opens a session and producer, sends one text message, returns its
 * message ID and closes what it opened. The base run overloads return null, and each subclass
 * overrides the one it serves.
 */
package com.ibm.fci.handlers;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.analysis.message.AnalysisRequest;
import com.ibm.fci.analysis.message.AnalysisRunDetails;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.common.util.JmsUtils;

import java.util.logging.Level;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

public abstract class AnalysisHandler {
    public static final String COPYRIGHT = "\n\n" +
                                            "Licensed Materials - Property of Examplesoft\n\n" +
                                            "Examplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
                                            "Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
                                            "(C) Copyright Examplesoft 2017, 2018  All Rights Reserved\n\n" +
                                            "US Government Users Restricted Rights - Use, duplication or\n" +
                                            "disclosure restricted by GSA ADP Schedule Contract with\n" +
                                            "Examplesoft.\n\n";
	/**
	 * The runtime subclass name is used, so log records name the concrete handler.
	 */
	protected final String CLS = this.getClass().getName();
	protected final CFMLogger _logger = CFMLogger.getLogger(this.getClass().getPackage().getName());

	/**
	 * The returned message ID is what AnalysisRequestHandler uses as the correlation ID when it
	 * selects replies.
	 */
	protected String sendInitialRequest(Connection conn, AnalysisRequest message) throws CFException {
		final String methodName = "sendInitialRequest";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[]{conn, message});
		}
		String result = sendMessage(conn, message, "/FCI.ANALYSIS.REQUEST");
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	protected String sendInitialRequest(Connection conn, AnalysisRunDetails message) throws CFException {
		final String methodName = "sendInitialRequest";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[]{conn, message});
		}
		String result = sendMessage(conn, message, "/FCI.ANALYSIS.RESPONSE");
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * queue is a JNDI name; any failure, including lookup or marshalling, is rethrown as a
	 * CFException with UNKNOWN_ERROR and the original message, and the caller's connection is left
	 * open.
	 */
	private String sendMessage(Connection conn, Object msg, String queue) throws CFException {
		final String methodName = "sendMessage";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[]{conn, msg});
		}
		Session session = null;
		MessageProducer producer = null;
		String result = null;
		try {
			InitialContext ic = new InitialContext();
			Queue analysisQueue = (Queue)ic.lookup(queue);
			session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE );
			producer = session.createProducer(analysisQueue);
			TextMessage message = session.createTextMessage(CFXmlObject.marshal(msg));
			producer.send(message);
			// JMS assigns the message ID during send, so it can only be read after send returns.
			result = message.getJMSMessageID();
		}  catch (JMSException ex) {
			// A JMS failure is only traced with throwing, while the branch below also writes the
			// exception to the log with cfe.log.
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[]{ex.getLocalizedMessage()}, ex);
			_logger.throwing(CLS, methodName, cfe);
			throw cfe;
		} catch (Exception ex) {
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[]{ex.getLocalizedMessage()}, ex);
			cfe.log(_logger, CLS, methodName);
            _logger.throwing(CLS, methodName, cfe);
            throw cfe;
		} finally {
			JmsUtils.close(producer);
			JmsUtils.close(session);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * The default returns null, so a caller that uses a handler without an override for this
	 * message type gets no response object.
	 */
	protected HttpAnalysisResponse run(AnalysisRequest message, long waitTime) throws Exception {
		return null;
	}

	protected HttpAnalysisResponse run(AnalysisRunDetails message) throws Exception {
		return null;
	}
}
