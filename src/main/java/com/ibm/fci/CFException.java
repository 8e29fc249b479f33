/*
 * Carries a CFReason code and its message inserts as a checked exception, rebuilding the message
 * text from that reason on every call to getMessage or getLocalizedMessage. Every constructor
 * funnels into the four-argument one, which attaches the cause first and then rejects a null
 * reason. The log methods write the localized text and the exception through a CFMLogger and
 * return this, so logging can be chained into a throw statement. The static guards notNull,
 * notEmpty and contains throw MISSING_ARG with the argument name or key as the only insert.
 */
package com.ibm.fci;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

public class CFException extends Exception {
	private static final String PKG = CFException.class.getPackage().getName();
	
	/**
	 * Shared by all instances and named after the package; the log overloads that take no logger
	 * write through it.
	 */
	private static final CFMLogger logger = CFMLogger.getLogger(PKG);
			
	private static final long serialVersionUID = 1L;
	
	// Reason code
	protected CFReason cfReason;
	protected Object[] args;

	
	public CFException(CFReason cfReason) {
		// An empty insert array rather than null, so the stored args is never null on this path.
		this(cfReason, new String[0]);
	}
	
	public CFException(CFReason cfReason, Throwable t) {
		this(cfReason, new String[0], t);
	}
	
	public CFException(CFReason cfReason, Object... args) {
		// A single Throwable argument selects the (CFReason, Throwable) overload instead, because
		// it is more specific than the varargs form.
		this(cfReason, args, null);		
	}
	
	public CFException(CFReason cfReason, Object[] args, Throwable t) {
		if (t != null) { 
			// The implicit super() leaves the cause unset, so initCause is allowed to run once
			// here.
			initCause(t); 
		}
		this.cfReason = cfReason;
		this.args = args;
		// The null message is formatted from MISSING_ARG with "cfReason" as its insert.
		if (this.cfReason == null) {
			final String fmtStr = CFReason.getMsgFmtStr(CFReason.MISSING_ARG, Locale.getDefault());
			final String msg = MessageFormat.format(fmtStr, "cfReason");
			throw new NullPointerException(msg);
		}
	}
	
	public final Object[] getArgs() {
		return args;
	}
	
	
	public CFReason getReasonCode() {
		return cfReason;
	}
	
	@Override
	public String getMessage(){
		return getLocalizedMessage();
	}
	
	@Override
	public String getLocalizedMessage(){
		// Both getMessage and getLocalizedMessage end here, so the text always follows the current
		// reason and inserts.
		return cfReason.getLocalizedMessage((Locale)null,      // locale 
				                             args);              // message inserts
	}
	
	public CFException log(CFMLogger logger, String className, String methodName) {
		// The level comes from the reason code through CFReason.getReasonLogLevel.
		final Level level = reasonTypeToLogLevel();
		logger.logp(level,
		            className,
		            methodName,
		            getLocalizedMessage(),
		            this);
		return this;
	}
	
	public CFException log(String className, String methodName) {
		log(logger, className, methodName);
		return this;
	}
	
	public CFException log(Level level, String className, String methodName) {
		return log(logger, level, className, methodName);
	}
	
	private Level reasonTypeToLogLevel() {
		return CFReason.getReasonLogLevel(cfReason);
	}
	
	public CFException log(CFMLogger logger, Level level, String className, String methodName) {
		logger.logp(level,
		            className,
		            methodName,
		            getLocalizedMessage(),
		            this);
		return this;
	}
	
	
	
	/**
	 * Throw a CFException if the "arg" parameter is null
	 * 
	 * @param arg
	 * @param argName
	 * @throws CFException
	 */
	public static void notNull(Object arg, String argName) throws CFException {
		if (null == arg) {
			// For example, notNull(null, "name") throws MISSING_ARG with "name" as its insert.
			throw new CFException(CFReason.MISSING_ARG, new String[] {argName});
		}		
	}
	
	/**
	 * Throw a CFException if the "arg" parameter is null
	 * or is empty string ("")
	 * 
	 * @param arg
	 * @param argName
	 * @throws CFException
	 */
	public static void notEmpty(String arg, String argName) throws CFException { 
		// Null is tested first so trim is never called on it; whitespace-only input such as "  "
		// counts as empty.
		if ((null == arg) || ("".equals(arg.trim()))) {
			throw new CFException(CFReason.MISSING_ARG, new String[] {argName});
		}
	}
	
	public static void contains(Properties props, String key) throws CFException {
		// Only the key's presence is checked, so a key mapped to "" still passes.
		if (!props.containsKey(key)) {
			throw new CFException(CFReason.MISSING_ARG, new String[] {key});
		}
	}
}
