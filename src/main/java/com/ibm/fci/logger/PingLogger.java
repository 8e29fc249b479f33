package com.ibm.fci.logger;

/**
 * PingLogger writes filtered log messages for its component based on the logging level.
 * 
 * If you need to do any extended manipulation of log messages beyond what this class provides, you
 * can use the standard java.util.logging.Logger class to obtain a Logger. 
 * 
 */
public class PingLogger extends ISSBaseLogger {

    // -------------------------------------------------------------------------
    // Members
    // -------------------------------------------------------------------------
    private static volatile ISSLogger singleton = null;
    /**
     * The class name becomes the java.util.logging logger name, so level settings for that name
     * govern this logger.
     */
    private static final String COMPONENT = PingLogger.class.getName();

    // -------------------------------------------------------------------------
    // Constructors and Methods
    // -------------------------------------------------------------------------
    protected PingLogger() {
        super(COMPONENT);
    }

    /*
     * Double-checked locking.
     */
    public static ISSLogger singleton() {
        // This is the lock-free path after the first call. Because the field is volatile, a thread
        // that skips the lock sees a fully built instance.
        if (singleton == null) {
            synchronized (PingLogger.class) {
                // Rechecked under the lock so two racing first callers cannot each build an
                // instance.
                if (singleton == null) {
                    singleton = new PingLogger();
                }
            }
        }
        
        return singleton;
    }
}
