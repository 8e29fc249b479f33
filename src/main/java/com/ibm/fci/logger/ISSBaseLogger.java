/*
 * Routes trace and exception calls to a java.util.logging Logger named after the component passed
 * in by each subclass. Trace calls write only when FINE is loggable, but they log at the
 * interface's TRACE_TYPE_EVENT level. Every string message and string parameter first goes through
 * filter, which turns line breaks into underscores and HTML-escapes the text. The exception
 * methods are not gated by the trace level, and they also echo their text to System.err.
 */
package com.ibm.fci.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * ISSBaseLogger writes filtered messages through java.util.logging based on the logging level.
 * 
 */
public abstract class ISSBaseLogger implements ISSLogger {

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
     * Level that must be loggable for any trace output; the trace statements themselves are
     * written at TRACE_TYPE_EVENT.
     */
    private static final Level WAS_TRACE_TYPE_EVENT = Level.FINE;

    // -------------------------------------------------------------------------
    // Members
    // -------------------------------------------------------------------------
    public static final String COMPONENT = ISSBaseLogger.class.getName();
    /**
     * Set once in the constructor; Logger.getLogger returns the same shared logger for the same
     * name, so every instance of a subclass writes to one logger.
     */
    private Logger myTraceLogger;

    // -------------------------------------------------------------------------
    // Constructors and Methods
    // -------------------------------------------------------------------------
    protected ISSBaseLogger() {
        // Without a component name, the base class name becomes the logger name.
        this(COMPONENT);
    }

    protected ISSBaseLogger(String component) {
        myTraceLogger = Logger.getLogger(component);
    }

    /**
     * A Class gives its name and a String is used as given; any other object gives its runtime
     * class name. A null object throws NullPointerException here.
     */
    private String sourceClassName(Object object) {
        if (object instanceof Class) {
            return ((Class<?>) object).getName();
        } else if (object instanceof String) {
            return (String) object;
        } else {
            return object.getClass().getName();
        }
    }

    @Override
    public void trace(Object object, String method, String message) {
        // The gate checks FINE, but the record is written at TRACE_TYPE_EVENT. With the logger set
        // to INFO, nothing is written; with it set to FINE, the entry appears.
        if (myTraceLogger.isLoggable(WAS_TRACE_TYPE_EVENT)) {
			myTraceLogger.logp(TRACE_TYPE_EVENT, sourceClassName(object), method,
					filter(message));
        }
    }

    @Override
    public void trace(Object object, String method, String message, Object[] params) {
        if (myTraceLogger.isLoggable(WAS_TRACE_TYPE_EVENT)) {
			// Passing params through filter rewrites the caller's array in place.
			myTraceLogger.logp(TRACE_TYPE_EVENT, sourceClassName(object), method,
					filter(message), filter(params));
        }
    }
    
    @Override
    public void traceEntry(Object object, String method) {
        if (myTraceLogger.isLoggable(WAS_TRACE_TYPE_EVENT)) {
            // Logger.entering and exiting write their own records at FINER, so they appear only if
            // the logger also allows FINER, not just the FINE gate.
            myTraceLogger.entering(sourceClassName(object), method);
        }
    }

    @Override
    public void traceEntry(Object object, String method, Object[] params) {
        if (myTraceLogger.isLoggable(WAS_TRACE_TYPE_EVENT)) {
			myTraceLogger.entering(sourceClassName(object), method,
					filter(params));
        }
    }

    @Override
    public void traceExit(Object object, String method) {
        if (myTraceLogger.isLoggable(WAS_TRACE_TYPE_EVENT)) {
            myTraceLogger.exiting(sourceClassName(object), method);
        }
    }

    @Override
    public void traceExit(Object object, String method, Object result) {
        if (myTraceLogger.isLoggable(WAS_TRACE_TYPE_EVENT)) {
			myTraceLogger.exiting(sourceClassName(object), method,
					filter(result));
        }
    }

    @Override
    public void exception(Object object, String method, String message) {
        String methodName = "exception";
        String excMessage = null;
        // If any argument is null, a fixed message is logged under this class and the "exception"
        // method name instead.
        if (object != null && method != null && message != null) {
			excMessage = filter(message);
			myTraceLogger.logp(TRACE_TYPE_EVENT, sourceClassName(object),
					method, excMessage);
        } else {
            excMessage = "Unable to process the log message.  All parameters were null.";
            myTraceLogger.logp(TRACE_TYPE_EVENT, sourceClassName(this), "exception", excMessage);
        }
        
        // The message is echoed to standard error whether or not the logger level lets the record
        // through.
        System.err.println(excMessage);
    }

    @Override
    public void exception(Object object, String method, Object exception) {
        String methodName = "exception";
        if (object != null && method != null && exception != null) {
            // An Exception is logged with its full stack trace, captured through a StringWriter
            // and sent to the String overload, so the trace is filtered and its line breaks become
            // underscores. Other objects, including non-Exception throwables, are logged by
            // toString.
            if (exception instanceof Exception) {                
                Writer writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                ((Exception) exception).printStackTrace(printWriter);
                exception(object, method, writer.toString());
            } else {
                exception(object, method, exception.toString());
            }
        } else {
            String errorMsg = "Unable to process the log message.  All parameters were null.";
            myTraceLogger.logp(TRACE_TYPE_EVENT, sourceClassName(this), "exception", errorMsg);
            System.err.println(errorMsg);
        }
    }
    
    @Override
    public boolean isTraceEnabled() {
        // Reports the same FINE check that gates each trace method.
        return myTraceLogger.isLoggable(WAS_TRACE_TYPE_EVENT);
    }
    
    /**
	 * Replace line breaks and HTML-escape the message before it is logged.
	 * 
	 * @param m
	 *            - the log message to be filtered
	 * @return a cleaned up log message
	 */
    private String filter(String m) {        
        // A null message passes through unchanged. Example: "a\r\n<b>" becomes "a__&lt;b&gt;",
        // keeping each entry on one log line.
        if(m != null){
	        // Line breaks are replaced before escaping, so they reach the log as underscores, not
	        // as entities.
	        m = m.replace('\n', '_').replace('\r', '_');
	        
	        // encode/escape dangerous characters in user supplied data
	        // this will ensure that any dangerous entities are converted to simple literals
	        m = StringEscapeUtils.escapeHtml4(m);
        }
        
        return m;
    }

    private Object filter(Object param) {
        // Non-string values, such as numbers or results, pass through unfiltered.
        if(param != null && param instanceof String){
			param = filter((String) param);
        }
        
        return param;
    }
    
    private Object[] filter(Object[] params) {
        if (params != null) {
            // Only String elements are replaced in place; nulls and other types stay as they are.
            for(int i = 0; i < params.length; i++){
                if(params[i] instanceof String){
                    params[i] = filter((String) params[i]);
                }
            }
        }

		return params;
    }
}
