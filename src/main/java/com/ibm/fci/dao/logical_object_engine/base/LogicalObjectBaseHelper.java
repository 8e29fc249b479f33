package com.ibm.fci.dao.logical_object_engine.base;

import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rules shared by the writing of logical object instance data.
 */
public class LogicalObjectBaseHelper {

	/**
	 * True when the table has a primary key and the row gives a value for each of its columns.
	 */
	public static boolean hasAllPrimaryKeys(MetadataElementPOJO metaTable, Map<MetadataElementPOJO, Object> values) {
		List<MetadataElementPOJO> keys = metaTable.getPrimaryKeys();
		if (keys == null || keys.isEmpty()) {
			return false;
		}
		for (MetadataElementPOJO key : keys) {
			if (values.get(key) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Two rows of a table are the same row when they have the same value in every primary key
	 * column (compared as text, so 5 and "5" match). Rows without a full key never match.
	 */
	public static boolean rowMatches(MetadataElementPOJO metaTable, Map<MetadataElementPOJO, Object> newValues,
			Map<MetadataElementPOJO, Object> oldValues) {
		if (!hasAllPrimaryKeys(metaTable, newValues) || !hasAllPrimaryKeys(metaTable, oldValues)) {
			return false;
		}
		for (MetadataElementPOJO key : metaTable.getPrimaryKeys()) {
			if (!String.valueOf(newValues.get(key)).equals(String.valueOf(oldValues.get(key)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Puts every table after the table it is linked from, keeping the order of the definition
	 * otherwise, so that a row is written after the row its key is taken from.
	 */
	public static void orderTables(LinkedHashMap<LogicalObjectDefTable, MetadataElementPOJO> tables) {
		List<LogicalObjectDefTable> order = new ArrayList<LogicalObjectDefTable>(tables.keySet());
		Collections.sort(order, new Comparator<LogicalObjectDefTable>() {
			@Override
			public int compare(LogicalObjectDefTable a, LogicalObjectDefTable b) {
				return Integer.compare(depth(a), depth(b));
			}
		});
		LinkedHashMap<LogicalObjectDefTable, MetadataElementPOJO> copy = new LinkedHashMap<LogicalObjectDefTable, MetadataElementPOJO>(tables);
		tables.clear();
		for (LogicalObjectDefTable table : order) {
			tables.put(table, copy.get(table));
		}
	}

	private static int depth(LogicalObjectDefTable table) {
		int depth = 0;
		for (LogicalObjectDefTable t = table.getParentTable(); t != null; t = t.getParentTable()) {
			depth++;
		}
		return depth;
	}
}
