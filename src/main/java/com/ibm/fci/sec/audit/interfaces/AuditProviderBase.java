/*
 * Keeps the JDBC data source name for subclasses.
 */
package com.ibm.fci.sec.audit.interfaces;

public abstract class AuditProviderBase {
	
	protected String jdbcRef = null;
	public AuditProviderBase(String jdbcRef) {
		this.jdbcRef = jdbcRef;
	}
}
