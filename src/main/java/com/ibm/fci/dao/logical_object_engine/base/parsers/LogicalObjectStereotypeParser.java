/*
 * Lets the data give a code by its stereotype instead of its id. For each column that is a foreign
 * key to a code table, every non-numeric text value in the collected rows is replaced by the id of
 * the code row with that STEREOTYPE. It works on the shared mapMetaColumnValues, so by the time it
 * runs, table parsers, such as the equals selector, have already run for the table. A stereotype
 * with no match stops parsing with an exception.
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
import java.util.Map;

/**
 * A column that refers to a code table may be given the stereotype of the code instead of its id;
 * such a value is replaced by the id of the code with that stereotype.
 */
public class LogicalObjectStereotypeParser implements ILogicalColumnParser {

	private final Connection conn;
	private final MetadataCache metadataCache;
	private final Map<MetadataElementPOJO, Map<Long, Object>> mapMetaColumnValues;

	public LogicalObjectStereotypeParser(Connection conn, MetadataCache metadataCache, Map<MetadataElementPOJO, Map<Long, Object>> mapMetaColumnValues) {
		this.conn = conn;
		this.metadataCache = metadataCache;
		this.mapMetaColumnValues = mapMetaColumnValues;
	}

	@Override
	public void parseColumn(LogicalObjectDefTable table, LogicalObjectDefColumn column) throws LogicalObjectParseException,
			MetadataCacheException {
		// The column element is found from the table name and physical field joined by a dot.
		MetadataElementPOJO columnElement = metadataCache.getByQI(table.getTableName() + "." + column.getPhysicalField());
		Map<Long, Object> values = mapMetaColumnValues.get(columnElement);
		// Columns with no values in this data, or that do not refer to a code table, are left
		// unchanged.
		if (values == null || !columnElement.isFKeytoCodeTable()) {
			return;
		}
		// The focal element is the key column of the code table; its parent element names that
		// table.
		MetadataElementPOJO codeKey = columnElement.getFocal_element();
		for (Long rowId : table.getRows(mapMetaColumnValues).keySet()) {
			Object value = values.get(rowId);
			// For example, "12" or " 12 " stays as given, "party" is replaced by the looked-up id,
			// and non-text values are kept.
			if (value instanceof String && !isNumber((String) value)) {
				values.put(rowId, lookup(codeKey, (String) value, column));
			}
		}
	}

	/**
	 * Surrounding spaces are ignored; text outside the long range counts as not a number and is
	 * looked up.
	 */
	private static boolean isNumber(String s) {
		try {
			Long.parseLong(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Returns the key of the first code row with that stereotype. An SQL failure and a missing row
	 * both raise STEREOTYPE_NOT_FOUND with the stereotype and logical field.
	 */
	private Long lookup(MetadataElementPOJO codeKey, String stereotype, LogicalObjectDefColumn column) throws LogicalObjectParseException {
		// Selects the code table's key column, named by the metadata, with the stereotype bound as
		// the only parameter.
		String query = "SELECT " + codeKey.getName() + " FROM " + codeKey.getParent_element().getQualified_identifier() + " WHERE STEREOTYPE = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(query);
			ps.setString(1, stereotype);
			rs = ps.executeQuery();
			if (rs.next()) {
				// A database null here would read as 0, following JDBC getLong.
				return rs.getLong(1);
			}
		} catch (SQLException e) {
			throw new LogicalObjectParseException(CFReason.LOGOBJ_STEREOTYPE_NOT_FOUND, new Object[] { stereotype, column.getLogicalField() }, e);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		throw new LogicalObjectParseException(CFReason.LOGOBJ_STEREOTYPE_NOT_FOUND, stereotype, column.getLogicalField());
	}
}
