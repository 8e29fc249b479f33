/*
 * Unchecked exception carrying a CFReason and optional arguments. The request receiver rethrows it
 * as an EJBException.
 */
package com.ibm.fci.analysisdirector;

import com.ibm.fci.CFReason;

import java.util.Locale;

public class RecommendShutdownException extends RuntimeException {
	private CFReason reason;
	private String[] args;

	private static final long serialVersionUID = 1L;

	public RecommendShutdownException(CFReason reason) {
		super();
		this.reason = reason;
	}
	
	public RecommendShutdownException(CFReason reason, String[] args) {
		super();
		this.reason = reason;
		this.args = args;
	}
	
	@Override
	public String getLocalizedMessage() {
		// The message is built on each call, in the default locale.
		return reason.getLocalizedMessage(Locale.getDefault(), args);
	}
}
