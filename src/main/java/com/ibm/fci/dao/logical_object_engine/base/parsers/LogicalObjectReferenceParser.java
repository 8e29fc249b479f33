/*
 * Writes a reference to another logical object as a key on the parent table. It reads the
 * referenced object from the top level of instanceData under the reference's name and takes its
 * OBJECT_ID. That id is written into the parent's tableKeyId column for every parent row. When
 * there is no usable reference, it silently writes nothing.
 */
package com.ibm.fci.dao.logical_object_engine.base.parsers;

import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefTable;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectUtils;
import com.ibm.fci.dao.logical_object_engine.base.ILogicalColumnParser;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * A reference to another logical object is written as the referenced object's OBJECT_ID in the
 * referencing column (tableKeyId) of the table the reference is linked from. The data names the
 * referenced object under the name of the reference, as it is read.
 */
public class LogicalObjectReferenceParser implements ILogicalColumnParser {

	private final Connection conn;
	private final MetadataCache metadataCache;
	private final Map<MetadataElementPOJO, Map<Long, Object>> mapMetaColumnValues;
	private final JSONObject instanceData;

	public LogicalObjectReferenceParser(Connection conn, MetadataCache metadataCache,
			Map<MetadataElementPOJO, Map<Long, Object>> mapMetaColumnValues, JSONObject instanceData) {
		this.conn = conn;
		this.metadataCache = metadataCache;
		this.mapMetaColumnValues = mapMetaColumnValues;
		this.instanceData = instanceData;
	}

	@Override
	public void parseTable(LogicalObjectDefTable table, LogicalObjectDefTable parentTable) throws MetadataCacheException {
		// A reference on the root table has no table to hold its key, so it is skipped.
		if (!table.isObjectReferenceTable() || parentTable == null || instanceData == null) {
			return;
		}
		// Looked up in the whole instance data rather than per parent row, so every parent row
		// gets the same id.
		Object reference = instanceData.get(table.getObjectReference());
		// For an array, only the first element is used. An empty array stays an array, fails the
		// object test below, and nothing is written.
		if (reference instanceof JSONArray && !((JSONArray) reference).isEmpty()) {
			reference = ((JSONArray) reference).get(0);
		}
		if (!(reference instanceof JSONObject)) {
			return;
		}
		// The id may be a number or its text: "12" gives 12. "1.5", other text, or values wider
		// than 63 bits give null and the reference is skipped.
		Long referencedId = LogicalObjectUtils.convertToLong(((JSONObject) reference).get("OBJECT_ID"));
		if (referencedId == null) {
			return;
		}
		// The key column belongs to the parent table, not to the reference's own table.
		MetadataElementPOJO column = metadataCache.getByQI(parentTable.getTableName() + "." + table.getTableKeyId());
		Map<Long, Object> values = mapMetaColumnValues.get(column);
		if (values == null) {
			values = new HashMap<Long, Object>();
			mapMetaColumnValues.put(column, values);
		}
		// For example, parent rows 3 and 4 both get the referenced id in this column.
		for (Long rowId : parentTable.getRows(mapMetaColumnValues).keySet()) {
			values.put(rowId, referencedId);
		}
	}
}
