/*
 * Builds a DELETE on the table keyed by every primary key column, binds the key values in the same
 * order, and reports whether at least one row was removed. Of its constructor arguments it keeps
 * only the metadata table and the row's values.
 */
package com.ibm.fci.dao.logical_object_engine.base.sql.statement;

import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.logical_object_engine.LogicalObject;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefTable;
import com.ibm.fci.dao.logical_object_engine.base.exceptions.LogicalObjectExecuteException;
import com.ibm.fci.dao.logical_object_engine.base.exceptions.LogicalObjectPrepareException;
import com.ibm.fci.dao.metadatacache.MetadataCache;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Deletes the row found by its primary key.
 */
public class DeleteMetaTablePreparedStatement extends AbstractMetaTablePreparedStatement {

	public DeleteMetaTablePreparedStatement(LogicalObject logicalObject, MetadataElementPOJO metaTable, LogicalObjectDefTable table,
			Map<MetadataElementPOJO, Object> values, Map<MetadataElementPOJO, Map<Long, Object>> fullValuesMap,
			LinkedHashMap<LogicalObjectDefTable, MetadataElementPOJO> mapMetaTables, Long rowId) {
		super(metaTable, values);
	}

	@Override
	public void prepareMetaTable(MetadataCache metadataCache, Connection conn) throws LogicalObjectPrepareException {
		// Fails before any SQL is built when a key value is missing. With keys ID and VERSION on
		// table T the text becomes DELETE FROM T WHERE ID = ? AND VERSION = ?.
		List<MetadataElementPOJO> keys = primaryKeys();
		StringBuilder sb = new StringBuilder(200);
		sb.append("DELETE FROM ").append(metaTable.getQualified_identifier());
		String separator = " WHERE ";
		for (MetadataElementPOJO key : keys) {
			sb.append(separator).append(key.getName()).append(" = ?");
			separator = " AND ";
		}
		sql = sb.toString();
		try {
			statement = conn.prepareStatement(sql);
			bind(metadataCache, keys);
		} catch (Exception e) {
			throw prepareFailure(e);
		}
	}

	@Override
	public boolean executeStatement() throws LogicalObjectExecuteException {
		try {
			// A count of zero means no row matched the keys; it is reported as false, not as an
			// error.
			return statement.executeUpdate() > 0;
		} catch (SQLException e) {
			throw executeFailure(e);
		}
	}
}
