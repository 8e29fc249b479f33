package com.ibm.fci.jdbc.utils;

/**
 * A row could not be updated.
 */
public class JdbcUpdateException extends Exception {

	private static final long serialVersionUID = 1L;

	public JdbcUpdateException(String message) {
		super(message);
	}
}
