/*
 * Receives analysis request messages from a JMS queue, turns each one into an AnalysisRequest, and
 * runs AnalysisRequestFlow on a new AnalysisRequestContext. onMessage calls readMessage first. A
 * read failure, a FAILURE state left on the context, or an unexpected error sends the original
 * message through error to the request error queue, with the reason set as a message property. A
 * RecommendShutdownException instead leaves onMessage wrapped in an EJBException, with no
 * error-queue move. Transactions are bean-managed, and error commits its own session.
 */
package com.ibm.fci.analysisdirector;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ImportPattern;
import com.ibm.fci.analysis.message.AnalysisRequest;
import com.ibm.fci.analysis.message.InteractiveAcknowledgement;
import com.ibm.fci.analysisdirector.flows.AnalysisRequestFlow;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.common.util.JmsUtils;
import com.ibm.fci.common.util.QueueConnectionManager;
import com.ibm.fci.common.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.logging.Level;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJBException;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBException;

/**
 * Message Driven Bean implementation class for Analysis Request
 */
@MessageDriven(
		activationConfig = { 
				@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue") 
		}, mappedName = "/FCI.ANALYSIS.REQUEST")
@TransactionManagement(TransactionManagementType.BEAN)
public class AnalysisRequestMessageReceiver implements MessageListener {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n" + "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" + "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with\n" + "IBM Corp.\n\n";

	// Class name passed as the source class to every log call in this bean.
	private static final String CLS = AnalysisRequestMessageReceiver.class.getName();
	private static final CFMLogger logger = CFMLogger.getLogger(AnalysisRequestMessageReceiver.class.getPackage().getName());

	/**
	 * Default constructor. 
	 */
	public AnalysisRequestMessageReceiver() {
		//No-arg constructor
	}

	/**
	 * onMessage override method. Process Analysis Request
	 */
	public void onMessage(Message message) {
		final String methodName = "onMessage";
		logger.entering(CLS, methodName);

		// (Infrastructure) read message context
		AnalysisRequest analysisRequest = null;
		// readMessage has already logged its own CFException, so only the move happens here. Any
		// other exception, such as a JMSException while reading the body, is logged here first. In
		// every failure case analysisRequest stays null and no flow runs.
		try {
			analysisRequest = readMessage(message);
		} catch (CFException e) {
			error(message, e.getLocalizedMessage(), FlowContext.State.FAILURE);
		} catch (Exception e) {
			logger.logp(Level.WARNING, CLS, methodName, CFReason.UNKNOWN_ERROR.getLocalizedMessage(Locale.getDefault(), new Object[]{e.getLocalizedMessage()}), e);
			error(message, CFReason.UNKNOWN_ERROR.getLocalizedMessage(Locale.getDefault(), new Object[]{e.getLocalizedMessage()}), FlowContext.State.FAILURE);
		}

		// (Infrastructure) process the message - if read was successful
		if (analysisRequest != null) {
			AnalysisRequestContext ctx = new AnalysisRequestContext(analysisRequest);
			// Starts as SUCCESS. Only a later FAILURE, set by the check below, by the flow or on an
			// unexpected error, sends the message to the error queue.
			ctx.setErrorState(FlowContext.State.SUCCESS);

			// Set only when a shutdown is recommended. It keeps the finally block from also moving
			// the message to the error queue.
			boolean shutdown = false;
			try {
				//check for valid response endpoint if importPattern is interactive
				if (ImportPattern.INTERACTIVE.equals(analysisRequest.getImportPattern()) && StringUtils.isBlank(analysisRequest.getResponseEndpoint())) {
					ctx.setErrorState(FlowContext.State.FAILURE);
					ctx.setErrorReason(CFReason.AD_INTERACTIVE_NO_ENDPOINT.getLocalizedMessage(Locale.getDefault(), null));
					throw new CFException(CFReason.AD_INTERACTIVE_NO_ENDPOINT);
				}
				//Set response endpoint, conversation id if importPattern is interactive.
				if (ImportPattern.INTERACTIVE.equals(analysisRequest.getImportPattern())) {
					// For interactive imports, the JMS message id of this request becomes the
					// conversation id, and a new acknowledgement is attached before the flow runs.
					ctx.setConversationId(message.getJMSMessageID());
					ctx.setResponseEndpoint(analysisRequest.getResponseEndpoint());
					ctx.setInteractiveAck(new InteractiveAcknowledgement());
				}
				new AnalysisRequestFlow().run(ctx);
			} catch (RecommendShutdownException rse) {
				// The EJBException leaves onMessage, so logger.exiting is skipped for this
				// message.
				shutdown = true;
				throw new EJBException(rse);
			} catch (CFException e) {
				// do nothing, error reason set on ctx and processed below
			} catch (Exception e) {
				// The CFException catch above relies on the thrower having set FAILURE and a
				// reason on ctx. A CFException that leaves the state at SUCCESS ends with no
				// error-queue move. Any other exception is turned into FAILURE here.
				logger.logp(Level.WARNING, CLS, methodName, CFReason.UNKNOWN_ERROR.getLocalizedMessage(Locale.getDefault(), new Object[]{e.getLocalizedMessage()}), e);
				ctx.setErrorState(FlowContext.State.FAILURE);
				ctx.setErrorReason(CFReason.UNKNOWN_ERROR.getLocalizedMessage(Locale.getDefault(), new Object[]{e.getLocalizedMessage()}));
			} finally {
				// Runs after the normal path and after every caught failure. PARTIAL_SUCCESS does
				// not match, so only FAILURE moves the message.
				if (!shutdown && (FlowContext.State.FAILURE.equals(ctx.getErrorState()))) {
					error(message, ctx.getErrorReason(), ctx.getErrorState());
				}
			}
		}

		logger.exiting(CLS, methodName);
	}

	/**
	 * Process Analysis Request message
	 * @param message
	 * @return
	 * @throws JMSException
	 * @throws CFException
	 */
	private AnalysisRequest readMessage(Message message) throws JMSException, CFException {
		final String methodName = "readMessage";
		String messageText = null;
		try {
			if (message instanceof TextMessage) {
				messageText = ((TextMessage) message).getText();
			} else if (message instanceof BytesMessage) {
				BytesMessage bytesMessage = (BytesMessage) message;
				// The whole body is read into one array sized from getBodyLength, then decoded as
				// UTF-8.
				long length = bytesMessage.getBodyLength();
				byte[] value = new byte[(int) length];
				bytesMessage.readBytes(value);
				try {
					messageText = new String(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					CFReason.FAIL_READ_MSG_TEXT_ENCODING.log(new Object[]{}, e, logger, Level.WARNING, CLS, methodName);
					throw new CFException(CFReason.FAIL_READ_MSG_TEXT_ENCODING, null, e);	
				}
			} else {
				// Any JMS message type other than text or bytes is rejected.
				logger.logp(Level.WARNING, CLS, methodName, CFReason.FAIL_READ_MSG_TEXT_JMS_MSG_TYPE_AD.getLocalizedMessage(Locale.getDefault(), null));
				throw new CFException(CFReason.FAIL_READ_MSG_TEXT_JMS_MSG_TYPE_AD);
			}

			logger.logp(Level.FINEST, CLS, methodName, "Incoming Message: {0}", messageText);

			// If unmarshal yields another type, the implicit cast of its result throws
			// ClassCastException, reported below as an incorrect message type for this queue.
			return CFXmlObject.unmarshal(messageText, AnalysisRequest.class);
		} catch (ClassCastException e) {
			logger.logp(Level.WARNING, CLS, methodName,
					CFReason.AD_INCORRECT_MESSAGE_TYPE.getLocalizedMessage(Locale.getDefault(), new String[]{"/FCI.ANALYSIS.REQUEST", messageText}));
			throw new CFException(CFReason.AD_INCORRECT_MESSAGE_TYPE, new String[]{"/FCI.ANALYSIS.REQUEST", messageText}, e);
		} catch (JAXBException e) {
			logger.logp(Level.WARNING, CLS, methodName, CFReason.UNABLE_TO_PARSE_MESSAGE.getLocalizedMessage(Locale.getDefault(), new String[]{messageText}), e);
			throw new CFException(CFReason.UNABLE_TO_PARSE_MESSAGE, new String[]{messageText}, e);
		}
	}

	// Forwards the received message itself to the request error queue, using a connection and
	// session opened just for this call. It never throws, so a failed move is only logged.
	private void error(Message message, String reason, FlowContext.State failureType) {
		final String methodName = "error";
		final String queueName = "/FCI.ANALYSIS.REQUEST.ERROR"; // $NON-NLS-1$
		Connection connection = null;
		Session session = null;
		MessageProducer producer = null;

		try {
			connection = QueueConnectionManager.createConnection();
			session = QueueConnectionManager.createSession(connection);
			producer = session.createProducer(QueueConnectionManager.getQueue(queueName));

			// Properties of a received JMS message are read-only. Clearing them makes them
			// writable again and also drops every original property before the reason is attached.
			message.clearProperties();
			if (reason != null) {
				message.setStringProperty("CFException", reason);
			}
			// Every call in this class passes FAILURE, so this flag is always false here.
			message.setBooleanProperty("PartialSuccess", failureType == FlowContext.State.PARTIAL_SUCCESS ? true : false);
			producer.send(message);
			// The move is logged before the commit, so a commit failure still leaves this log
			// entry, followed by the rollback and an error log.
			CFReason.MESSAGE_MOVED_TO_ERROR_QUEUE.log(new Object[]{message.getJMSMessageID(), Long.toString(message.getJMSTimestamp()), queueName}, logger, CLS, methodName);
			QueueConnectionManager.commitSession(session);
		} catch (Exception e) {
			try {
				// Rollback errors are dropped so that the original exception is the one logged.
				QueueConnectionManager.rollbackSession(session);
			} catch (JMSException e1) {
				// only logging this original exception.
			}
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, methodName);
		} finally {
			// Resources are closed in the reverse order of their creation, whether or not the send
			// succeeded.
			JmsUtils.close(producer);
			JmsUtils.close(session);
			JmsUtils.close(connection);
		}
	}
}
