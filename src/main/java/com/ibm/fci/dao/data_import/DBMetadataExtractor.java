package com.ibm.fci.dao.data_import;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBImportManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.List;
import java.util.logging.Level;

/**
 * Reads the metadata of a database through JDBC: its schemas (type "dbschema"), their tables ("dbtable") and the
 * columns of each table ("dbcolumn", "dbpkey" for a primary key column, "dbcolumn_generated" for a generated
 * column). Qualified identifiers are SCHEMA, SCHEMA.TABLE and SCHEMA.TABLE.COLUMN. A column with a foreign key to
 * a table read in the same call gets the referenced column as its focal element. A column's sequence is its
 * position, its minimum cardinality 1 when it is NOT NULL, its maximum cardinality its size and its scale its
 * decimal digits; a table's sequence band is the depth of the tables it refers to (0 for none).
 */
public class DBMetadataExtractor {
	private static final String CLS = DBMetadataExtractor.class.getName();
	private static final String PKG = DBMetadataExtractor.class.getPackage().getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

	/**
	 * Reads the named schemas of the database behind the JNDI name.
	 */
	public static ArrayList<MetadataElementPOJO> extractMetadata(Long systemId, String jndiName, ArrayList<String> schemas) throws DAOException {
		final String methodName = "extractMetadata";
		Connection conn = null;
		try {
			conn = DBImportManager.getConnection(jndiName);
			return extractMetadata(systemId.longValue(), conn, schemas);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATAIMPORT_DB_CONNECT_FAIL, jndiName);
		} finally {
			DBImportManager.returnConnection(conn);
		}
	}

	/**
	 * Reads the named schemas (all schemas when none are named), each with its tables and columns.
	 */
	public static ArrayList<MetadataElementPOJO> extractMetadata(long systemId, Connection conn, ArrayList<String> schemas) throws DAOException, SQLException {
		final String methodName = "extractMetadata";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { systemId, schemas });
		}
		HashMap<String, GenericTypePOJO> types = new HashMap<String, GenericTypePOJO>();
		for (GenericTypePOJO type : GenericTypeDAO.getAll(StereotypeLookupType.METADATA_ELEMENT_TYPE)) {
			types.put(type.getStereotype(), type);
		}
		HashMap<String, GenericTypePOJO> datatypes = new HashMap<String, GenericTypePOJO>();
		for (GenericTypePOJO type : GenericTypeDAO.getAll(StereotypeLookupType.METADATA_ELEMENT_DATATYPE)) {
			datatypes.put(type.getStereotype(), type);
		}

		ArrayList<MetadataElementPOJO> result = new ArrayList<MetadataElementPOJO>();
		HashMap<String, MetadataElementPOJO> byQI = new HashMap<String, MetadataElementPOJO>();
		// column -> qualified identifier of the column it refers to
		IdentityHashMap<MetadataElementPOJO, String> foreignKeys = new IdentityHashMap<MetadataElementPOJO, String>();
		// table -> qualified identifiers of the tables it refers to
		IdentityHashMap<MetadataElementPOJO, HashSet<String>> references = new IdentityHashMap<MetadataElementPOJO, HashSet<String>>();
		DatabaseMetaData dmd = conn.getMetaData();

		Collection<MetadataElementPOJO> schemaElements = extractRootMetadata(systemId, conn);
		for (MetadataElementPOJO schema : schemaElements) {
			if (schemas != null && !schemas.isEmpty() && !schemas.contains(schema.getName())) {
				continue;
			}
			result.add(schema);
			byQI.put(schema.getQualified_identifier(), schema);

			ResultSet rs = dmd.getTables(null, schema.getName(), "%", new String[] { "TABLE", "VIEW" });
			try {
				while (rs.next()) {
					String tableName = rs.getString("TABLE_NAME");
					MetadataElementPOJO table = newElement(systemId, schema, tableName, types.get("dbtable"));
					table.setSequence(schema.getChildren().size());
					schema.getChildren().add(table);
					byQI.put(table.getQualified_identifier(), table);
				}
			} finally {
				rs.close();
			}

			for (MetadataElementPOJO table : schema.getChildren()) {
				HashSet<String> pkColumns = new HashSet<String>();
				rs = dmd.getPrimaryKeys(null, schema.getName(), table.getName());
				try {
					while (rs.next()) {
						pkColumns.add(rs.getString("COLUMN_NAME"));
					}
				} finally {
					rs.close();
				}
				rs = dmd.getColumns(null, schema.getName(), table.getName(), "%");
				try {
					while (rs.next()) {
						if (!table.getName().equals(rs.getString("TABLE_NAME"))) {
							continue;
						}
						String columnName = rs.getString("COLUMN_NAME");
						String type = pkColumns.contains(columnName) ? "dbpkey"
								: ("YES".equals(rs.getString("IS_AUTOINCREMENT")) || "YES".equals(rs.getString("IS_GENERATEDCOLUMN")))
										? "dbcolumn_generated" : "dbcolumn";
						MetadataElementPOJO column = newElement(systemId, table, columnName, types.get(type));
						column.setSequence(rs.getInt("ORDINAL_POSITION"));
						column.setMin_cardinality((short) (rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls ? 1 : 0));
						column.setMax_cardinality(rs.getLong("COLUMN_SIZE"));
						column.setScale((short) rs.getInt("DECIMAL_DIGITS"));
						String datatype = datatypeOf(rs.getInt("DATA_TYPE"));
						column.setMetadata_element_datatype(datatype == null ? null : datatypes.get(datatype));
						if (column.getMetadata_element_datatype() == null) {
							CFReason.DATAIMPORT_UNKNOWN_METADATA_DATATYPE.log(new Object[] { rs.getString("TYPE_NAME"),
									column.getQualified_identifier() }, _logger, CLS, methodName);
						}
						table.getChildren().add(column);
						byQI.put(column.getQualified_identifier(), column);
					}
				} finally {
					rs.close();
				}
				HashSet<String> referenced = new HashSet<String>();
				rs = dmd.getImportedKeys(null, schema.getName(), table.getName());
				try {
					while (rs.next()) {
						String pkTable = rs.getString("PKTABLE_SCHEM") + "." + rs.getString("PKTABLE_NAME");
						MetadataElementPOJO column = table.findDirectChild(table.getQualified_identifier() + "." + rs.getString("FKCOLUMN_NAME"));
						foreignKeys.put(column, pkTable + "." + rs.getString("PKCOLUMN_NAME"));
						referenced.add(pkTable);
					}
				} finally {
					rs.close();
				}
				references.put(table, referenced);
			}
		}

		// foreign keys to tables read here get their focal element
		for (MetadataElementPOJO column : foreignKeys.keySet()) {
			column.setFocal_element(byQI.get(foreignKeys.get(column)));
		}
		for (MetadataElementPOJO table : references.keySet()) {
			table.setSequence_band(band(table, references, byQI, Collections.newSetFromMap(new IdentityHashMap<MetadataElementPOJO, Boolean>())));
		}

		_logger.exiting(CLS, methodName, result.size());
		return result;
	}

	/**
	 * The schemas of the database, without their tables.
	 */
	public static Collection<MetadataElementPOJO> extractRootMetadata(Long systemId, Connection conn) throws DAOException, SQLException {
		GenericTypePOJO schemaType = GenericTypeDAO.getByStereotype(StereotypeLookupType.METADATA_ELEMENT_TYPE, "dbschema");
		List<MetadataElementPOJO> schemas = new ArrayList<MetadataElementPOJO>();
		ResultSet rs = conn.getMetaData().getSchemas();
		try {
			while (rs.next()) {
				MetadataElementPOJO schema = newElement(systemId, null, rs.getString("TABLE_SCHEM"), schemaType);
				schema.setSequence(schemas.size());
				schemas.add(schema);
			}
		} finally {
			rs.close();
		}
		return schemas;
	}

	private static MetadataElementPOJO newElement(Long systemId, MetadataElementPOJO parent, String name, GenericTypePOJO type) {
		MetadataElementPOJO element = new MetadataElementPOJO();
		element.setName(name);
		element.setQualified_identifier(parent == null ? name : parent.getQualified_identifier() + "." + name);
		element.setSystem_id(systemId);
		element.setMetadata_element_type(type);
		element.setSequence_band(0);
		element.setParent_element(parent);
		return element;
	}

	/**
	 * 0 for a table that refers to no table read here, else one more than the highest band of those it refers to
	 * (a table on a cycle counts the cycle once).
	 */
	private static int band(MetadataElementPOJO table, IdentityHashMap<MetadataElementPOJO, HashSet<String>> references,
			HashMap<String, MetadataElementPOJO> byQI, Set<MetadataElementPOJO> visiting) {
		int band = 0;
		visiting.add(table);
		for (String qi : references.get(table)) {
			MetadataElementPOJO referenced = byQI.get(qi);
			if (referenced != null && !visiting.contains(referenced) && references.containsKey(referenced)) {
				band = Math.max(band, 1 + band(referenced, references, byQI, visiting));
			}
		}
		visiting.remove(table);
		return band;
	}

	/**
	 * The datatype stereotype of a JDBC type, or null for one that has none.
	 */
	private static String datatypeOf(int sqlType) {
		switch (sqlType) {
			case Types.BIGINT: return "bigint";
			case Types.INTEGER: return "integer";
			case Types.SMALLINT:
			case Types.TINYINT: return "smallint";
			case Types.CHAR:
			case Types.NCHAR: return "char";
			case Types.VARCHAR:
			case Types.NVARCHAR:
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR: return "varchar";
			case Types.DECIMAL: return "decimal";
			case Types.NUMERIC: return "numeric";
			case Types.REAL: return "real";
			case Types.FLOAT: return "float";
			case Types.DOUBLE: return "double";
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE: return "timestamp";
			case Types.DATE: return "date";
			case Types.TIME:
			case Types.TIME_WITH_TIMEZONE: return "time";
			case Types.BOOLEAN: return "boolean";
			case Types.BIT: return "bit";
			case Types.BLOB: return "blob";
			case Types.CLOB:
			case Types.NCLOB: return "clob";
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY: return "binary";
			default: return null;
		}
	}
}
