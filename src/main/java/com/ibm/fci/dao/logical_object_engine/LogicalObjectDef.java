package com.ibm.fci.dao.logical_object_engine;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of a logical object definition: the fields taken from its own table and the tables
 * joined to it (joined 1:1 into the object, as arrays, or as references to other logical objects).
 */
public class LogicalObjectDef {

	private List<LogicalObjectDefColumn> columns = new ArrayList<LogicalObjectDefColumn>();
	private List<LogicalObjectDefTable> joinedTables = new ArrayList<LogicalObjectDefTable>();

	public List<LogicalObjectDefColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<LogicalObjectDefColumn> columns) {
		this.columns = (columns == null) ? new ArrayList<LogicalObjectDefColumn>() : columns;
	}

	public List<LogicalObjectDefTable> getJoinedTables() {
		return joinedTables;
	}

	public void setJoinedTables(List<LogicalObjectDefTable> joinedTables) {
		this.joinedTables = (joinedTables == null) ? new ArrayList<LogicalObjectDefTable>() : joinedTables;
	}
}
