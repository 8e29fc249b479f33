package com.ibm.fci.dao.bulk_load;

import com.ibm.fci.CFReason;

import java.util.Locale;

/**
 * BulkDAOExceptions are thrown by various DAOs whose purpose to deal with input data files / a.k.a. 'bulk loads".
 */
public class BulkDAOException extends Exception {
	public static final String	COPYRIGHT		= "\n\nLicensed Materials - Property of Example Vendor\n\n"
			+ "Example Product PID 0000-000\n\n" //$NON-NLS-1$
			+ "Example Product, Private PID 0000-001\n\n"
			+ "(C) Copyright Example Vendor 2017, 2018  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "Example Vendor.\n\n";

	private CFReason reason = null;
	private Object[] args = null;
	/**
	 * -1 means no row was recorded. Only the (int, String) constructor sets it.
	 */
	public int zeroBasedRowInError = -1;
	/**
	 * Stays empty unless the (int, String) constructor is used. That constructor also passes the
	 * message to Throwable.
	 */
	public String detailMessage = "";
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor
	 */
	public BulkDAOException() {
		super();
	}

	/**
	 * @param message is a message to carry in this Exception
	 */
	public BulkDAOException(String message) {
		super(message);
	}
	public BulkDAOException(int  zeroBasedRowInError,String message) {
		super(message);
		this.zeroBasedRowInError = zeroBasedRowInError;
		this.detailMessage = message;
	}

	/**
	 * @param cause is the Throwable element to carry in this Exception
	 */
	public BulkDAOException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message is a message to carry in this Exception
	 * @param cause is the Throwable element to carry in this Exception
	 */
	public BulkDAOException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message is a message to carry in this Exception
	 * @param cause is the Throwable element to carry in this Exception
	 * @param enableSuppression
	 * @param writableStackTrace
	 */
	public BulkDAOException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	/**
	 * @param reason is the CFReason to report
	 */
	public BulkDAOException (CFReason reason) {
		super();
		// No message and no args are set. The text comes only from the reason.
		this.reason = reason;
	}

	/**
	 * @param reason is the CFReason whose message is localized
	 * @param args are indications of offending table, or row within table where the error was encountered.
	 *  May also be one or more Java type; long; int; bool; etc.
	 */
	public BulkDAOException (CFReason reason, Object[] args) {
		super();
		this.reason = reason;
		this.args = args;
	}
	/**
	 * @return the reason
	 */
	public CFReason getReason() {
		return reason;
	}

	/**
	 * @return the args
	 */
	public Object[] getArgs() {
		return args;
	}

	@Override
	public String getLocalizedMessage() {
		// Falls back to the message given (or null) when there is no reason. toString uses this method.
		return (this.reason == null) ? super.getLocalizedMessage() : this.reason.getLocalizedMessage(Locale.getDefault(), this.args);
	}

}
