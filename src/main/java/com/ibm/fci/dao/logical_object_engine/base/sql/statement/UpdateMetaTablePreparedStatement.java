/*
 * Builds an UPDATE that sets every non-key column present in the row's values and matches the row
 * on all primary keys. When the row holds only key columns it builds a SELECT 1 with the same
 * WHERE clause instead. Parameters are bound with the SET columns first and the keys after,
 * matching the order of the placeholders in the SQL.
 */
package com.ibm.fci.dao.logical_object_engine.base.sql.statement;

import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.logical_object_engine.LogicalObject;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefTable;
import com.ibm.fci.dao.logical_object_engine.base.exceptions.LogicalObjectExecuteException;
import com.ibm.fci.dao.logical_object_engine.base.exceptions.LogicalObjectPrepareException;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Updates the columns of the row found by its primary key. A row with nothing but its key is not
 * changed; the statement then only tells whether the row exists.
 */
public class UpdateMetaTablePreparedStatement extends AbstractMetaTablePreparedStatement {

	private boolean existsQuery = false;

	public UpdateMetaTablePreparedStatement(LogicalObject logicalObject, MetadataElementPOJO metaTable, LogicalObjectDefTable table,
			Map<MetadataElementPOJO, Object> values) {
		super(metaTable, values);
	}

	@Override
	public void prepareMetaTable(MetadataCache metadataCache, Connection conn) throws LogicalObjectPrepareException {
		List<MetadataElementPOJO> keys = primaryKeys();
		List<MetadataElementPOJO> columns = new ArrayList<MetadataElementPOJO>();
		// Any column present in values is set, even one whose value is null. For example, values
		// {ID=7, NAME=null} with key ID give UPDATE T SET NAME = ? WHERE ID = ?, bound to null and
		// 7.
		for (MetadataElementPOJO column : values.keySet()) {
			if (!keys.contains(column)) {
				columns.add(column);
			}
		}
		existsQuery = columns.isEmpty();

		StringBuilder sb = new StringBuilder(200);
		if (existsQuery) {
			sb.append("SELECT 1 FROM ").append(metaTable.getQualified_identifier());
		} else {
			sb.append("UPDATE ").append(metaTable.getQualified_identifier()).append(" SET ");
			String separator = "";
			for (MetadataElementPOJO column : columns) {
				sb.append(separator).append(column.getName()).append(" = ?");
				separator = ", ";
			}
		}
		String separator = " WHERE ";
		for (MetadataElementPOJO key : keys) {
			sb.append(separator).append(key.getName()).append(" = ?");
			separator = " AND ";
		}
		sql = sb.toString();
		// Keys are appended after the SET columns because their placeholders come last in the
		// WHERE clause.
		columns.addAll(keys);
		try {
			statement = conn.prepareStatement(sql);
			bind(metadataCache, columns);
		} catch (Exception e) {
			throw prepareFailure(e);
		}
	}

	@Override
	public boolean executeStatement() throws LogicalObjectExecuteException {
		ResultSet rs = null;
		try {
			// In the key-only case the answer is whether the SELECT returned a row; otherwise it
			// is whether the update touched at least one row.
			if (existsQuery) {
				rs = statement.executeQuery();
				return rs.next();
			}
			return statement.executeUpdate() > 0;
		} catch (SQLException e) {
			throw executeFailure(e);
		} finally {
			DBManager.close(rs);
		}
	}
}
