package com.ibm.fci.dao.common.pojo;

/**
 * A type-code lookup table: its schema-qualified name, its id column, an optional extra column, whether
 * its rows may be changed, and an optional delegator class that reads the table in place of
 * GenericTypeDAO.
 */
public interface BaseLookupType {

	String name();

	String getTable();

	String getIdString();

	String getAdditionalField();

	boolean isModifiable();

	boolean hasDelegator();

	String getDelegator();
}
