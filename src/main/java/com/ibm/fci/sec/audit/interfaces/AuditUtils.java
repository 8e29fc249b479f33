/*
 * Static helper that reads a positive whole number from an environment variable, returning the
 * caller's default and logging why when the variable is unset or invalid.
 */
package com.ibm.fci.sec.audit.interfaces;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditUtils {
	
	public static final String COPYRIGHT = 
            "\n\nLicensed Materials - Property of IBM\n\n" +
            "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
            "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
            "(C) Copyright IBM Corp. 2018  All Rights Reserved\n\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with\n" +
            "IBM Corp.\n\n";

	private static final String CLASSNAME = AuditUtils.class.getName();
    private static final Logger logger = Logger.getLogger(CLASSNAME);

	// Generic function to lookup an environment variable that's expected to use a positive integer value
	public static long getFromEnv(String key, long defaultValue) {
		final String method = "getFromEnv";
		long lRet = defaultValue;
		String str = System.getenv(key);
		if (str != null) {
			try {
				// Long.valueOf allows only an optional sign and digits, so " 30" or "3.5" falls to
				// the catch and gives the default, while "30" gives 30.
				lRet = Long.valueOf(str);
				// Sends zero and negative values down the same path as unparsable text, so "0" or
				// "-5" also gives the default with a WARNING.
				if (lRet < 1) throw new NumberFormatException("Must be integer > 0");
			} catch (NumberFormatException e) {
				lRet = defaultValue;
				logger.logp(Level.WARNING, CLASSNAME, method,
						"Environment variable " + key + " was configured with invalid value " + str
						+ ". Message is:" + e.getLocalizedMessage() + ". "
						+ " Will use default value of " + defaultValue);
			}
			
		} else {
			logger.logp(Level.INFO, CLASSNAME, method,
					"Environment variable " + key + " not set, using default value " + defaultValue);
		}
		// The default is returned as given; only environment values are checked against the
		// positive rule.
		return lRet;
	}

}
