package com.ibm.fci.jdbc.utils;

/**
 * The keys the database generated for a new row could not be read.
 */
public class JdbcGeneratedKeysException extends Exception {

	private static final long serialVersionUID = 1L;

	public JdbcGeneratedKeysException(String message) {
		super(message);
	}
}
