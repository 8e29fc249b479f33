/*
 * Signals correlation failures as a checked ISSException. Its three constructors hand a message, a
 * cause or both straight to the base class. Any RestMessage entries it carries must therefore be
 * added after construction through the inherited addMessage or setMessages.
 */
package com.ibm.fci.exceptions;

/**
 *  Correlation exceptions
 */
public class CorrelationException extends ISSException {
    /**
     * A fixed serialization id keeps serialized instances readable as long as the class stays
     * compatible.
     */
    private static final long serialVersionUID = -3304006650757118120L;

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
            + "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
            + "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\n"
            + "disclosure restricted by GSA ADP Schedule Contract with\n"
            + "IBM Corp.\n\n";
    public CorrelationException(String message, Throwable cause) {
        super(message, cause);
    }

    public CorrelationException(String message) {
        super(message);
    }

    public CorrelationException(Throwable cause) {
        super(cause);
    }

}
