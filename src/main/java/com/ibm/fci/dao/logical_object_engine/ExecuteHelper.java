package com.ibm.fci.dao.logical_object_engine;

import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;

import java.util.List;
import java.util.Map;

/**
 * The query of a logical object: the SQL, the field element of each selected column in order
 * (null for the key columns that are selected only to fetch child objects), and the database
 * column element of each field, by the field's qualified identifier.
 */
public class ExecuteHelper {

	private final String sql;
	private final List<MetadataElementPOJO> metadataList;
	private final Map<String, MetadataElementPOJO> loFieldToCfdbColMap;

	public ExecuteHelper(String sql, List<MetadataElementPOJO> metadataList, Map<String, MetadataElementPOJO> loFieldToCfdbColMap) {
		this.sql = sql;
		this.metadataList = metadataList;
		this.loFieldToCfdbColMap = loFieldToCfdbColMap;
	}

	public String getSql() {
		return sql;
	}

	public List<MetadataElementPOJO> getMetadataList() {
		return metadataList;
	}

	public Map<String, MetadataElementPOJO> getLoFieldToCfdbColMap() {
		return loFieldToCfdbColMap;
	}
}
