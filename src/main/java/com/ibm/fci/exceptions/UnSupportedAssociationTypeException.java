/*
 * Checked ISSException raised for an unsupported association type. Its three constructors forward
 * a message, a cause or both, and there is no no-argument form. An instance therefore lacks a
 * detail message only when it is built from a null cause or a null message.
 */
package com.ibm.fci.exceptions;

/**
 *  Unsupported association type exceptions
 */
public class UnSupportedAssociationTypeException extends ISSException {
	private static final long serialVersionUID = -3304006650757118120L;

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
			+ "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
		    + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" 
		    + "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" 
		    + "US Government Users Restricted Rights - Use, duplication or\n" 
		    + "disclosure restricted by GSA ADP Schedule Contract with\n" 
		    + "IBM Corp.\n\n";
	public UnSupportedAssociationTypeException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnSupportedAssociationTypeException(String message) {
		super(message);
	}

	/**
	 * With a non-null cause the detail message becomes the cause's toString, which the inherited
	 * toString then reports in its standard form.
	 */
	public UnSupportedAssociationTypeException(Throwable cause) {
		super(cause);
	}



}
