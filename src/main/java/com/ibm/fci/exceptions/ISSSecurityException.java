/*
 * Checked ISSException subtype marked deprecated, so compilers warn wherever it is used. Its four
 * constructors forward a message and cause to the base class, and it offers none of the
 * RestMessage-taking forms. Any messages must be attached afterwards.
 */
package com.ibm.fci.exceptions;

/**
 * Deprecation adds only compiler warnings; throwing and catching this class still work as for any
 * other ISSException subclass.
 */
@Deprecated
public class ISSSecurityException extends ISSException {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
			+ "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
		    + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" 
		    + "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" 
		    + "US Government Users Restricted Rights - Use, duplication or\n" 
		    + "disclosure restricted by GSA ADP Schedule Contract with\n" 
		    + "IBM Corp.\n\n";

	private static final long serialVersionUID = 5653849284255339289L;
	
	
	public ISSSecurityException(){
        super();
    }

    public ISSSecurityException(String message){
        super(message);
    }

    public ISSSecurityException(Throwable cause){
        super(cause);
    }

    public ISSSecurityException(String message, Throwable cause){
        super(message, cause);
    }
}
