package com.ibm.fci.logger;

import java.util.logging.Level;

/**
 * Interface for writing messages based on the logging level.
 * 
 */
public interface  ISSLogger {

    // -------------------------------------------------------------------------
    // Copyright
    // -------------------------------------------------------------------------
	/**
	 * Copyright
	 */
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\n"
			+ "Acme Risk Analytics Suite PID 5900-A0H\n\n"
			+ "Acme Risk Analytics Suite, Private PID 5737-E41\n\n"
			+ "(C) Copyright Acme Ltd. 2017  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with\n" + "Acme Ltd.\n\n";
    
    /*
     * Level at which trace and exception statements are written.
     */
    Level TRACE_TYPE_EVENT = Level.INFO;

    /**
     * Write a standard trace statement.
	 * 
	 * @param object
	 *            The calling object.
	 * @param method
	 *            The name of the method being logged.
	 * @param message
	 *            String message
	 */
    void trace(Object object, String method, String message);

    /**
     * Write a Java MessageFormat style parameterized trace statement. 
	 * 
	 * @param object
	 *            The calling object.
	 * @param method
	 *            The name of the method being logged.
	 * @param message
	 *            String to format.
	 * @param params
	 *            Object parameters passed into the method.
	 */
    void trace(Object object, String method, String message, Object[] params);

    /**
     * Write the log entry for a method.
	 * 
	 * @param object
	 *            The calling object.
	 * @param method
	 *            The method being logged.
	 */
    void traceEntry(Object object, String method);

    /**
     * Write the log entry for a method with its parameters.
	 * 
	 * @param object
	 *            The calling object.
	 * @param method
	 *            The method being logged.
	 * @param params
	 *            Object parameters passed into the method.
	 */
    void traceEntry(Object object, String method, Object[] params);

    /**
     * Write the log exit for a method.
	 * 
	 * @param object
	 *            The calling object.
	 * @param method
	 *            The method being logged.
	 */
    void traceExit(Object object, String method);

    /**
     * Write the log exit for a method with its result.
	 * 
	 * @param object
	 *            The calling object.
	 * @param method
	 *            The method being logged.
	 * @param result
	 *            Object representing the result of the method that is exiting.
	 */
    void traceExit(Object object, String method, Object result);

    /**
     * Write the exception to the log.
	 * 
	 * @param object
	 *            The calling object.
	 * @param method
	 *            The method being logged.
	 * @param exception
	 *            Exception that occurred.
	 */
    void exception(Object object, String method, Object exception);

    /**
     * Write a custom exception string to the log.
	 * 
	 * @param object
	 *            The calling object.
	 * @param method
	 *            The method being logged.
	 * @param message
	 *            String message
	 */
    void exception(Object object, String method, String message);

    /**
     * Check whether tracing is enabled
	 * 
	 * @return {@code true} if tracing is enabled
	 */
    boolean isTraceEnabled();

}
