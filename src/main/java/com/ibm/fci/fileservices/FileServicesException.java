package com.ibm.fci.fileservices;

import com.ibm.fci.CFReason;

import java.io.IOException;

/**
 * A failure of the document store. It carries either a message already localized by the store or
 * an I/O failure; a store may also give a reason with its arguments for the caller to report.
 */
public class FileServicesException extends Exception {

	private static final long serialVersionUID = 1L;

	private CFReason reason;
	private Object[] args;

	public FileServicesException(String message) {
		super(message);
	}

	public FileServicesException(IOException cause) {
		super(cause.getLocalizedMessage(), cause);
	}

	public FileServicesException(CFReason reason, Object... args) {
		super(reason.name());
		this.reason = reason;
		this.args = args;
	}

	public CFReason getReason() {
		return reason;
	}

	public Object[] getArgs() {
		return args;
	}
}
