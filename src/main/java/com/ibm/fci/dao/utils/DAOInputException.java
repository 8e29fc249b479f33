package com.ibm.fci.dao.utils;

import com.ibm.fci.CFReason;

import java.util.Locale;

/**
 * Helper exception class for DAO and more specially input validation exceptions.
 *
 */
public class DAOInputException extends Exception {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nExample Vendor Financial Crimes Insight with Watson PID 5900-A0H\n\nExample Vendor Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Example Vendor Inc. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Vendor Inc.\n\n";

    private CFReason reason = null;
    private Object[] args = null;
    
    
	private static final long serialVersionUID = 1L;
    
    
    /**
     * Constructor
     * @param reason Reason for this exception
     */
    public DAOInputException(CFReason reason)
    {
    	// Reason may be null; getLocalizedMessage then yields null.
    	this.reason = reason;
    }
    
    /**
     * Constructor
     * @param reason Reason for this exception
     * @param args arguments used on localized message
     */
    public DAOInputException(CFReason reason, Object... args)
    {
     this.reason = reason;
     // The caller's array is kept as is, not copied, so changing it later alters the message.
     this.args = args;
    }
    
    /**
     * Returns the reason for this exception
     * @return The reason for this exception
     */
    public CFReason getReason()
    {
        return this.reason;
    }
    
    /**
     * Returns the arguments in regards to the reason for this exception
     * @return The arguments in regards to the reason for this exception
     */    
    public Object[] getArgs()
    {
    	return this.args;
    }
    
    /**
     * Returns the localized exception message in the current locale
     * @return The localized exception message in the current locale
     */    
    public String getLocalizedMessage()
    {
        // Uses the JVM default locale. Nothing is passed to Exception, so getMessage() is null
        // while toString() shows this text.
        return this.reason == null ? null : this.reason.getLocalizedMessage(Locale.getDefault(), this.args); 
    }
}
