package com.ibm.fci.dao.logical_object_engine;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A logical object definition: an object of the CF base type cfObjectStereoType read from its
 * table (tableName, keyed by tableKeyId) and the tables of its definition. Its fields are metadata
 * elements of the logical type system named "logicalObjectName.field" (a field of a group
 * "logicalObjectName.group.field", a field of an array "logicalObjectName.array.field").
 * <p>
 * An object built for an array or a reference also has the column of the parent row that selects
 * its rows (parentKeyId) and, for an array, the selector of its table.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LogicalObject {

	private String logicalObjectName;
	private String logicalObjectDisplayName;
	private String cfObjectStereoType;
	private boolean isCreatable = false;
	private String tableName;
	private String tableKeyId;
	private String parentKeyId;
	private String selectorClause;
	private String selectorColumnId;
	private String selectorOperator;
	private LogicalObjectDef definition;

	@JsonIgnore
	private LogicalObjectDefTable rootAsDefTable;

	public String getLogicalObjectName() {
		return logicalObjectName;
	}

	public void setLogicalObjectName(String logicalObjectName) {
		this.logicalObjectName = logicalObjectName;
	}

	public String getLogicalObjectDisplayName() {
		return logicalObjectDisplayName;
	}

	public void setLogicalObjectDisplayName(String logicalObjectDisplayName) {
		this.logicalObjectDisplayName = logicalObjectDisplayName;
	}

	public String getCfObjectStereoType() {
		return cfObjectStereoType;
	}

	public void setCfObjectStereoType(String cfObjectStereoType) {
		this.cfObjectStereoType = cfObjectStereoType;
	}

	public boolean getIsCreatable() {
		return isCreatable;
	}

	public void setIsCreatable(boolean isCreatable) {
		this.isCreatable = isCreatable;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableKeyId() {
		return tableKeyId;
	}

	public void setTableKeyId(String tableKeyId) {
		this.tableKeyId = tableKeyId;
	}

	public String getParentKeyId() {
		return parentKeyId;
	}

	public void setParentKeyId(String parentKeyId) {
		this.parentKeyId = parentKeyId;
	}

	public String getSelectorClause() {
		return selectorClause;
	}

	public void setSelectorClause(String selectorClause) {
		this.selectorClause = selectorClause;
	}

	public String getSelectorColumnId() {
		return selectorColumnId;
	}

	public void setSelectorColumnId(String selectorColumnId) {
		this.selectorColumnId = selectorColumnId;
	}

	public String getSelectorOperator() {
		return selectorOperator;
	}

	public void setSelectorOperator(String selectorOperator) {
		this.selectorOperator = selectorOperator;
	}

	public LogicalObjectDef getDefinition() {
		return definition;
	}

	public void setDefinition(LogicalObjectDef definition) {
		this.definition = definition;
		this.rootAsDefTable = null;
	}

	/**
	 * The object's own table as a definition table whose linked tables are the joined tables of
	 * the definition. The same instance is returned until the definition is replaced.
	 */
	@JsonIgnore
	public LogicalObjectDefTable getRootAsDefTable() {
		if (rootAsDefTable == null) {
			LogicalObjectDefTable root = new LogicalObjectDefTable();
			root.setTableName(tableName);
			root.setTableKeyId(tableKeyId);
			root.setSelectorClause(selectorClause);
			root.setSelectorColumnId(selectorColumnId);
			root.setSelectorOperator(selectorOperator);
			if (definition != null) {
				root.setColumns(definition.getColumns());
				root.setLinkedTable(definition.getJoinedTables());
			}
			rootAsDefTable = root;
		}
		return rootAsDefTable;
	}

	/**
	 * The qualified names of all fields of the object, those of its arrays included.
	 */
	@JsonIgnore
	public Set<String> getColumnNamesFQ() {
		Set<String> names = new LinkedHashSet<String>();
		collectNames(getRootAsDefTable(), logicalObjectName, names, null);
		return names;
	}

	/**
	 * The qualified names of the arrays of the object.
	 */
	@JsonIgnore
	public Set<String> getArrayNamesFQ() {
		Set<String> names = new LinkedHashSet<String>();
		collectNames(getRootAsDefTable(), logicalObjectName, null, names);
		return names;
	}

	private static void collectNames(LogicalObjectDefTable table, String prefix, Set<String> fields, Set<String> arrays) {
		if (fields != null) {
			for (LogicalObjectDefColumn column : table.getColumns()) {
				fields.add(fieldName(prefix, column));
			}
		}
		for (LogicalObjectDefTable linked : table.getLinkedTable()) {
			if (linked.getArrayName() != null) {
				String arrayPrefix = prefix + "." + linked.getArrayName();
				if (arrays != null) {
					arrays.add(arrayPrefix);
				}
				collectNames(linked, arrayPrefix, fields, arrays);
			} else if (linked.getObjectReference() == null) {
				collectNames(linked, prefix, fields, arrays);
			}
		}
	}

	/**
	 * The qualified name of a field: prefix.field, or prefix.group.field for a field of a group.
	 */
	public static String fieldName(String prefix, LogicalObjectDefColumn column) {
		return prefix + "." + (column.getGroupName() != null ? column.getGroupName() + "." : "") + column.getLogicalField();
	}

	public boolean containsSearchCritia(LogicalObjectSearchCriteria[] searchCriteriaArray) {
		if (searchCriteriaArray == null) {
			return false;
		}
		Set<String> names = getColumnNamesFQ();
		for (LogicalObjectSearchCriteria losc : searchCriteriaArray) {
			if (names.contains(losc.getSearchField())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The SQL of the object without conditions, as a check that the definition can be read.
	 */
	public String genSQLTest() throws MetadataCacheException {
		return genExecuteHelper(0L, 1L, new ArrayList<Long>(), null, false, "", true, true).getSql();
	}

	/**
	 * Builds the query of the object. It selects the fields of the object's table and of the
	 * tables joined 1:1 into it, then (unless it counts) the key columns that the arrays and
	 * references of the object are fetched by. The rows are those whose key is in objIdList (not
	 * in it when negateStr is " NOT "; all rows for an empty list), that match the object's
	 * selector and the search criteria on its fields, in the order of the criteria (one parameter
	 * each). Criteria on other fields are left to the caller.
	 *
	 * @param sortByKey order the rows by the key of the object's table
	 * @param usePaging skip startIdx rows and return at most count + 1 rows
	 */
	public ExecuteHelper genExecuteHelper(Long startIdx, Long count, List<Long> objIdList, LogicalObjectSearchCriteria[] searchCriteriaArray,
			boolean isCountQuery, String negateStr, boolean sortByKey, boolean usePaging) throws MetadataCacheException {
		MetadataCache metadataCache = MetadataCache.getReadInstance();
		try {
			return genExecuteHelper(metadataCache, startIdx, count, objIdList, searchCriteriaArray, isCountQuery, negateStr, sortByKey,
					usePaging);
		} finally {
			metadataCache.releaseRead();
		}
	}

	private ExecuteHelper genExecuteHelper(MetadataCache metadataCache, Long startIdx, Long count, List<Long> objIdList,
			LogicalObjectSearchCriteria[] searchCriteriaArray, boolean isCountQuery, String negateStr, boolean sortByKey, boolean usePaging)
			throws MetadataCacheException {

		List<MetadataElementPOJO> metadataList = new ArrayList<MetadataElementPOJO>();
		Map<String, MetadataElementPOJO> fieldToColumn = new LinkedHashMap<String, MetadataElementPOJO>();
		Map<String, String> fieldToSqlColumn = new LinkedHashMap<String, String>();
		List<String> selectList = new ArrayList<String>();
		Set<String> keyList = new LinkedHashSet<String>();
		StringBuilder from = new StringBuilder(200);

		from.append(" FROM ").append(tableName).append(" T0");
		if (tableKeyId != null) {
			keyList.add("T0." + tableKeyId + " AS " + tableKeyId);
		}
		addTable(metadataCache, getRootAsDefTable(), "T0", logicalObjectName, new int[] { 0 }, metadataList, fieldToColumn,
				fieldToSqlColumn, selectList, keyList, from);

		StringBuilder where = new StringBuilder(200);
		if (objIdList != null && !objIdList.isEmpty() && tableKeyId != null) {
			where.append(where.length() == 0 ? " WHERE " : " AND ");
			where.append("T0.").append(tableKeyId).append(negateStr == null ? "" : negateStr).append(" IN (");
			String separator = "";
			for (Long id : objIdList) {
				where.append(separator).append(id.longValue());
				separator = ",";
			}
			where.append(')');
		}
		if (selectorColumnId != null && selectorClause != null) {
			where.append(where.length() == 0 ? " WHERE " : " AND ");
			where.append("T0.").append(selectorColumnId).append(' ').append(selectorOperator == null ? "=" : selectorOperator)
					.append(" (").append(selectorClause).append(')');
		}
		if (searchCriteriaArray != null) {
			for (LogicalObjectSearchCriteria losc : searchCriteriaArray) {
				String sqlColumn = fieldToSqlColumn.get(losc.getSearchField());
				if (sqlColumn == null) {
					continue;
				}
				String op = losc.getSearchOp().toUpperCase();
				where.append(where.length() == 0 ? " WHERE " : " AND ");
				where.append(sqlColumn).append(' ').append(op).append("IN".equals(op) ? " (?)" : " ?");
			}
		}

		StringBuilder sql = new StringBuilder(500);
		if (isCountQuery) {
			sql.append("SELECT COUNT(*)").append(from).append(where);
		} else {
			sql.append("SELECT ");
			String separator = "";
			for (String s : selectList) {
				sql.append(separator).append(s);
				separator = ", ";
			}
			for (String s : keyList) {
				sql.append(separator).append(s);
				separator = ", ";
				metadataList.add(null);
			}
			sql.append(from).append(where);
			if (sortByKey && tableKeyId != null) {
				sql.append(" ORDER BY T0.").append(tableKeyId);
			}
			if (usePaging) {
				if (startIdx != null && startIdx > 0) {
					sql.append(" OFFSET ").append(startIdx.longValue()).append(" ROWS");
				}
				if (count != null && count < Long.MAX_VALUE - 1) {
					sql.append(" FETCH FIRST ").append(count.longValue() + 1).append(" ROWS ONLY");
				}
			}
		}
		return new ExecuteHelper(sql.toString(), metadataList, fieldToColumn);
	}

	/**
	 * Adds the fields of a table, joins the tables joined 1:1 to it (recursively) and adds the key
	 * columns of its arrays and references.
	 */
	private static void addTable(MetadataCache metadataCache, LogicalObjectDefTable table, String alias, String prefix, int[] aliasCount,
			List<MetadataElementPOJO> metadataList, Map<String, MetadataElementPOJO> fieldToColumn, Map<String, String> fieldToSqlColumn,
			List<String> selectList, Set<String> keyList, StringBuilder from) throws MetadataCacheException {

		for (LogicalObjectDefColumn column : table.getColumns()) {
			String field = fieldName(prefix, column);
			MetadataElementPOJO fieldElement = metadataCache.getByQI(field);
			MetadataElementPOJO columnElement = metadataCache.getByQI(table.getTableName() + "." + column.getPhysicalField());
			String sqlColumn = alias + "." + column.getPhysicalField();
			selectList.add(sqlColumn + " AS F" + (selectList.size() + 1));
			metadataList.add(fieldElement);
			fieldToColumn.put(field, columnElement);
			fieldToSqlColumn.put(field, sqlColumn);
		}

		for (LogicalObjectDefTable linked : table.getLinkedTable()) {
			if (linked.getArrayName() != null) {
				keyList.add(alias + "." + linked.getFocalKeyId() + " AS " + linked.getFocalKeyId());
			} else if (linked.getObjectReference() != null) {
				keyList.add(alias + "." + linked.getTableKeyId() + " AS " + linked.getTableKeyId());
			} else {
				String linkedAlias = "T" + (++aliasCount[0]);
				from.append(" LEFT OUTER JOIN ").append(linked.getTableName()).append(' ').append(linkedAlias);
				from.append(" ON ").append(linkedAlias).append('.').append(linked.getTableKeyId()).append(" = ").append(alias).append('.')
						.append(linked.getFocalKeyId());
				if (linked.getSelectorColumnId() != null && linked.getSelectorClause() != null) {
					from.append(" AND ").append(linkedAlias).append('.').append(linked.getSelectorColumnId()).append(' ')
							.append(linked.getSelectorOperator() == null ? "=" : linked.getSelectorOperator()).append(" (")
							.append(linked.getSelectorClause()).append(')');
				}
				addTable(metadataCache, linked, linkedAlias, prefix, aliasCount, metadataList, fieldToColumn, fieldToSqlColumn, selectList,
						keyList, from);
			}
		}
	}

	@Override
	public String toString() {
		return "LogicalObject[" + logicalObjectName + "," + tableName + "]";
	}
}
