/*
 * An ISSException that can carry an HTTP-style status code, read with getStatus.
 */
package com.ibm.fci.http;

import com.ibm.fci.exceptions.ISSException;

public class HttpsUtilsException extends ISSException  {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
        + "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
        + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
        + "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
        + "US Government Users Restricted Rights - Use, duplication or\n"
        + "disclosure restricted by GSA ADP Schedule Contract with\n"
        + "IBM Corp.\n\n";

    private static final long serialVersionUID = 1L;
    
	/**
	 * Only the int constructor sets this, and every other constructor leaves it 0.
	 */
	public int status;
	public HttpsUtilsException()
	{
		super();
	}
	/**
	 * Calls the superclass no-argument constructor implicitly, so this exception has no message or
	 * cause.
	 */
	public HttpsUtilsException( int status ) 
	{
		this.status = status;
	}
	public HttpsUtilsException( String message )
	{
		super(message);
	}
	public HttpsUtilsException( Throwable cause )
	{
		super(cause);
	}
	public HttpsUtilsException( String message, Throwable cause )
	{
		super(message,cause);
	}
	/**
	 * Returns the same value as the public status field, which callers may also assign directly.
	 */
	public int getStatus ()
	{
		return status;
	}
	
}
