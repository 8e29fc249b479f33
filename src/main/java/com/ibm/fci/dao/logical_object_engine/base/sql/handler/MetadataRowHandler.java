package com.ibm.fci.dao.logical_object_engine.base.sql.handler;

import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefTable;
import com.ibm.fci.dao.metadatacache.MetadataCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands out, table by table, the rows that the parsers found in one map of column values (the new
 * or the previous instance data), each with the values of the table's columns.
 */
public class MetadataRowHandler {

	public enum Type {
		NEW, PREVIOUS
	}

	private final Type type;
	private final Map<MetadataElementPOJO, Map<Long, Object>> mapMetaColumnValues;
	private final LinkedHashMap<LogicalObjectDefTable, MetadataElementPOJO> mapMetaTables;
	private final Map<LogicalObjectDefTable, Iterator<Long>> cursors = new HashMap<LogicalObjectDefTable, Iterator<Long>>();

	public MetadataRowHandler(Type type, Map<MetadataElementPOJO, Map<Long, Object>> mapMetaColumnValues,
			LinkedHashMap<LogicalObjectDefTable, MetadataElementPOJO> mapMetaTables, MetadataCache metadataCache) {
		this.type = type;
		this.mapMetaColumnValues = mapMetaColumnValues;
		this.mapMetaTables = mapMetaTables;
	}

	public Type getType() {
		return type;
	}

	public boolean hasRow(LogicalObjectDefTable table) {
		return cursor(table).hasNext();
	}

	/**
	 * Puts the values of the table's next row into values (only the columns the data gave) and
	 * answers the row's id.
	 */
	public Long getRowValues(LogicalObjectDefTable table, LinkedHashMap<MetadataElementPOJO, Object> values) {
		Long rowId = cursor(table).next();
		MetadataElementPOJO metaTable = mapMetaTables.get(table);
		if (metaTable != null) {
			for (MetadataElementPOJO column : metaTable.getChildren()) {
				Map<Long, Object> columnValues = mapMetaColumnValues.get(column);
				if (columnValues != null && columnValues.containsKey(rowId)) {
					values.put(column, columnValues.get(rowId));
				}
			}
		}
		return rowId;
	}

	private Iterator<Long> cursor(LogicalObjectDefTable table) {
		Iterator<Long> cursor = cursors.get(table);
		if (cursor == null) {
			cursor = table.getRows(mapMetaColumnValues).keySet().iterator();
			cursors.put(table, cursor);
		}
		return cursor;
	}
}
