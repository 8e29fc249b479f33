/*
 * Base of the row statements. A subclass builds its SQL in prepareMetaTable, keeps the text in sql
 * and the prepared statement in statement, then binds the chosen columns in order.
 * executeStatement runs the statement and cleanupStatement closes it. The values map is shared
 * with the subclass and can gain entries during prepare or execute, such as a key read back after
 * an insert, which getId then reports.
 */
package com.ibm.fci.dao.logical_object_engine.base.sql.statement;

import com.ibm.fci.CFException;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectUtils;
import com.ibm.fci.dao.logical_object_engine.base.exceptions.LogicalObjectExecuteException;
import com.ibm.fci.dao.logical_object_engine.base.exceptions.LogicalObjectPrepareException;
import com.ibm.fci.dao.logical_object_engine.base.sql.IMetaTablePreparedStatement;
import com.ibm.fci.dao.logical_object_engine.base.sql.handler.MetadataTypeHandler;
import com.ibm.fci.dao.logical_object_engine.base.sql.handler.SetMetaPreparedStatementParameters;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * What the statements on one row of a table share: the row's values by column, the parameters
 * set in column order, and the statement's clean-up.
 */
abstract class AbstractMetaTablePreparedStatement implements IMetaTablePreparedStatement {

	protected final MetadataElementPOJO metaTable;
	/**
	 * The row's values keyed by column element; a key present with a null value is bound as an SQL
	 * NULL wherever that column is bound.
	 */
	protected final Map<MetadataElementPOJO, Object> values;
	/**
	 * Set by the subclass's prepareMetaTable; null before preparing and after cleanupStatement.
	 */
	protected PreparedStatement statement;
	/**
	 * Kept so that failures can report the text of the statement that failed.
	 */
	protected String sql;

	AbstractMetaTablePreparedStatement(MetadataElementPOJO metaTable, Map<MetadataElementPOJO, Object> values) {
		this.metaTable = metaTable;
		this.values = values;
	}

	/**
	 * The primary key columns of the table; every one must have a value in the row.
	 */
	protected List<MetadataElementPOJO> primaryKeys() throws LogicalObjectPrepareException {
		List<MetadataElementPOJO> keys = metaTable.getPrimaryKeys();
		// A table with no keys and a key column whose value is absent or null raise the same
		// reason, naming the table.
		if (keys == null || keys.isEmpty()) {
			throw new LogicalObjectPrepareException(CFReason.LOGOBJ_DEF_VALIDATION_FAIL_MISS_PK, metaTable.getQualified_identifier());
		}
		for (MetadataElementPOJO key : keys) {
			if (values.get(key) == null) {
				throw new LogicalObjectPrepareException(CFReason.LOGOBJ_DEF_VALIDATION_FAIL_MISS_PK, metaTable.getQualified_identifier());
			}
		}
		return keys;
	}

	/**
	 * Binds the values in list order, one parameter per column, so the list must match the
	 * placeholders of sql exactly. A column missing from values binds as a typed null. A fresh
	 * parameter cursor is made per call, so binding always starts at parameter 1.
	 */
	protected void bind(MetadataCache metadataCache, List<MetadataElementPOJO> columns) throws SQLException, CFException {
		MetadataTypeHandler typeHandler = new MetadataTypeHandler(metadataCache);
		SetMetaPreparedStatementParameters parameters = new SetMetaPreparedStatementParameters(statement);
		for (MetadataElementPOJO column : columns) {
			parameters.setValue(values.get(column));
			typeHandler.handleType(parameters, column.getMetadata_element_datatype());
		}
	}

	/**
	 * A prepare exception is returned as it is, and any other CFException keeps its reason and
	 * arguments. Everything else, for example an SQLException, is wrapped with the SQL text and
	 * the message.
	 */
	protected LogicalObjectPrepareException prepareFailure(Exception e) {
		if (e instanceof LogicalObjectPrepareException) {
			return (LogicalObjectPrepareException) e;
		}
		if (e instanceof CFException) {
			CFException cfe = (CFException) e;
			return new LogicalObjectPrepareException(cfe.getReasonCode(), cfe.getArgs(), e);
		}
		return new LogicalObjectPrepareException(CFReason.LOGOBJ_DEF_FAILURE, new Object[] { sql, e.getLocalizedMessage() }, e);
	}

	protected LogicalObjectExecuteException executeFailure(SQLException e) {
		return new LogicalObjectExecuteException(CFReason.LOGOBJ_DEF_EXECUTE_FAILED, new Object[] { sql, e.getLocalizedMessage() }, e);
	}

	@Override
	public Long getId(String columnName) {
		for (Map.Entry<MetadataElementPOJO, Object> entry : values.entrySet()) {
			if (entry.getKey().getName().equalsIgnoreCase(columnName)) {
				return LogicalObjectUtils.convertToLong(entry.getValue());
			}
		}
		return null;
	}

	@Override
	public void cleanupStatement() {
		DBManager.close(statement);
		statement = null;
	}
}
