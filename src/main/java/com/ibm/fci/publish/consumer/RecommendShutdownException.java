package com.ibm.fci.publish.consumer;

import com.ibm.fci.CFReason;

import java.util.Locale;

/**
 * The class RecommendShutdownException is a runtime exception thrown from the application
 * to inform the run time environment that a shutdown is recommended.
 *
 * <br>
 *
 */
public class RecommendShutdownException extends RuntimeException {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
            + "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\n"
            + "IBM Corp.\n\n";
    private CFReason reason;
    private Object[] args;
    private static final long serialVersionUID = 1L;

    /**
     * Creates RecommendShutdownException class for CFReason
     *
     * @param reason
     *        the CFReason object
     */
    public RecommendShutdownException(CFReason reason) {
        // reason must not be null, because getLocalizedMessage dereferences it. args stays null
        // with this constructor.
        this.reason = reason;
    }

    /**
     * Creates RecommendShutdownException class for CFReason and its message arguments
     *
     * @param reason
     *        the CFReason object
     * @param args
     *        the message arguments
     */
    public RecommendShutdownException(CFReason reason, Object[] args) {
        this.reason = reason;
        this.args = args;
    }

    /**
     * Return the localized exception message that is the default error message from the
     * message bundle.
     *
     * @return The exception's error message for the current locale.
     */
    @Override
    public String getLocalizedMessage() {
        // No message is passed to RuntimeException, so getMessage() returns null. The text is
        // built only from reason and args.
        return reason.getLocalizedMessage(Locale.getDefault(), args);
    }
}
