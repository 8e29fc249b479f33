package com.ibm.fci.jdbc.utils;

/**
 * A parameter of a JDBC operation is missing or invalid.
 */
public class JdbcParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	public JdbcParameterException() {
		super();
	}

	public JdbcParameterException(String message) {
		super(message);
	}
}
