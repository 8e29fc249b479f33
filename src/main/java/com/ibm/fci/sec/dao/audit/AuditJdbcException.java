/*
 * Checked exception that the audit DAO throws for database failures; it carries a reason string,
 * which AuditRecordDAO sets to the SQL error's localized message.
 */
package com.ibm.fci.sec.dao.audit;

public class AuditJdbcException extends Exception {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nExample Product PID 5900-A0H"+
			"\n\nExample Product, Private PID 5737-E41"+
			"\n\n(C) Copyright Example Corp. 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - "+
			"Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp."+
			"\n\n";
	private String reason = null;
	private Object args[] = null;
	private static final long serialVersionUID = 1L;


	/**
	 * Stores only the reason; args keeps its default of null.
	 */
	public AuditJdbcException(String r) {
		reason = r;
	}

	public String getReason() {
		return reason;
	}

	public Object[] getArgs() {
		return args;
	}

}
