/*
 * Checked exception named in AmbariAdminManager's create and update throws clauses; update
 * rethrows it unchanged, and main catches it, prints the stack trace and exits with status 1.
 */
package com.ibm.fci.ambari;

class AmbariPasswordException extends Exception {

	public static final String COPYRIGHT = "\n\n"
			+ "Licensed Materials - Property of Example Corp\n\n"
			+ "Example Compliance Suite PID 5900-A0H\n\n"
			+ "Example Compliance Suite, Private PID 5737-E41\n\n"
			+ "(C) Copyright Example Corp. 2018, 2019  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "Example Corp." + "\n\n";
	
	public AmbariPasswordException() {
	}

	public AmbariPasswordException(String message) {
		super(message);
	}

	public AmbariPasswordException(Throwable cause) {
		super(cause);
	}

	public AmbariPasswordException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Passes both flags to Exception, which decides whether suppressed exceptions are recorded and
	 * whether the stack trace is filled in.
	 */
	public AmbariPasswordException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
