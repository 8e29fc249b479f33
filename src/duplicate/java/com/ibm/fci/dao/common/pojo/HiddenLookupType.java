/*
 * An enum of hidden lookup types that implements BaseLookupType. Each constant pairs a qualified
 * table name with its id column, a modifiable flag and an optional delegator class name. Its
 * single constant names a DAO class as delegator, and the interface methods simply hand those
 * values back.
 */
package com.ibm.fci.dao.common.pojo;

public enum HiddenLookupType implements BaseLookupType {

	GEN_GROUP("CFFACT.GEN_GROUP","GROUP_ID", false, "com.ibm.fci.dao.group.GroupDAO");
	
	
	private String table;
	private String idStr;
	private boolean modifiable;
	private String delegator;
	
	/**
	 * The shorter constructors leave delegator null, so constants built through them report false
	 * from hasDelegator.
	 */
	HiddenLookupType(String table, String idStr) {
		this(table, idStr, true);
	}
	HiddenLookupType(String table, String idStr, boolean modifiable) {
		this.table = table;
		this.idStr = idStr;
		this.modifiable = modifiable;
	}
	HiddenLookupType(String table, String idStr, boolean modifiable, String delegator) {
		this.table = table;
		this.idStr = idStr;
		this.modifiable = modifiable;
		this.delegator = delegator;
	}
	@Override
	public boolean hasDelegator() {
		return delegator != null;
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
	@Override
	public String toString() {
		// Returning the table name means string concatenation or logging of a constant shows its
		// qualified table.
		return table;
	}
	@Override
	public String getAdditionalField() {
		return null;
	}

}
