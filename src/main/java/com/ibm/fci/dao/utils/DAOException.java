package com.ibm.fci.dao.utils;

import com.ibm.fci.CFReason;

import java.util.Locale;

/**
 * Used to represent any exceptions that occur when performing
 * database operations via the DAO class library.
 *
 */
public class DAOException extends Exception {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nExample Vendor Financial Crimes Insight with Watson PID 5900-A0H\n\nExample Vendor Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Example Vendor Inc. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Vendor Inc.\n\n";

    /**
     * Reason may be null; getLocalizedMessage then returns null instead of failing.
     */
    private CFReason reason = null;
    private Object[] args = null;
    
    private static final long serialVersionUID = 1L;
    
    
    /**
     * Constructor
     * @param reason Reason for this exception
     */
    public DAOException(CFReason reason)
    {
    	this.reason = reason;
    }
    
    /**
     * Constructor
     * @param reason Reason for this exception
     * @param args arguments used on localized message
     */
    public DAOException(CFReason reason, Object... args)
    {
     this.reason = reason;
     // The array reference is kept, not copied, so later changes to the caller's array change the
     // message.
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
        // Formatted in the JVM default locale at call time. No message is passed to Exception, so
        // getMessage() returns null; toString() uses this method.
        return this.reason == null ? null : this.reason.getLocalizedMessage(Locale.getDefault(), this.args); 
    }
}
