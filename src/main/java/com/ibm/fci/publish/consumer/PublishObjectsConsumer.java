package com.ibm.fci.publish.consumer;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.JmsUtils;
import com.ibm.fci.common.util.QueueConnectionManager;
import com.ibm.fci.publish.pojo.PublishInputObjects;
import com.ibm.fci.publish.pojo.PublishObjectInputData;
import com.ibm.fci.publish.rest.resources.PublishWorker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * The class PublishObjectsConsumer is a message consumer for the queue specified in CF_PUBLISH_QUEUE.
 * <br>In its onMessage method it reads the text from the message and converts it to a PublishInputObjects.
 * If that method returns a list of PublishObjectInputData, PublishWorker.run is called.
 * If this process succeeds, the incoming request is complete.
 * If it fails, the method sends a message to the queue specified in /FCI.PUBLISH.REQUEST.ERROR to have
 * a manual review taken place. <br>
 *
 */
@MessageDriven(
               activationConfig = {@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")},
               mappedName = "FCI.PUBLISH.REQUEST")
public class PublishObjectsConsumer implements MessageListener {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
            + "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\n"
            + "IBM Corp.\n\n";
    /**
     * The field CLS contains the name of the current class.
     */
    private static final String CLS = PublishObjectsConsumer.class.getName();

    /**
     * The field logger contains an instance of CFMLogger for logging debug messages within this class.
     */
    private static CFMLogger logger = CFMLogger.getLogger(PublishObjectsConsumer.class.getPackage().getName());

    /**
     * The field CF_PUBLISH_QUEUE contains the queue name that this class listens to.
     */
    public static final String CF_PUBLISH_QUEUE = "/FCI.PUBLISH.REQUEST";

    // Handles one publish request. A null or empty objects list consumes the message with no
    // further action. If every object fails, RecommendShutdownException leaves this method. If
    // only some fail, just those go to the error queue. Any other failure sends the incoming
    // message itself to the error queue.
    @Override
    public void onMessage(Message message) {
        final String methodName = "onMessage";
        logger.entering(CLS, methodName);
        try {
            PublishInputObjects pbinObjects = readMessage(message);
            Set<PublishObjectInputData> errors = new HashSet<PublishObjectInputData>();
            if (pbinObjects.getObjects() != null && pbinObjects.getObjects().size() > 0) {
                new PublishWorker().run(pbinObjects.getObjects(), errors);
                if (errors.size() > 0) {
                    // For example, 5 objects with 5 recorded errors throws. With 2 recorded
                    // errors, a new message holding those 2 is sent.
                    if (errors.size() >= pbinObjects.getObjects().size()) {
                        throw new RecommendShutdownException(CFReason.FAILED_TO_COMPLETE_PUBLICATION);
                    }
                    // The error queue gets a new text message listing only the failed objects, so
                    // objects that did publish are not sent again.
                    PublishInputObjects objList = new PublishInputObjects();
                    objList.setObjects(new ArrayList<PublishObjectInputData>(errors));
                    error(objList);
                }
            }
        } catch (RecommendShutdownException e) {
            // Rethrown so the generic handler below does not catch it and route the message to the
            // error queue instead.
            throw e;
        } catch (Exception e) {
            // Read, parse and publish failures end here, including a CFException from
            // PublishWorker. The original message goes to the error queue with the localized
            // reason.
            error(message, CFReason.UNKNOWN_ERROR.getLocalizedMessage(Locale.getDefault(), new Object[] { e.getLocalizedMessage() }));
        }

        logger.exiting(CLS, methodName);
    }

    // Reads the body as text and maps the JSON to PublishInputObjects. Only text and bytes
    // messages are accepted; any other type throws CFException.
    private PublishInputObjects readMessage(Message message) throws JMSException, CFException {
        final String methodName = "readMessage";
        String messageText = null;
        try {
            if (message instanceof TextMessage) {
                messageText = ((TextMessage) message).getText();
            } else if (message instanceof BytesMessage) {
                BytesMessage bytesMessage = (BytesMessage) message;
                long length = bytesMessage.getBodyLength();
                // The whole body is read into one array sized by getBodyLength, then decoded as
                // UTF-8.
                byte[] value = new byte[(int) length];
                bytesMessage.readBytes(value);
                try {
                    messageText = new String(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    CFReason.FAIL_READ_MSG_TEXT_ENCODING.log(new Object[] {}, e, logger, Level.WARNING, CLS, methodName);
                    throw new CFException(CFReason.FAIL_READ_MSG_TEXT_ENCODING, null, e);
                }
            } else {
                logger.logp(Level.WARNING, CLS, methodName, CFReason.FAIL_READ_MSG_TEXT_JMS_MSG_TYPE_PUBLISH.getLocalizedMessage(Locale.getDefault(), null));
                throw new CFException(CFReason.FAIL_READ_MSG_TEXT_JMS_MSG_TYPE_PUBLISH);
            }
            return new ObjectMapper().readValue(messageText, PublishInputObjects.class);
        } catch (ClassCastException e) {
            logger.logp(Level.WARNING, CLS, methodName, CFReason.PUBLISH_INCORRECT_MESSAGE_TYPE.getLocalizedMessage(Locale.getDefault(), new String[] {
                    CF_PUBLISH_QUEUE, messageText }));
            throw new CFException(CFReason.PUBLISH_INCORRECT_MESSAGE_TYPE, new String[] { CF_PUBLISH_QUEUE, messageText }, e);
        } catch (JsonParseException e) {
            CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, logger, CLS, methodName);
            throw new CFException(CFReason.JSON_ERROR, new String[] { messageText }, e);
        } catch (JsonMappingException e) {
            CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, logger, CLS, methodName);
            throw new CFException(CFReason.JSON_ERROR, new String[] { messageText }, e);
        } catch (IOException e) {
            CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, logger, CLS, methodName);
            throw new CFException(CFReason.JSON_ERROR, new String[] { messageText }, e);
        }
    }

    /**
     * The method error routes a message to the queue /FCI.PUBLISH.REQUEST.ERROR
     *
     * @param message
     *        the message to send
     * @param reason
     *        the error text set as the CFException property, if not null
     */
    private void error(Message message, String reason) {
        final String methodName = "error";
        Connection connection = null;
        Session session = null;
        MessageProducer producer = null;
        try {
            connection = QueueConnectionManager.createConnection();
            session = QueueConnectionManager.createSession(connection);
            producer = session.createProducer(QueueConnectionManager.getQueue("/FCI.PUBLISH.REQUEST.ERROR"));
            // The incoming properties are cleared first, so the forwarded copy carries at most the
            // CFException property.
            message.clearProperties();
            if (reason != null) {
                message.setStringProperty("CFException", reason);
            }
            producer.send(message);
            // The send only takes effect once the session is committed. On any failure the session
            // is rolled back and RecommendShutdownException is thrown.
            QueueConnectionManager.commitSession(session);
            CFReason.MESSAGE_MOVED_TO_ERROR_QUEUE.log(new Object[] { message.getJMSMessageID(), Long.toString(message.getJMSTimestamp()),
                    "/FCI.PUBLISH.REQUEST.ERROR" }, logger, CLS, methodName);
        } catch (Exception e) {
            try {
                QueueConnectionManager.rollbackSession(session);
            } catch (JMSException e1) {
                // a failed rollback is ignored; the original error is reported below
            }
            CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, logger, CLS, methodName);
            throw new RecommendShutdownException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
        } finally {
            // Closed in reverse order of creation, on both the success and the failure path.
            JmsUtils.close(producer);
            JmsUtils.close(session);
            JmsUtils.close(connection);
        }
    }

    /**
     * The method error sends the objects that failed to publish to the queue /FCI.PUBLISH.REQUEST.ERROR
     *
     * @param objList
     *        the objects that failed to publish
     */
    private void error(PublishInputObjects objList) {
        final String methodName = "error";
        Connection connection = null;
        Session session = null;
        MessageProducer producer = null;
        try {
            connection = QueueConnectionManager.createConnection();
            session = QueueConnectionManager.createSession(connection);
            producer = session.createProducer(QueueConnectionManager.getQueue("/FCI.PUBLISH.REQUEST.ERROR"));
            // The failed objects are written in the same PublishInputObjects JSON shape that
            // readMessage parses.
            TextMessage message = session.createTextMessage(new ObjectMapper().writeValueAsString(objList));
            // The reason is always FAILED_TO_COMPLETE_PUBLICATION, because only partial failures
            // reach this method.
            message.setStringProperty("CFException",
                    CFReason.FAILED_TO_COMPLETE_PUBLICATION.getLocalizedMessage(Locale.getDefault(), null));
            producer.send(message);
            QueueConnectionManager.commitSession(session);
        } catch (Exception e) {
            try {
                QueueConnectionManager.rollbackSession(session);
            } catch (JMSException e1) {
                // a failed rollback is ignored; the original error is reported below
            }
            CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, logger, CLS, methodName);
            throw new RecommendShutdownException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
        } finally {
            JmsUtils.close(producer);
            JmsUtils.close(session);
            JmsUtils.close(connection);
        }
    }

}
