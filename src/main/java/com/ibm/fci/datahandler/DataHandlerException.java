package com.ibm.fci.datahandler;

/**
 * Failure of a DataHandler to store an analytic's object.
 */
public class DataHandlerException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataHandlerException(String message) {
		super(message);
	}

	public DataHandlerException(String message, Throwable cause) {
		super(message, cause);
	}
}
