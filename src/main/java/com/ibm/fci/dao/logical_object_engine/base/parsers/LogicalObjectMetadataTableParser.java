package com.ibm.fci.dao.logical_object_engine.base.parsers;

import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefTable;
import com.ibm.fci.dao.logical_object_engine.base.ILogicalColumnParser;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;

import java.util.LinkedHashMap;

/**
 * Collects the database table element of every table of the definition that holds rows of the
 * object (references to other logical objects hold none), and links each table to its parent.
 */
public class LogicalObjectMetadataTableParser implements ILogicalColumnParser {

	private final MetadataCache metadataCache;
	private final LinkedHashMap<LogicalObjectDefTable, MetadataElementPOJO> mapMetaTables;

	public LogicalObjectMetadataTableParser(MetadataCache metadataCache, LinkedHashMap<LogicalObjectDefTable, MetadataElementPOJO> mapMetaTables) {
		this.metadataCache = metadataCache;
		this.mapMetaTables = mapMetaTables;
	}

	@Override
	public void parseTable(LogicalObjectDefTable table, LogicalObjectDefTable parentTable) throws MetadataCacheException {
		table.setParentTable(parentTable);
		if (!table.isObjectReferenceTable()) {
			mapMetaTables.put(table, metadataCache.getByQI(table.getTableName()));
		}
	}
}
