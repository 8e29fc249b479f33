/*
 * Sends an analysis request over JMS and, for interactive requests with a positive wait time,
 * collects the replies that carry the request's JMS message ID as their correlation ID. run gets a
 * connection from the JNDI connection factory and posts the request through the inherited
 * sendInitialRequest, which returns that message ID. gatherResponses then listens on the
 * interactive response queue, filtered by that ID, until every expected result has arrived or the
 * deadline passes. Results that arrive before the acknowledgement are buffered by run id and
 * matched once the acknowledgement lists the valid run ids. run closes the connection, and
 * gatherResponses closes its own session and consumer.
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
    public static final String COPYRIGHT = "\n\n" +
                                            "Licensed Materials - Property of Examplesoft\n\n" +
                                            "Examplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
                                            "Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
                                            "(C) Copyright Examplesoft 2017, 2018  All Rights Reserved\n\n" +
                                            "US Government Users Restricted Rights - Use, duplication or\n" +
                                            "disclosure restricted by GSA ADP Schedule Contract with\n" +
                                            "Examplesoft.\n\n";

    /**
     * waitTime is in seconds (gatherResponses multiplies it by 1000), and only interactive
     * requests use it.
     */
    @Override
    public HttpAnalysisResponse run(AnalysisRequest request, long waitTime) throws Exception {
        final String methodName = "run";
        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(CLS, methodName, new Object[]{request, waitTime});
        }
        boolean interactive = ImportPattern.INTERACTIVE.equals(request.getImportPattern());
        // This must happen before sending, because sendInitialRequest marshals the request as it
        // stands; only the interactive pattern names a response endpoint, and any other pattern
        // has it cleared to null.
        request.setResponseEndpoint(interactive ? "FCI.INT.RESPONSE" : null);
        Connection connection = null;
        HttpAnalysisResponse response = null;
        try {
            InitialContext ic = new InitialContext();
            QueueConnectionFactory queueCF = (QueueConnectionFactory)ic.lookup("java:comp/env/jms/CounterFraudCF");
            connection = queueCF.createConnection();
            String correlationId = sendInitialRequest(connection, request);
            // A non-interactive request, or a wait of zero or less, returns at once with error
            // code 0 and no analysis results, and nothing listens for replies.
            if (interactive && waitTime > 0) {
                response = gatherResponses(connection, correlationId, waitTime);
            } else {
                response = new HttpAnalysisResponse();
                response.setErrorCode(0);
            }
        } finally {
            // Closing the connection in finally also ends any sessions still open on it, even when
            // sending or gathering throws.
            JmsUtils.close(connection);
        }
        _logger.exiting(CLS, methodName, response);
        return response;
    }

    /**
     * Returns error code 1 when no acknowledgement arrives before the deadline, because only an
     * acknowledgement overwrites that initial value.
     */
    private HttpAnalysisResponse gatherResponses(Connection connection, String correlationId, long waitTime) throws Exception {
        final String methodName = "gatherResponses";
        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(CLS, methodName, new Object[]{connection, correlationId, waitTime});
        }
        HttpAnalysisResponse response = new HttpAnalysisResponse();
        response.setErrorCode(1);
        Session session = null;
        MessageConsumer consumer = null;
        // Absolute deadline in milliseconds; for example, waitTime 30 puts it 30000 ms after now.
        long requestEndTime = System.currentTimeMillis() + (waitTime * 1000);
        try {
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            InitialContext ic = new InitialContext();
            Queue queue = (Queue)ic.lookup("/FCI.INT.RESPONSE");
            // The selector limits this consumer to replies for this one request, identified by the
            // message ID returned from sendInitialRequest.
            consumer = session.createConsumer(queue, "JMSCorrelationID = '" + correlationId + "'");
            // A JMS connection delivers nothing to receive until it is started, so without this
            // every receive would wait until the deadline.
            connection.start();
            boolean ackReceived = false;
            int countExpected = 0;
            int countReceived = 0;
            Set<Long> runIds = new TreeSet<Long>();
            // results that arrive before the acknowledgement are held until their run ids are known
            Map<Long, String> savedResponses = new HashMap<>();
            while (System.currentTimeMillis() < requestEndTime) {
                // Once the acknowledgement is in, the loop stops as soon as the counted results
                // reach the analytic count it gave; if that count is 0, it stops right after the
                // acknowledgement.
                if (ackReceived && countReceived >= countExpected) {
                    break;
                }
                long timeToWait = requestEndTime - System.currentTimeMillis();
                // This guard is needed because the remaining time is computed again after the loop
                // check, and receive(0) would block with no time limit.
                if (timeToWait <= 0) {
                    break;
                }
                Message message = consumer.receive(timeToWait);
                // A null message means receive timed out, so the loop condition then ends the
                // wait.
                if (message == null) {
                    continue;
                }
                String messageText = getMessageText(message);
                String messageType = message.getStringProperty("cf_type");
                if (_logger.isLoggable(Level.FINEST)) {
                    _logger.logp(Level.FINEST, CLS, methodName, "Received message with type {0}, correlation id = {1}", new Object[]{messageType, message.getJMSCorrelationID()});
                }
                // Messages whose cf_type is neither ack nor result are read and then ignored.
                if ("ack".equals(messageType)) {
                    ackReceived = true;
                    InteractiveAcknowledgement ack = CFXmlObject.unmarshal(messageText, InteractiveAcknowledgement.class);
                    response.setErrorCode(ack.getErrorCode());
                    response.setErrorCount(ack.getErrorCount());
                    response.setRecordCount(ack.getRecordCount());
                    // A non-zero error code from the acknowledgement ends the wait, and the result
                    // returns with whatever results were already counted.
                    if (response.getErrorCode().intValue() != 0) {
                        break;
                    }
                    countExpected = ack.getAnalyticCount();
                    runIds.addAll(ack.getAnalysisRunIDs());
                    // Example: a result for run 7 arrives first and is saved; the acknowledgement
                    // then lists runs 7 and 8 with analytic count 2, so run 7 is counted here (1
                    // of 2), and a later result for run 8 brings the count to 2 and ends the loop.
                    for (Iterator<Map.Entry<Long, String>> iter = savedResponses.entrySet().iterator(); iter.hasNext();) {
                        Map.Entry<Long, String> entry = iter.next();
                        if (runIds.contains(entry.getKey())) {
                            AnalysisResponse tmp = CFXmlObject.unmarshal(entry.getValue(), AnalysisResponse.class);
                            response.addAnalysisResponse(tmp);
                            countReceived++;
                        } else {
                            // Saved results whose run id is not in the acknowledgement are logged,
                            // then dropped by the clear below.
                            _logger.logp(Level.FINEST, CLS, methodName, "Received unexpected message containing runId = {0}", new Object[]{entry.getKey()});
                        }
                    }
                    savedResponses.clear();
                } else if ("result".equals(messageType)) {
                    Long runId = message.getLongProperty("cf_run_id");
                    if (_logger.isLoggable(Level.FINEST)) {
                        _logger.logp(Level.FINEST, CLS, methodName, "Received message for run id = {0}, correlation id = {1}", new Object[]{runId, message.getJMSCorrelationID()});
                    }
                    if (ackReceived) {
                        if (runIds.contains(runId)) {
                            AnalysisResponse tmp = CFXmlObject.unmarshal(messageText, AnalysisResponse.class);
                            response.addAnalysisResponse(tmp);
                            countReceived++;
                        } else {
                            _logger.logp(Level.FINEST, CLS, methodName, "Received unexpected message containing runId = {0}", new Object[]{runId});
                        }
                    } else {
                        // Before the acknowledgement, a second result with the same run id
                        // replaces the saved text for that id, so only the last one is kept.
                        savedResponses.put(runId, messageText);
                    }
                }
            }
            // Records the number of results actually received, which can be lower than the
            // acknowledged count if the deadline passed first.
            response.setAnalyticCount(countReceived);
        } finally {
            JmsUtils.close(consumer);
            JmsUtils.close(session);
        }
        _logger.exiting(CLS, methodName, response);
        return response;
    }

    /**
     * Decodes text messages directly and bytes messages as UTF-8, and returns null for any other
     * message type; the body length is cast to int to size the buffer.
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
