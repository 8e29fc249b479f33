package com.ibm.fci.dao.logical_object_engine.base.sql;

import com.ibm.fci.dao.logical_object_engine.base.exceptions.LogicalObjectExecuteException;
import com.ibm.fci.dao.logical_object_engine.base.exceptions.LogicalObjectPrepareException;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;

import java.sql.Connection;

/**
 * A statement that writes one row of a table of a logical object.
 */
public interface IMetaTablePreparedStatement {

	/**
	 * Builds the statement on the connection and sets its parameters.
	 */
	void prepareMetaTable(MetadataCache metadataCache, Connection conn) throws LogicalObjectPrepareException, MetadataCacheException;

	/**
	 * Runs the statement; answers whether it changed a row.
	 */
	boolean executeStatement() throws LogicalObjectExecuteException;

	/**
	 * The value of the given column of the row, once the statement has run.
	 */
	Long getId(String columnName);

	void cleanupStatement();
}
