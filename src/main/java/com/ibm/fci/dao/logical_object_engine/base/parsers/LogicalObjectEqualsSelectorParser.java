/*
 * Fills the selector column of a table that has an equals selector with the value its clause
 * returns. The clause runs once per table, and that value goes to every row collected for the
 * table. It writes into the shared mapMetaColumnValues. Rows are found through table.getRows,
 * keyed by the identity of that same map, so it must be the instance the rows were added under.
 */
package com.ibm.fci.dao.logical_object_engine.base.parsers;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefColumn;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefTable;
import com.ibm.fci.dao.logical_object_engine.base.ILogicalColumnParser;
import com.ibm.fci.dao.logical_object_engine.base.exceptions.LogicalObjectParseException;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The rows of a table with an equals selector get the selector's value (the result of its clause)
 * in the selector column, so that a written row is found again by the selector.
 */
public class LogicalObjectEqualsSelectorParser implements ILogicalColumnParser {

	private final Connection conn;
	private final MetadataCache metadataCache;
	/**
	 * Column element to row id to value, shared with the other parsers and read when rows are
	 * written.
	 */
	private final Map<MetadataElementPOJO, Map<Long, Object>> mapMetaColumnValues;

	public LogicalObjectEqualsSelectorParser(Connection conn, MetadataCache metadataCache,
			Map<MetadataElementPOJO, Map<Long, Object>> mapMetaColumnValues) {
		this.conn = conn;
		this.metadataCache = metadataCache;
		this.mapMetaColumnValues = mapMetaColumnValues;
	}

	@Override
	public void parseTable(LogicalObjectDefTable table, LogicalObjectDefTable parentTable) throws LogicalObjectParseException,
			MetadataCacheException {
		// A null operator counts as equals, and the operator is trimmed, so " = " passes and "<>"
		// returns. A missing column or clause also returns.
		if (table.getSelectorColumnId() == null || table.getSelectorClause() == null
				|| (table.getSelectorOperator() != null && !"=".equals(table.getSelectorOperator().trim()))) {
			return;
		}
		// Returning here means a table without rows in this data never runs its clause and cannot
		// fail on it.
		if (table.getRows(mapMetaColumnValues).isEmpty()) {
			return;
		}
		// The selector column element is found by the table name and selector column joined by a
		// dot.
		MetadataElementPOJO selectorColumn = metadataCache.getByQI(table.getTableName() + "." + table.getSelectorColumnId());
		Object selectorValue = execSelector(table);
		Map<Long, Object> values = mapMetaColumnValues.get(selectorColumn);
		if (values == null) {
			values = new HashMap<Long, Object>();
			mapMetaColumnValues.put(selectorColumn, values);
		}
		// Any value the data gave for this column in these rows is overwritten by the selector
		// value.
		for (Long rowId : table.getRows(mapMetaColumnValues).keySet()) {
			values.put(rowId, selectorValue);
		}
	}

	/**
	 * Selector work is done per table, so there is nothing to do per column.
	 */
	@Override
	public void parseColumn(LogicalObjectDefTable table, LogicalObjectDefColumn column) {
	}

	/**
	 * Returns the first column of the first row; further rows are ignored and a database null
	 * comes back as null. An SQL failure is reported as invalid selector syntax, and an empty
	 * result as no selector value.
	 */
	private Object execSelector(LogicalObjectDefTable table) throws LogicalObjectParseException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(table.getSelectorClause());
			rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getObject(1);
			}
		} catch (SQLException e) {
			throw new LogicalObjectParseException(CFReason.LOGOBJ_DEF_FAIL_INVALID_SELECTOR_SYNTAX, new Object[] { table.getSelectorClause() }, e);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		// Reached only when the query returned no row.
		throw new LogicalObjectParseException(CFReason.LOGOBJ_DEF_NO_SELECTOR_VALUE, table.getSelectorClause());
	}
}
