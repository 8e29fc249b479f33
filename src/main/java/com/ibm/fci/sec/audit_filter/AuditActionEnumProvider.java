package com.ibm.fci.sec.audit_filter;

/** 
 * This is an interface that must be implemented by the product using the AuditFilter.
 * The user passes in an enum class, and enum name to reference the class.  Teams
 * must implement this interface so that they may map the string data in the web.xml
 * to the enum in their product.
 */
public interface AuditActionEnumProvider {

	/**
	 * Implementations need a public no-arg constructor, because AuditFilter creates them by
	 * reflection. Whatever this returns is audited, null included.
	 */
	public AuditActionEnumInterface getEnum(String enumName);
}
