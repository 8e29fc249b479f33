/*
 * Lookup type built at runtime from a table name and id column, optionally carrying a delegator
 * and delegate type.
 */
package com.ibm.fci.dao.common.pojo;

public class EnumLookupType implements BaseLookupType {
	private String table;
	private String idStr;
	private boolean modifiable;
	private String delegator;
	private String delegateType;

	/**
	 * Defaults modifiable to true and leaves delegator and delegateType null.
	 */
	public EnumLookupType(String table, String idStr) {
		this(table, idStr, true);
	}
	
	public EnumLookupType(String table, String idStr, boolean modifiable) {
		this.table = table;
		this.idStr = idStr;
		this.modifiable = modifiable;
	}
	
	/**
	 * Only this constructor sets a delegator, so only instances built through it report
	 * hasDelegator as true.
	 */
	public EnumLookupType(String table, String idStr, boolean modifiable, String delegator, String delegateType) {
		this.table = table;
		this.idStr = idStr;
		this.modifiable = modifiable;
		this.delegator = delegator;
		this.delegateType = delegateType;
	}

	@Override
	public String getTable() {
		return table;
	}

	@Override
	public String getIdString() {
		return idStr;
	}
	
	@Override
	public boolean isModifiable() {
		return modifiable;
	}
	
	@Override
	public boolean hasDelegator() {
		if (delegator != null) {
			return true;
		}
		return false;
	}
	
	@Override
	public String getDelegator() {
		return delegator;
	}
	
	public String getDelegateType() {
		return delegateType;
	}
	
	/**
	 * Returns the table name, so two instances on the same table share a name.
	 */
	@Override
	public String name() {
		return table;
	}

	@Override
	public String getAdditionalField() {
		return null;
	}
}
