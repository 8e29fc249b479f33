/*
 * Turns one parsed row into an INSERT of only its non-null columns. It first fills the column the
 * row joins on from the parent row's values in the shared map of the whole object. The first
 * generated key column the row has no value for is requested from the driver. After a successful
 * insert, that key is written into both the row's values and the shared map under this row's id.
 * Later linked rows read the parent's key from that map during prepareMetaTable, so a parent must
 * be executed before its children are prepared.
 */
package com.ibm.fci.dao.logical_object_engine.base.sql.statement;

import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.logical_object_engine.LogicalObject;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefTable;
import com.ibm.fci.dao.logical_object_engine.base.exceptions.LogicalObjectExecuteException;
import com.ibm.fci.dao.logical_object_engine.base.exceptions.LogicalObjectPrepareException;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Inserts one row. A linked row first takes the key it joins on from its parent row (written
 * before it); a key the database generates is read back into the row and into the values of the
 * whole object, so that the rows linked to this one find it.
 */
public class InsertMetaTablePreparedStatement extends AbstractMetaTablePreparedStatement {

	private final LogicalObjectDefTable table;
	/**
	 * Column values of every row of the object, keyed by row id; read for the parent's key and
	 * written with generated keys.
	 */
	private final Map<MetadataElementPOJO, Map<Long, Object>> fullValuesMap;
	private final Long rowId;
	/**
	 * The generated key column to read back, or null when the row already has a value for every
	 * generated key.
	 */
	private MetadataElementPOJO generatedColumn;

	public InsertMetaTablePreparedStatement(LogicalObject logicalObject, MetadataCache metadataCache, MetadataElementPOJO metaTable,
			LogicalObjectDefTable table, Map<MetadataElementPOJO, Object> values, Map<MetadataElementPOJO, Map<Long, Object>> fullValuesMap,
			LinkedHashMap<LogicalObjectDefTable, MetadataElementPOJO> mapMetaTables, Long rowId) {
		super(metaTable, values);
		this.table = table;
		this.fullValuesMap = fullValuesMap;
		this.rowId = rowId;
	}

	@Override
	public void prepareMetaTable(MetadataCache metadataCache, Connection conn) throws LogicalObjectPrepareException, MetadataCacheException {
		LogicalObjectDefTable parent = table.getParentTable();
		if (parent != null && table.getTableKeyId() != null && table.getFocalKeyId() != null) {
			MetadataElementPOJO parentColumn = metadataCache.getByQI(parent.getTableName() + "." + table.getFocalKeyId());
			Map<Long, Object> parentValues = fullValuesMap.get(parentColumn);
			// getRows maps each row id to its parent row's id, so this finds the parent row whose
			// focal key value is copied. When the parent has no value there, the join column keeps
			// whatever the data gave.
			Long parentRowId = table.getRows(fullValuesMap).get(rowId);
			if (parentValues != null && parentValues.get(parentRowId) != null) {
				values.put(metadataCache.getByQI(table.getTableName() + "." + table.getTableKeyId()), parentValues.get(parentRowId));
			}
		}

		// Null values are left out so the database applies its column defaults; this list's order
		// fixes both the placeholder order and the binding order.
		List<MetadataElementPOJO> columns = new ArrayList<MetadataElementPOJO>();
		for (Map.Entry<MetadataElementPOJO, Object> entry : values.entrySet()) {
			if (entry.getValue() != null) {
				columns.add(entry.getKey());
			}
		}
		// Only the first generated key without a value is requested; a key the row already holds
		// is inserted as ordinary data.
		List<MetadataElementPOJO> generated = metaTable.getGeneratedKeys();
		if (generated != null) {
			for (MetadataElementPOJO column : generated) {
				if (values.get(column) == null) {
					generatedColumn = column;
					break;
				}
			}
		}

		StringBuilder sb = new StringBuilder(200);
		sb.append("INSERT INTO ").append(metaTable.getQualified_identifier()).append(" (");
		StringBuilder marks = new StringBuilder(50);
		String separator = "";
		for (MetadataElementPOJO column : columns) {
			sb.append(separator).append(column.getName());
			marks.append(separator).append('?');
			separator = ",";
		}
		sb.append(") VALUES (").append(marks).append(')');
		sql = sb.toString();
		try {
			// Naming the generated column lets getGeneratedKeys return its value after the insert.
			statement = (generatedColumn != null) ? conn.prepareStatement(sql, new String[] { generatedColumn.getName() }) : conn
					.prepareStatement(sql);
			bind(metadataCache, columns);
		} catch (Exception e) {
			throw prepareFailure(e);
		}
	}

	@Override
	public boolean executeStatement() throws LogicalObjectExecuteException {
		ResultSet rs = null;
		try {
			boolean inserted = statement.executeUpdate() > 0;
			if (inserted && generatedColumn != null) {
				rs = statement.getGeneratedKeys();
				if (rs.next()) {
					// Only the first generated-keys row is read, since one row is inserted. It is
					// stored under this row's id, so children looking up their parent row id find
					// it.
					Long key = rs.getLong(1);
					values.put(generatedColumn, key);
					Map<Long, Object> columnValues = fullValuesMap.get(generatedColumn);
					if (columnValues == null) {
						columnValues = new HashMap<Long, Object>();
						fullValuesMap.put(generatedColumn, columnValues);
					}
					columnValues.put(rowId, key);
				}
			}
			return inserted;
		} catch (SQLException e) {
			throw executeFailure(e);
		} finally {
			DBManager.close(rs);
		}
	}
}
