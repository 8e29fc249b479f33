/*
 * Checked ISSException subtype whose four constructors mirror the base class's plain message and
 * cause forms, leaving the RestMessage list empty until a caller fills it.
 */
package com.ibm.fci.exceptions;

public class ISO8601Exception extends ISSException {

    private static final long serialVersionUID = 1L;

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
            + "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
            + "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\n"
            + "disclosure restricted by GSA ADP Schedule Contract with\n"
            + "IBM Corp.\n\n";
    /**
     * With no message and no cause, the inherited toString falls back to the first RestMessage's
     * i18n text, or to the class name when the list is empty.
     */
    public ISO8601Exception(){
        super();
    }

    public ISO8601Exception(String message){
        super(message);
    }

    public ISO8601Exception(Throwable cause){
        super(cause);
    }

    public ISO8601Exception(String message, Throwable cause){
        super(message, cause);
    }
}
