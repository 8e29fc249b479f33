package com.ibm.fci.jdbc.utils;

/**
 * A row could not be inserted.
 */
public class JdbcInsertException extends Exception {

	private static final long serialVersionUID = 1L;

	public JdbcInsertException(String message) {
		super(message);
	}
}
