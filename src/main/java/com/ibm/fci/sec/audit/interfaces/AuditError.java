package com.ibm.fci.sec.audit.interfaces;

/**
 * These are generic errors thrown by the audit system
 */
public enum AuditError {
	/**
	 * Generic categories: a bad argument, or a database failure.
	 */
	INVALID_PARAM,
	INVALID_DATABASE_ERROR
}
