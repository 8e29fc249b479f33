package com.ibm.fci.rest;

import com.ibm.fci.exceptions.ISSException;

/**
 * Indicates that the server met an unexpected error: HTTP 500.
 * The messages it carries (addMessage) are the body of the error answer.
 */
public class InternalServerErrorException extends ISSException {

	private static final long serialVersionUID = 1L;

	public InternalServerErrorException() {
		super();
	}

	public InternalServerErrorException(String message) {
		super(message);
	}

	public InternalServerErrorException(Throwable cause) {
		super(cause);
	}

	public InternalServerErrorException(RestMessage message) {
		super(message);
	}
}
