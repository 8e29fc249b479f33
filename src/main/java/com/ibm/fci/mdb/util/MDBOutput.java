/*
 * Reports the outcome of an analysis run. sendRunResults takes the run ID from the input
 * parameters and pairs it with the success flag in an AnalysisRunDetails built by
 * createRunDetails. It then passes that object to sendResponseDetails, which hands it to a new
 * AnalysisResponseHandler. A null response or a nonzero error count is logged as
 * SUB_ERROR_FAIL_SEND_EVENT. Neither public method throws from the send or returns a status, so
 * callers learn nothing about delivery failures.
 */
package com.ibm.fci.mdb.util;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.analysis.message.AnalysisRunDetails;
import com.ibm.fci.analysis.message.AnalysisRunParameters;
import com.ibm.fci.handlers.AnalysisResponseHandler;
import com.ibm.fci.handlers.HttpAnalysisResponse;

import java.util.Locale;
import java.util.logging.Level;

public class MDBOutput {

    /** Description of the Copyright */
    public final static String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
            + "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
            + "(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\n"
            + "disclosure restricted by GSA ADP Schedule Contract with\n"
            + "IBM Corp.\n\n";

    // Class
    private static final String CLS = MDBOutput.class.getName();

    private static CFMLogger _logger = CFMLogger.getLogger(MDBOutput.class.getPackage().getName());


    /**
     * Function that sends results of the run to FCI.
     * @param runParameters parameters received in input
     * @param runSuccess boolean indicates whether the run success
     */
    public static void sendRunResults(AnalysisRunParameters runParameters, boolean runSuccess) {

        final String METHOD_NAME = "sendRunResults";
        _logger.entering(CLS, METHOD_NAME, new Object[] {runParameters, Boolean.valueOf(runSuccess)});

        // runParameters must not be null. It is dereferenced outside any try block, so a null
        // (which readRunParameters can return) throws NullPointerException to the caller.
        long analysisRunId = runParameters.getAnalysisRunID();

        AnalysisRunDetails runDetails = createRunDetails(analysisRunId, runSuccess);

        if (runDetails != null) {
            sendResponseDetails(runDetails);
        }

        _logger.exiting(CLS, METHOD_NAME);
    }

    /**
     * Function that sends response details to FCI
     * @param runDetails the run details to send
     */
    public static void sendResponseDetails (AnalysisRunDetails runDetails) {
        final String METHOD_NAME = "sendResponseDetails";
        _logger.entering(CLS, METHOD_NAME, new Object[] {runDetails});

        try {
            AnalysisResponseHandler handler = new AnalysisResponseHandler();
            // A fresh handler is created for each send, so no handler state carries over between
            // calls.
            HttpAnalysisResponse response = handler.run(runDetails);

            if (response == null) {
                // A missing response is reported with the fixed reason text "null_response", since
                // there is no error code to pass.
                CFReason.SUB_ERROR_FAIL_SEND_EVENT.log(new Object[] { "null_response" }, //$NON-NLS-1$
                        _logger, CLS, METHOD_NAME);
            } else if ((response.getErrorCount() != null) && (response.getErrorCount().longValue() != 0)) {
                // A null error count counts as success. For example, a count of 0 logs nothing,
                // while a count of 2 logs the response's error code.
                CFReason.SUB_ERROR_FAIL_SEND_EVENT.log(new Object[] { response.getErrorCode() }, //$NON-NLS-1$
                        _logger, CLS, METHOD_NAME);
            }
        } catch (Exception e) {
            // Exceptions from building or running the handler are logged only at FINEST, so they
            // show only when fine tracing is on. Execution still reaches the exiting trace.
            _logger.logp(Level.FINEST, CLS, METHOD_NAME, //$NON-NLS-1$
                    CFReason.UNKNOWN_ERROR.getLocalizedMessage(Locale.getDefault(),
                            new Object[] { e.getLocalizedMessage() }),
                    e);
        }
        
        _logger.exiting(CLS, METHOD_NAME);
    }

    /**
     * Creates the run details holding the run ID and the success flag.
     */
    private static AnalysisRunDetails createRunDetails(long analysisRunId, boolean runSuccess) {

        // Only the run ID and the success flag are filled in here.
        AnalysisRunDetails analysisRunDetails = new AnalysisRunDetails();

        analysisRunDetails.setAnalysisRunID(analysisRunId);
        analysisRunDetails.setSuccess(runSuccess);

        return analysisRunDetails;
    }

}
