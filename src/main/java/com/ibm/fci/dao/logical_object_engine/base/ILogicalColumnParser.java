package com.ibm.fci.dao.logical_object_engine.base;

import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefColumn;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefTable;
import com.ibm.fci.dao.logical_object_engine.base.exceptions.LogicalObjectParseException;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;

/**
 * A step of LogicalObjectParser: it is called for every table of a logical object definition
 * (parents before their linked tables) and, when registered as a column parser, for every column
 * of the table.
 */
public interface ILogicalColumnParser {

	/**
	 * Which instance data a parser reads: the data given by the caller or the data stored before.
	 */
	public enum Type {
		NEW, PREVIOUS
	}

	/**
	 * @param parentTable the table this table is linked from, null for the object's own table
	 */
	default void parseTable(LogicalObjectDefTable table, LogicalObjectDefTable parentTable)
			throws LogicalObjectParseException, MetadataCacheException {
	}

	default void parseColumn(LogicalObjectDefTable table, LogicalObjectDefColumn column)
			throws LogicalObjectParseException, MetadataCacheException {
	}
}
