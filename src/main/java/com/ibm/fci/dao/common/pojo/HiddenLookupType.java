/*
 * Lookup types that are not exposed with the regular ones; the single constant maps
 * CFFACT.GEN_GROUP on GROUP_ID to a delegator class name.
 */
package com.ibm.fci.dao.common.pojo;

public enum HiddenLookupType implements BaseLookupType {
	/**
	 * Built through the four-argument constructor, so it is not modifiable and hasDelegator
	 * returns true.
	 */
	GEN_GROUP("CFFACT.GEN_GROUP", "GROUP_ID", false, "com.ibm.fci.dao.group.GroupDAO");
	
	private String table;
	private String idStr;
	private boolean modifiable;
	private String delegator;
	
	private HiddenLookupType(String table, String idStr) {
		this(table, idStr, true);
	}
	
	private HiddenLookupType(String table, String idStr, boolean modifiable) {
		this.table = table;
		this.idStr = idStr;
		this.modifiable = modifiable;
	}
	
	private HiddenLookupType(String table, String idStr, boolean modifiable, String delegator) {
		this.table = table;
		this.idStr = idStr;
		this.modifiable = modifiable;
		this.delegator = delegator;
	}
	
	/**
	 * True only when a delegator class name was passed to the constructor.
	 */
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
		return false;
	}
	
	/**
	 * String conversion yields the table name, e.g. "CFFACT.GEN_GROUP", not the constant name.
	 */
	@Override
	public String toString() {
		return table;
	}

	@Override
	public String getAdditionalField() {
		return null;
	}
}
