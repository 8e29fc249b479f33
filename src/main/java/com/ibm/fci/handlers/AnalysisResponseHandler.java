/*
 * Forwards analysis run details to the analysis response queue through the inherited
 * sendInitialRequest and returns at once with error code 0, without waiting for a reply. The
 * connection comes from the same JNDI connection factory as in the request handler and is closed
 * in finally, whether or not the send fails.
 */
package com.ibm.fci.handlers;

import com.ibm.fci.analysis.message.AnalysisRunDetails;
import com.ibm.fci.common.util.JmsUtils;

import java.util.logging.Level;

import javax.jms.Connection;
import javax.jms.QueueConnectionFactory;
import javax.naming.InitialContext;

public class AnalysisResponseHandler  extends AnalysisHandler {
    public static final String COPYRIGHT = "\n\n" +
                                            "Licensed Materials - Property of Examplesoft\n\n" +
                                            "Examplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
                                            "Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
                                            "(C) Copyright Examplesoft 2017, 2018  All Rights Reserved\n\n" +
                                            "US Government Users Restricted Rights - Use, duplication or\n" +
                                            "disclosure restricted by GSA ADP Schedule Contract with\n" +
                                            "Examplesoft.\n\n";

    /**
     * Overrides only the AnalysisRunDetails form, so run with an AnalysisRequest still returns
     * null for this handler.
     */
    @Override
    public HttpAnalysisResponse run(AnalysisRunDetails runDetails) throws Exception {
        final String methodName = "run";
        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(CLS, methodName, new Object[]{runDetails});
        }
        Connection connection = null;
        HttpAnalysisResponse response = null;
        try {
            InitialContext ic = new InitialContext();
            QueueConnectionFactory queueCF = (QueueConnectionFactory)ic.lookup("java:comp/env/jms/CounterFraudCF");
            connection = queueCF.createConnection();
            // The returned message ID is discarded because no reply is awaited; a failed send
            // throws a CFException before a response is built, so no response is returned.
            sendInitialRequest(connection, runDetails);
            response = new HttpAnalysisResponse();
            response.setErrorCode(0);
        } finally {
            JmsUtils.close(connection);
        }
        _logger.exiting(CLS, methodName, response);
        return response;
    }
}
