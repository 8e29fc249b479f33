package com.ibm.fci.rest;

import com.ibm.fci.exceptions.ISSException;

/**
 * Indicates that the requested resource does not exist: HTTP 404.
 * The messages it carries (addMessage) are the body of the error answer.
 */
public class NotFoundException extends ISSException {

	private static final long serialVersionUID = 1L;

	public NotFoundException() {
		super();
	}

	public NotFoundException(Throwable cause) {
		super(cause);
	}

	public NotFoundException(RestMessage message) {
		super(message);
	}
}
