package com.ibm.fci.folio.handler;

/**
 * Thrown by an action handler to reject an action; its message is reported to the caller.
 */
public class ActionHandlerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActionHandlerException(String message) {
		super(message);
	}

	public ActionHandlerException(String message, Throwable cause) {
		super(message, cause);
	}
}
