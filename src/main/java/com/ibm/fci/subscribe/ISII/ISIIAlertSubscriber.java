/*
 * Consumes text alerts from a JMS queue and turns each one into an Event that is passed to the
 * inherited processNotification. call() first runs initialize, which reads the event stereotype
 * and an optional event name from the initialization string. It then opens the JNDI context,
 * connection, session and consumer. If that succeeds, startListening polls the queue until release
 * clears keepLooping, and terminate then closes whatever was opened. The resource fields are
 * shared by these steps, so initialize must finish before the loop reads the consumer.
 */
package com.ibm.fci.subscribe.ISII;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.JmsUtils;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.dao.event.pojo.Event;
import com.ibm.fci.subscribe.AbstractSubscriber;
import com.ibm.fci.subscribe.SubscriberParams;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ISIIAlertSubscriber extends AbstractSubscriber {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
    private static final String CLS = ISIIAlertSubscriber.class.getName();
    private static final String PKG = ISIIAlertSubscriber.class.getPackage().getName();
    private static final CFMLogger logger = CFMLogger.getLogger(PKG);
    /**
     * JNDI name looked up directly, not under java:comp/env like the connection factory.
     */
    private static final String QUEUE_NAME = "/FCI.ISII.ALERTS";

    private InitialContext jndiContext = null;
    private MessageConsumer consumer = null;
    private QueueSession session = null;
    private QueueConnection connection = null;

    /**
     * Default used when the initialization string has no EventName entry.
     */
    private String eventName = "ISII Alert";
    private String eventStereotype;
    private Map<String, String> initStrMap = null;
    /**
     * Checked at the top of each loop pass; volatile, so a release() call from another thread is
     * seen by the listening thread.
     */
    protected volatile boolean keepLooping = true;

    /**
     * default CTOR
     */
    public ISIIAlertSubscriber() {
    }

    /**
     * constructor
     */
    public ISIIAlertSubscriber(SubscriberParams paramWrapper) {
        super(paramWrapper);
    }

    /**
     * Splits on tuple_separator, then splits each tuple on tag_value_separator;
     * "EventStereotype:A,EventName:B" gives two entries. Both separators are regular expressions
     * for String.split. A tuple that does not yield exactly two parts, such as "a:b:c" or "",
     * rejects the whole string. A repeated tag keeps its last value.
     */
    private boolean makeInitStrMap(String init_str, String tag_value_separator, String tuple_separator) {
        Map<String, String> the_map = new HashMap<String, String>();
        String[] tagValueTuples = init_str.split(tuple_separator);
        for (int i = 0; tagValueTuples != null && i < tagValueTuples.length; i++) {
            String[] tagValues = tagValueTuples[i].split(tag_value_separator);
            if (tagValues.length != 2) {
                return false;
            }
            the_map.put(tagValues[0], tagValues[1]);
        }
        // Assigned only after every tuple passed, so a rejected string leaves the previous map in
        // place.
        initStrMap = the_map;
        return true;
    }

    /**
     * Initialize jndi variables
     * 
     * @return true if initialized ,otherwise false
     */
    private boolean initialize() {
        final String methodName = "initialize";

        logger.entering(CLS, methodName, new Object[] { getSubscriberId(), getInitializationString() });

        String keyEventStereoType = "EventStereotype";
        String keyEventName = "EventName";
        String initString = getInitializationString();

        if (initString == null) {
            CFReason.ISII_SUBSCRIBER_INIT_BAD.log(new Object[] { getInitializationString() }, logger, CLS,
                    "initialize");
            logger.exiting(CLS, methodName, getSubscriberId() + " Initialization string is not configured  " + initString);
            return false;
        }

        // An empty string also fails here, because it splits into one tuple with a single part.
        if (!makeInitStrMap(initString, ":", ",")) {
            CFReason.ISII_SUBSCRIBER_INIT_BAD.log(new Object[] { getInitializationString() }, logger, CLS, "initialize");
            logger.exiting(CLS, methodName,
                    getSubscriberId() + " Initialization string is not properly formed:  " + initString);
            return false;
        }

        // extract event stereotype
        eventStereotype = initStrMap.get(keyEventStereoType);
        // The stereotype is required; without it no JMS resources are opened.
        if (eventStereotype == null) {
            CFReason.ISII_SUBSCRIBER_INIT_BAD.log(new Object[] { getInitializationString() }, logger, CLS, "initialize");
            logger.exiting(CLS, methodName,
                    getSubscriberId() + " " + keyEventStereoType + " is not configured  " + initString);
            return false;
        }
        logger.finest(getSubscriberId() + " Using event stereotype=\"" + eventStereotype + "\"");

        // extract event name, otherwise log and keep the default
        String tmpName = initStrMap.get(keyEventName);
        // The event name is optional; eventName keeps its current value when the entry is absent.
        if (tmpName == null) {
            logger.finest(getSubscriberId() + " " + keyEventName + " is not configured, using default " + initString);
        } else {
            eventName = tmpName;
        }

        try {
            jndiContext = new InitialContext();

            QueueConnectionFactory factory = (QueueConnectionFactory) jndiContext
                    .lookup("java:comp/env/jms/CounterFraudCF");
            connection = null;
            connection = factory.createQueueConnection();
            session = connection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);

            Queue queue = (Queue) jndiContext.lookup(QUEUE_NAME);
            // Messages are not delivered to receive() until the connection is started.
            connection.start();

            // start receiving
            consumer = session.createConsumer(queue);
        } catch (NamingException e) {
            // Resources created before the failure stay in their fields, and terminate closes them
            // after call() skips the loop.
            CFReason.ISII_SUBSCRIBER_STARTUP_FAILED.log(null, e, logger, CLS, "initialize");
            logger.exiting(CLS, methodName, false);
            return false;
        } catch (JMSException e) {
            CFReason.ISII_SUBSCRIBER_STARTUP_FAILED.log(null, e, logger, CLS, "initialize");
            logger.exiting(CLS, methodName, false);
            return false;
        }
        logger.exiting(CLS, methodName, true);
        return true;
    }

    private void startListening() {
        final String methodName = "startListening";
        logger.entering(CLS, methodName);

        // Each pass blocks for up to ten seconds in receiveFromQueue, so the loop stops within one
        // timeout after release().
        while (keepLooping) {
            try {
            	String alertMsg = receiveFromQueue(consumer);
                if (alertMsg != null) {
                    // A null result (a timeout or a non-text message) skips event creation for
                    // this pass.
                    Event event = createEventAndSetEventStereotype(eventName, alertMsg, eventStereotype);
                    processNotification(event);
                }
            } catch (Exception e) {
                CFReason.ISII_SUBSCRIBER_MSG_READ_FAILURE.log(null, e, logger, CLS, "startListening");
            }
        }

        logger.exiting(CLS, methodName);
    }

    /**
     * Builds an event with the base64-encoded payload and the current timestamp.
     * 
     * @param eventName name of the event
     * @param payload message text
     * @param stereotype event type
     * @return the new event
     */
    private Event createEventAndSetEventStereotype(String eventName, String payload, String stereotype) {
        final String methodName = "createEventAndSetEventStereotype";
        logger.entering(CLS, methodName, new Object[] { eventName, payload });

        Event event = new Event();
        // The stored payload is the base64 form of the message text, not the raw text.
        event.setPayload(StringUtils.b64Encode(payload));
        // The timestamp is the time of processing, not a time taken from the JMS message.
        event.setTimestamp(StringUtils.convertToISOFormat(System.currentTimeMillis()));
        event.setName(eventName);
        event.setType(stereotype);

        logger.exiting(CLS, methodName);
        return event;
    }

    /**
     * Stops the listening loop.
     */
    public void release() {
        final String methodName = "release";
        logger.entering(CLS, methodName);

        // Only signals the loop; the JMS resources are closed by terminate at the end of call().
        keepLooping = false;

        logger.exiting(CLS, methodName);
    }


    /**
     * Closes in reverse order of creation: consumer, then session, then connection. Fields still
     * null after an early initialize failure are passed to JmsUtils.close as they are.
     */
    private void terminate() {
        JmsUtils.close(consumer);
        JmsUtils.close(session);
        JmsUtils.close(connection);
        if (jndiContext != null) {
            try {
                // A failure to close the context is logged at finest level and not rethrown.
                jndiContext.close();
            } catch (NamingException e) {
                logger.finest(getSubscriberId() + " Failed to close naming context: " + e);
            }
        }
    }

    /**
     * Initializes the subscriber, listens for alerts until released, then closes the JMS resources.
     * 
     * @return always true
     */
    @Override
    public Boolean call() {
        final String methodName = "run";
        logger.entering(CLS, methodName);

        logger.fine(getSubscriberId() + " " + getParamWrapper().getSubscribePOJO().getSubscribe_target() + ", CLS=" + CLS);
        // The loop runs only when setup fully succeeded.
        if (initialize()) {
            startListening();
        }

        // Runs whether or not initialize succeeded, so partly opened resources are still released.
        terminate();

        logger.exiting(CLS, methodName);
        // The result does not report whether initialization failed; failures appear only in the
        // log.
        return true;
    }

    /**
     * reads one text message from the queue
     * 
     * @param consumer
     * @return the message text, or null if none arrived or it is not a text message
     * @throws Exception
     *             failed to receive message
     */
    private String receiveFromQueue(MessageConsumer consumer) throws Exception {
        final String methodName = "receiveFromQueue";
        logger.entering(CLS, methodName);

        // read msg from queue - wait up to 10 seconds
        Message msg = consumer.receive(10000L);
    	String returnMessage = null;
        // Non-text messages yield null. Under AUTO_ACKNOWLEDGE they were already consumed by
        // receive, so they are dropped rather than redelivered.
        if (msg != null && msg instanceof TextMessage) {
            returnMessage = ((TextMessage) msg).getText();
        }
        logger.exiting(CLS, methodName, returnMessage);
        return returnMessage;
    }
}
