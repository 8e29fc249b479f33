package com.ibm.fci.sec.audit_filter;

/**
 * Implemented by a product's enums so that they can be handed to the audit
 * system as audit actions.
 */
public interface AuditActionEnumInterface {

	//////////////////////////////////////////////////////
	/**
	 * Log level of this action, should be one of various AuditLevel values
	 * 
	 * @return
	 */
	public int getLevel();

	//////////////////////////////////////////////////////
	/**
	 * Caller level selection of keyword that may be used to index-by or serach-by
	 * this action
	 *
	 * @return
	 */
	public int getType();

	//////////////////////////////////////////////////////
	/**
	 * Caller level selection of keyword that may be used to search-by this action
	 *
	 * @return
	 */
	public int getSubType();

	//////////////////////////////////////////////////////
	/**
	 * Single line caller defined description of the action that occured.
	 * This is similar to a log message
	 * 
	 * @return
	 */
	public String getDesc();

	// Product id the action is recorded under
	public int getProductId();
	
	/**
	 * Per-action switch for including the request body in audit records. Every action shown in
	 * these files returns true.
	 */
	public boolean logRequestBody();

	/**
	 * The same switch, applied to the response body.
	 */
	public boolean logResponseBody();
}
