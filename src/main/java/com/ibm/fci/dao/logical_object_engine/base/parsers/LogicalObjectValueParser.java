package com.ibm.fci.dao.logical_object_engine.base.parsers;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefColumn;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefTable;
import com.ibm.fci.dao.logical_object_engine.base.ILogicalColumnParser;
import com.ibm.fci.dao.logical_object_engine.base.exceptions.LogicalObjectParseException;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns instance data into table rows: when the object's own table is reached it walks the whole
 * definition together with the data. The data of the object is one row of its table and of each
 * table joined 1:1 into it (such a row only when one of its fields has a value); each element of
 * an array is one row of the array's table. A field is taken only when the data names it (a
 * field of a group inside the group's object). A linked row gets the key it joins on from its
 * parent row when that is known.
 */
public class LogicalObjectValueParser implements ILogicalColumnParser {

	private final Type type;
	private final MetadataCache metadataCache;
	private final Map<MetadataElementPOJO, Map<Long, Object>> mapMetaColumnValues;
	private final JSONObject instanceData;
	private long nextRowId = 0;

	public LogicalObjectValueParser(Type type, MetadataCache metadataCache, Map<MetadataElementPOJO, Map<Long, Object>> mapMetaColumnValues,
			JSONObject instanceData) {
		this.type = type;
		this.metadataCache = metadataCache;
		this.mapMetaColumnValues = mapMetaColumnValues;
		this.instanceData = instanceData;
	}

	public Type getType() {
		return type;
	}

	@Override
	public void parseTable(LogicalObjectDefTable table, LogicalObjectDefTable parentTable) throws LogicalObjectParseException,
			MetadataCacheException {
		if (parentTable == null && instanceData != null) {
			addRow(table, null, null, instanceData);
		}
	}

	private void addRow(LogicalObjectDefTable table, LogicalObjectDefTable parentTable, Long parentRowId, JSONObject data)
			throws LogicalObjectParseException, MetadataCacheException {
		Long rowId = Long.valueOf(nextRowId++);
		table.getRows(mapMetaColumnValues).put(rowId, parentRowId);

		for (LogicalObjectDefColumn column : table.getColumns()) {
			JSONObject holder = data;
			if (column.getGroupName() != null) {
				Object group = data.get(column.getGroupName());
				holder = (group instanceof JSONObject) ? (JSONObject) group : null;
			}
			if (holder != null && holder.containsKey(column.getLogicalField())) {
				put(table, column.getPhysicalField(), rowId, holder.get(column.getLogicalField()));
			}
		}

		// the column this row joins on takes the value of the parent row's column
		if (parentTable != null && table.getTableKeyId() != null && table.getFocalKeyId() != null) {
			Map<Long, Object> parentValues = mapMetaColumnValues.get(column(parentTable, table.getFocalKeyId()));
			Object key = (parentValues == null) ? null : parentValues.get(parentRowId);
			if (key != null) {
				put(table, table.getTableKeyId(), rowId, key);
			}
		}

		for (LogicalObjectDefTable linked : table.getLinkedTable()) {
			if (linked.getArrayName() != null) {
				Object array = data.get(linked.getArrayName());
				if (array == null) {
					continue;
				}
				if (!(array instanceof JSONArray)) {
					throw new LogicalObjectParseException(CFReason.LOGOBJ_INV_CREATE_INSTANCE_FIELD, String.valueOf(array),
							linked.getArrayName());
				}
				for (Object element : (JSONArray) array) {
					if (element instanceof JSONObject) {
						addRow(linked, table, rowId, (JSONObject) element);
					}
				}
			} else if (!linked.isObjectReferenceTable() && hasValue(linked, data)) {
				addRow(linked, table, rowId, data);
			}
		}
	}

	private static boolean hasValue(LogicalObjectDefTable table, JSONObject data) {
		for (LogicalObjectDefColumn column : table.getColumns()) {
			Object holder = (column.getGroupName() != null) ? data.get(column.getGroupName()) : data;
			if (holder instanceof JSONObject && ((JSONObject) holder).get(column.getLogicalField()) != null) {
				return true;
			}
		}
		for (LogicalObjectDefTable linked : table.getLinkedTable()) {
			if (linked.getArrayName() == null && !linked.isObjectReferenceTable() && hasValue(linked, data)) {
				return true;
			}
		}
		return false;
	}

	private MetadataElementPOJO column(LogicalObjectDefTable table, String columnName) throws MetadataCacheException {
		return metadataCache.getByQI(table.getTableName() + "." + columnName);
	}

	private void put(LogicalObjectDefTable table, String columnName, Long rowId, Object value) throws MetadataCacheException {
		MetadataElementPOJO column = column(table, columnName);
		Map<Long, Object> values = mapMetaColumnValues.get(column);
		if (values == null) {
			values = new HashMap<Long, Object>();
			mapMetaColumnValues.put(column, values);
		}
		values.put(rowId, value);
	}
}
