package com.ibm.fci.logger;

/**
 * DashboardLogger writes filtered log messages for its component based on the logging level.
 * 
 * If you need to do any extended manipulation of log messages beyond what this class provides, you
 * can use the standard java.util.logging.Logger class to obtain a Logger. 
 * 
 */
public class DashboardLogger extends ISSBaseLogger {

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

    // -------------------------------------------------------------------------
    // Members
    // -------------------------------------------------------------------------
    private static volatile ISSLogger singleton = null;
    /**
     * The class name becomes the java.util.logging logger name, so level settings for that name
     * govern this logger.
     */
    private static final String COMPONENT = DashboardLogger.class.getName();

    // -------------------------------------------------------------------------
    // Constructors and Methods
    // -------------------------------------------------------------------------
    protected DashboardLogger() {
        super(COMPONENT);
    }

    /*
     * Double-checked locking.
     */
    public static ISSLogger singleton() {
        // This is the lock-free path after the first call. Because the field is volatile, a thread
        // that skips the lock sees a fully built instance.
        if (singleton == null) {
            synchronized (DashboardLogger.class) {
                // Rechecked under the lock so two racing first callers cannot each build an
                // instance.
                if (singleton == null) {
                    singleton = new DashboardLogger();
                }
            }
        }
        
        return singleton;
    }
}
