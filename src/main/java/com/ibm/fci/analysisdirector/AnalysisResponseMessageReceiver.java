package com.ibm.fci.analysisdirector;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.analysis.message.AnalysisRunDetails;
import com.ibm.fci.analysisdirector.flows.AnalysisResponseFlow;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.common.util.JmsUtils;
import com.ibm.fci.common.util.QueueConnectionManager;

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
 * Message Driven Bean implementation class for Analysis Response
 */
@MessageDriven(
		activationConfig = { 
				@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue") 
		}, mappedName = "/FCI.ANALYSIS.RESPONSE")
@TransactionManagement(TransactionManagementType.BEAN)
public class AnalysisResponseMessageReceiver implements MessageListener {

	/** Copyright statement */
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n" + "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" + "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with\n" + "IBM Corp.\n\n";

	private static final String CLS = AnalysisResponseMessageReceiver.class.getName();
	private static final CFMLogger logger = CFMLogger.getLogger(AnalysisResponseMessageReceiver.class.getPackage().getName());

	/**
	 * Default constructor. 
	 */
	public AnalysisResponseMessageReceiver() {
		// no-arg constructor
	}

	/**
	 * onMessage override method.
	 */
	public void onMessage(Message message) {
		final String methodName = "onMessage";
		logger.entering(CLS, methodName);

		// (Infrastructure) read message context
		AnalysisRunDetails ar = null;
		// A failed read copies the message to the error queue and leaves ar null, so no flow runs
		// for it.
		try {
			ar = readMessage(message);
		} catch (CFException e) {
			error(message, e.getLocalizedMessage(), FlowContext.State.FAILURE);
		} catch (Exception e) {
			logger.logp(Level.WARNING, CLS, methodName, CFReason.UNKNOWN_ERROR.getLocalizedMessage(Locale.getDefault(), new Object[]{e.getLocalizedMessage()}), e);
			// The reason here is the exception's own message, which can be null. In that case no
			// CFException property is set on the error message.
			error(message, e.getLocalizedMessage(), FlowContext.State.FAILURE);
		}

		// (Infrastructure) process the message - if read was successful
		if (ar != null) {
			AnalysisResponseContext arc = new AnalysisResponseContext(ar);
			// Starts as SUCCESS. Only a FAILURE state sends the message to the error
			// queue.
			arc.setErrorState(FlowContext.State.SUCCESS);

			boolean shutdown = false;
			try{
				// run Analysis Response Work Flow
				new AnalysisResponseFlow().run(arc);
			} catch (RecommendShutdownException rse) {
				// Rethrown as EJBException so the container sees the failure. The flag keeps the
				// finally block from also copying the message to the error queue.
				shutdown = true;
				throw new EJBException(rse);
			} catch (CFException e) {
				// do nothing, error reason set on ctx and processed below
			} catch (Exception e) {
				// Unexpected exceptions are logged and set FAILURE, so the message goes to the
				// error queue.
				logger.logp(Level.WARNING, CLS, methodName, CFReason.UNKNOWN_ERROR.getLocalizedMessage(Locale.getDefault(), new Object[]{e.getLocalizedMessage()}), e);
				arc.setErrorState(FlowContext.State.FAILURE);
				arc.setErrorReason(CFReason.UNKNOWN_ERROR.getLocalizedMessage(Locale.getDefault(), new Object[]{e.getLocalizedMessage()}));
			} finally {
				if(!shutdown && (FlowContext.State.FAILURE.equals(arc.getErrorState()))){
					error(message, arc.getErrorReason(), arc.getErrorState());
				}
			}
		}

		logger.exiting(CLS, methodName);
	}

	/**
	 * Read and process the analysis response message.
	 * @param message
	 * @return
	 * @throws JMSException
	 * @throws CFException
	 */
	private AnalysisRunDetails readMessage(Message message) throws JMSException, CFException {
		final String methodName = "readMessage";
		String messageText = null;
		try {
			// Only text and bytes bodies are accepted; any other JMS message type is rejected with
			// a CFException.
			if (message instanceof TextMessage) {
				messageText = ((TextMessage) message).getText();
			} else if (message instanceof BytesMessage) {
				BytesMessage bytesMessage = (BytesMessage) message;
				long length = bytesMessage.getBodyLength();
				// The whole body is read into one array sized by its length cast to int, then
				// decoded as UTF-8.
				byte[] value = new byte[(int) length];
				bytesMessage.readBytes(value);
				try {
					messageText = new String(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					CFReason.FAIL_READ_MSG_TEXT_ENCODING.log(new Object[]{}, e, logger, Level.WARNING, CLS, methodName);
					throw new CFException(CFReason.FAIL_READ_MSG_TEXT_ENCODING, null, e);	
				}
			} else {
				// incorrect message type
				logger.logp(Level.WARNING, CLS, methodName, CFReason.FAIL_READ_MSG_TEXT_JMS_MSG_TYPE_AD.getLocalizedMessage(Locale.getDefault(), null));
				throw new CFException(CFReason.FAIL_READ_MSG_TEXT_JMS_MSG_TYPE_AD);
			}

			logger.logp(Level.FINEST, CLS, methodName, "Incoming Message: {0}", messageText);

			// If unmarshal yields another type, the implicit cast of its result throws
			// ClassCastException, reported below as an incorrect message type for this queue.
			return CFXmlObject.unmarshal(messageText, AnalysisRunDetails.class);
		} catch (ClassCastException e) {
			logger.logp(Level.WARNING, CLS, methodName,
					CFReason.AD_INCORRECT_MESSAGE_TYPE.getLocalizedMessage(Locale.getDefault(), new String[]{"/FCI.ANALYSIS.RESPONSE", messageText}));
			throw new CFException(CFReason.AD_INCORRECT_MESSAGE_TYPE, new String[]{"/FCI.ANALYSIS.RESPONSE", messageText}, e); 
		} catch (JAXBException e) {
			// log details about the message.
			logger.logp(Level.WARNING, CLS, methodName, CFReason.UNABLE_TO_PARSE_MESSAGE.getLocalizedMessage(Locale.getDefault(), new String[]{messageText}), e);
			throw new CFException(CFReason.UNABLE_TO_PARSE_MESSAGE, new String[]{messageText}, e); 
		}
	}

	/**
	 * Sends message to the queue depending on the result of the process.
	 * @param message
	 * @param reason
	 * @param failureType
	 */
	private void error(Message message, String reason, FlowContext.State failureType) {
		// Uses its own connection and session, commits on success, rolls back on any exception,
		// and only logs failures, never throws.
		final String methodName = "error";
		final String queueName = "/FCI.ANALYSIS.RESPONSE.ERROR"; // $NON-NLS-1$
		Connection connection = null;
		Session session = null;
		MessageProducer producer = null;

		try {
			connection = QueueConnectionManager.createConnection();
			session = QueueConnectionManager.createSession(connection);
			producer = session.createProducer(QueueConnectionManager.getQueue(queueName));

			// Properties of a received JMS message are read-only until cleared. Clearing also
			// drops the original properties, leaving only those set here.
			message.clearProperties();
			if (reason != null) {
				message.setStringProperty("CFException", reason);
			}
			message.setBooleanProperty("PartialSuccess", failureType == FlowContext.State.PARTIAL_SUCCESS ? true : false);
			producer.send(message);
			QueueConnectionManager.commitSession(session);
			// Logged after the commit, so this entry appears only when the commit succeeded.
			CFReason.MESSAGE_MOVED_TO_ERROR_QUEUE.log(new Object[]{message.getJMSMessageID(), Long.toString(message.getJMSTimestamp()), queueName}, logger, CLS, methodName);
		} catch (Exception e) {
			try {
				QueueConnectionManager.rollbackSession(session);
			} catch (JMSException e1) {
				// only logging this original exception.
			}
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, methodName);
		} finally {
			// Closed in reverse order of creation.
			JmsUtils.close(producer);
			JmsUtils.close(session);
			JmsUtils.close(connection);
		}
	}
}
