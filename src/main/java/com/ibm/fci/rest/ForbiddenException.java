package com.ibm.fci.rest;

import com.ibm.fci.exceptions.ISSException;

/**
 * Indicates that the caller may not use the requested resource: HTTP 403.
 * The messages it carries (addMessage) are the body of the error answer.
 */
public class ForbiddenException extends ISSException {

	private static final long serialVersionUID = 1L;

	public ForbiddenException(String message) {
		super(message);
	}

	public ForbiddenException(RestMessage message) {
		super(message);
	}
}
