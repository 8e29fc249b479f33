package com.ibm.fci.dao.logical_object_engine;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table of a logical object definition. tableName is the qualified table, tableKeyId its column
 * that joins it to the table it is linked from, and focalKeyId the column of that table it joins
 * to. A table with an arrayName is read as an array of the object; a table with an
 * objectReference names another logical object, found by the value of the column tableKeyId of
 * the table it is linked from; any other table is joined 1:1 into the object. A selector
 * (selectorColumnId, selectorOperator, selectorClause) limits the table to the rows whose column
 * matches the result of the clause.
 * <p>
 * While instance data is written, the table also keeps the rows found for it in each map of
 * column values, and the table it is linked from.
 */
public class LogicalObjectDefTable {

	private String tableName;
	private String tableKeyId;
	private String focalKeyId;
	private String arrayName;
	private String objectReference;
	private String prominence;
	private String selectorClause;
	private String selectorColumnId;
	private String selectorOperator;
	private List<LogicalObjectDefColumn> columns = new ArrayList<LogicalObjectDefColumn>();
	private List<LogicalObjectDefTable> linkedTable = new ArrayList<LogicalObjectDefTable>();

	@JsonIgnore
	private LogicalObjectDefTable parentTable;
	@JsonIgnore
	private final Map<Map<?, ?>, LinkedHashMap<Long, Long>> rows = new IdentityHashMap<Map<?, ?>, LinkedHashMap<Long, Long>>();

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableKeyId() {
		return tableKeyId;
	}

	public void setTableKeyId(String tableKeyId) {
		this.tableKeyId = tableKeyId;
	}

	public String getFocalKeyId() {
		return focalKeyId;
	}

	public void setFocalKeyId(String focalKeyId) {
		this.focalKeyId = focalKeyId;
	}

	public String getArrayName() {
		return arrayName;
	}

	public void setArrayName(String arrayName) {
		this.arrayName = arrayName;
	}

	public String getObjectReference() {
		return objectReference;
	}

	public void setObjectReference(String objectReference) {
		this.objectReference = objectReference;
	}

	public String getProminence() {
		return prominence;
	}

	public void setProminence(String prominence) {
		this.prominence = prominence;
	}

	public String getSelectorClause() {
		return selectorClause;
	}

	public void setSelectorClause(String selectorClause) {
		this.selectorClause = selectorClause;
	}

	public String getSelectorColumnId() {
		return selectorColumnId;
	}

	public void setSelectorColumnId(String selectorColumnId) {
		this.selectorColumnId = selectorColumnId;
	}

	public String getSelectorOperator() {
		return selectorOperator;
	}

	public void setSelectorOperator(String selectorOperator) {
		this.selectorOperator = selectorOperator;
	}

	public List<LogicalObjectDefColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<LogicalObjectDefColumn> columns) {
		this.columns = (columns == null) ? new ArrayList<LogicalObjectDefColumn>() : columns;
	}

	public List<LogicalObjectDefTable> getLinkedTable() {
		return linkedTable;
	}

	public void setLinkedTable(List<LogicalObjectDefTable> linkedTable) {
		this.linkedTable = (linkedTable == null) ? new ArrayList<LogicalObjectDefTable>() : linkedTable;
	}

	@JsonIgnore
	public boolean isObjectReferenceTable() {
		return objectReference != null;
	}

	@JsonIgnore
	public LogicalObjectDefTable getParentTable() {
		return parentTable;
	}

	@JsonIgnore
	public void setParentTable(LogicalObjectDefTable parentTable) {
		this.parentTable = parentTable;
	}

	/**
	 * The rows of this table in the given map of column values: row id to the id of the row of
	 * the parent table it belongs to (null for the root table), in the order they were added.
	 */
	@JsonIgnore
	public LinkedHashMap<Long, Long> getRows(Map<?, ?> columnValues) {
		LinkedHashMap<Long, Long> result = rows.get(columnValues);
		if (result == null) {
			result = new LinkedHashMap<Long, Long>();
			rows.put(columnValues, result);
		}
		return result;
	}
}
