package com.ibm.fci.rest;

import com.ibm.fci.exceptions.ISSException;

/**
 * Indicates that the request (path, query parameters or payload) is invalid: HTTP 400.
 * The messages it carries (addMessage) are the body of the error answer.
 */
public class BadRequestException extends ISSException {

	private static final long serialVersionUID = 1L;

	public BadRequestException() {
		super();
	}

	public BadRequestException(Throwable cause) {
		super(cause);
	}
}
