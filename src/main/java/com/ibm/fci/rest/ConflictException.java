package com.ibm.fci.rest;

import com.ibm.fci.exceptions.ISSException;

/**
 * Indicates that the request conflicts with the stored state of the resource: HTTP 409.
 * The messages it carries (addMessage) are the body of the error answer.
 */
public class ConflictException extends ISSException {

	private static final long serialVersionUID = 1L;

	public ConflictException(Throwable cause) {
		super(cause);
	}
}
