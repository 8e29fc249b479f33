package com.ibm.fci;

import com.ibm.security.annotation.ValidatorMethod;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * 
 * This is a delegate for java.util.logging.Logger.  It
 * filters out linefeed and carriage return characters and
 * escapes HTML in logged strings.  
 * This is to prevent JAVA_CWE-150:Improper neutralization of 
 * CRLF sequences in data used in a log file ('CWE-150') 
 * security scan errors, since security scanners consider
 * some Logger methods to be methods which manipulate data sent
 * to their logging framework.
 *
 */
public class CFMLogger {
    /**
     * The cache is keyed by name only, so the resource bundle from the first request for a name
     * wins. Access goes through the synchronized getLogger because HashMap is not thread-safe.
     */
    private static Map<String, CFMLogger> loggers = new HashMap<String, CFMLogger>();
    private Logger delegate = null;
    public static synchronized CFMLogger getLogger(String name, String resourceBundleName) {
        CFMLogger result = loggers.get(name);
        if (result == null) {
            result = new CFMLogger(Logger.getLogger(name, resourceBundleName));
            loggers.put(name, result);
        }
        return result;
    }

    /**
     * This default bundle is used for every logger obtained without one.
     */
    public static CFMLogger getLogger(String name) {
        return getLogger(name, "com.ibm.fci.resources.Messages");
    }

    private CFMLogger(Logger delegate) {
        this.delegate = delegate;
    }
    
    public boolean isLoggable(Level l) {
        return delegate.isLoggable(l);
    }

    /** 
     * Above are methods needed in the classes which use this logger
     * Below are delegating the call to the embedded logger */

    public void entering(String sourceClass, String sourceMethod) {
        // Source class and method names are passed through unfiltered.
        delegate.entering(sourceClass, sourceMethod);
    }

    public void entering(String sourceClass, String sourceMethod,
                         Object param) {  
        // The level is checked first so filtering is skipped when the record would be dropped.
        if (delegate.isLoggable(Level.FINER)) {
          delegate.entering(sourceClass, sourceMethod,
                            filter(param));
        }
    }

    public void entering(String sourceClass, String sourceMethod,
                         Object params[])  {
        if (delegate.isLoggable(Level.FINER)) {
          delegate.entering(sourceClass, sourceMethod,
                            filter(params));
        }
    }

    public void exiting(String sourceClass, String sourceMethod) {
        delegate.exiting(sourceClass, sourceMethod);
    }

    public void exiting(String sourceClass, String sourceMethod,
                        Object result)  {
        if (delegate.isLoggable(Level.FINER)) {
          delegate.exiting(sourceClass, sourceMethod,
                           filter(result));
        }
    }

    public void throwing(String sourceClass, String sourceMethod,
                         Throwable thrown) {
        // The Throwable is passed as is. Its message and stack trace are not filtered.
        delegate.throwing(sourceClass, sourceMethod, thrown);
    }

    public void severe(String msg) {
        // severe and warning filter on every call, with no level check first.
        delegate.severe(filter(msg));
    }

    public void warning(String msg) {
        delegate.warning(filter(msg));
    }

    public void info(String msg) {
        if (delegate.isLoggable(Level.INFO)) {
          delegate.info(filter(msg));
        }
    }

    public void config(String msg) {
        if (delegate.isLoggable(Level.CONFIG)) {
          delegate.config(filter(msg));
        }
    }

    public void fine(String msg) {
        if (delegate.isLoggable(Level.FINE)) {
          delegate.fine(filter(msg));
        }
    }

    public void finer(String msg) {
        if (delegate.isLoggable(Level.FINER)) {
          delegate.finer(filter(msg));
        }
    }
    public void finest(String msg) {
        if (delegate.isLoggable(Level.FINER)) {
          delegate.finest(filter(msg));
        }
    }


    public void log(Level logLevel, String msg) {
        if (delegate.isLoggable(logLevel)) {
          delegate.log(logLevel, filter(msg));
        }
    }

    public void log(Level logLevel, String msg, Object param1) {
        if (delegate.isLoggable(logLevel)) {
          delegate.log(logLevel, filter(msg), filter(param1));
        }
    }

    public void log(Level logLevel, String msg, Object[] params) {
        if (delegate.isLoggable(logLevel)) {
          delegate.log(logLevel, filter(msg), filter(params));
        }
    }

    public void log(Level logLevel, String msg, Throwable thrown) {
        if (delegate.isLoggable(logLevel)) {
          // Only msg is filtered. The thrown object keeps its own text.
          delegate.log(logLevel, filter(msg), thrown);
        }
    }

    public void logp(Level logLevel, String sourceClass,
                     String sourceMethod, String msg) {
        if (delegate.isLoggable(logLevel)) {
          delegate.logp(logLevel, sourceClass, sourceMethod, filter(msg));
        }
    }

    public void logp(Level logLevel, String sourceClass,
                     String sourceMethod, String msg, Object param1) {
        if (delegate.isLoggable(logLevel)) {
          delegate.logp(logLevel, sourceClass, sourceMethod,
                        filter(msg), filter(param1));
        }
    }

    public void logp(Level logLevel, String sourceClass,
                     String sourceMethod, String msg,
                     Object[] params) {
        if (delegate.isLoggable(logLevel)) {
          delegate.logp(logLevel, sourceClass, sourceMethod,
                        filter(msg), filter(params));
        }
    }

    public void logp(Level logLevel, String sourceClass,
                     String sourceMethod, String msg,
                     Throwable thrown) {
        if (delegate.isLoggable(logLevel)) {
          delegate.logp(logLevel, sourceClass, sourceMethod,
                        filter(msg), thrown);
        }
    }

    /**
     * This is the filter for string type inputs.  It will replace carriage
     * return and linefeed characters with underscore and escape HTML, in
     * order to neutralize the CWE-150 vulnerability.
     *
     * @param m A string message object which could contain unsanitized input.
     * @return A string message object with the unsanitized input neutralized.
     */
    @ValidatorMethod
    private String filter(String m) {
      // Example: "a\r\n<b>" becomes "a__&lt;b&gt;". Null passes through unchanged.
      if (m != null) {
        m = m.replace('\n', '_').replace('\r', '_');
        m = StringEscapeUtils.escapeHtml4(m);
      }
      return m;
    }
    
    /**
     * This is the filter for generic input objects.  If the input object
     * is a String object, the input will be filtered to neutralize the
     * CWE-150 vulnerability.
     *
     * @param param A generic object which could contain unsanitized input.
     *              This object must be of String type to be filtered.
     * @return a generic object with the unsanitized input neutralized if
     *         the input is of String type.
     */
    private Object filter(Object param) {
      // Non-String objects pass unchanged, so any line breaks in their toString output still reach
      // the log.
      if (param != null && param instanceof String) {
        param = filter((String)param);
      }
      return param;
    }
    
    /**
     * This is the filter for array type objects.  If the array contains
     * any String objects, they will be filtered to neutralize the CWE-150
     * vulnerabilities.
     *
     * @param params A generic type array object which could potentially
     *               contain unsanitized inputs.  Only inputs of String
     *               type will be filtered.
     * @return A generic type array object with the unsanitized inputs
     *         neutralized.
     */
    private Object[] filter(Object[] params) {
      if (params != null) {
        // The caller's array is rewritten in place: String elements are replaced by their filtered
        // form, and the caller sees the escaped values afterwards. Nested arrays and other types
        // are left as they are.
        for (int i = 0; i < params.length; ++i) {
          if (params[i] instanceof String) {
            params[i] = filter((String)params[i]);
          }
        }
        return params;
      }
      return params;
    }
  }
