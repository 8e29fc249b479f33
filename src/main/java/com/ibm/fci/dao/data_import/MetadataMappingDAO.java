/*
 * Loads and saves metadata mappings with their elements and references. A read runs the mapping
 * query, then one element query and one reference query per mapping, building the objects in
 * memory; with hydrate set it also loads the destination system's element trees and each distinct
 * source system's trees once, and hands both to each mapping. A save writes the mapping row first
 * so its id is known, then each element according to its change type, replacing the element's
 * references after each write. Deletes go from references to elements to the mapping, removing
 * child rows before the rows they point at.
 */
package com.ibm.fci.dao.data_import;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.data_import.pojo.DataImportConstants;
import com.ibm.fci.dao.data_import.pojo.MappingElementPOJO;
import com.ibm.fci.dao.data_import.pojo.MappingElementRef;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.data_import.pojo.MetadataMappingPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;

/**
 * Data access for the mappings of a source system onto the destination system (CFDB, system -1):
 * CFCONFIG.METADATA_MAPPING, its elements CFCONFIG.MAPPING_ELEMENT (SQL action and meta action) and their
 * references CFCONFIG.MAPPING_ELEMENT_REFERENCE (a "source" and a "target" metadata element, stereotypes of
 * CFCONFIG.MAPPING_ELEMENT_REFERENCE_TYPE). Hydrated mappings carry the metadata elements of their references.
 */
public class MetadataMappingDAO {
	private static final String CLS = MetadataMappingDAO.class.getName();
	private static final String PKG = MetadataMappingDAO.class.getPackage().getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

	/**
	 * Column order matches what getMappings reads; the trailing space lets callers append WHERE or
	 * ORDER BY.
	 */
	private static final String SELECT = "SELECT M.METADATA_MAPPING_ID, M.NAME, M.DESCRIPTION, M.SYSTEM_ID, M.ENABLED FROM CFCONFIG.METADATA_MAPPING M ";

	/**
	 * Every mapping in id order; the query has no placeholder, so a null key is passed and
	 * getMappings binds nothing.
	 */
	public static Collection<MetadataMappingPOJO> getAllMetadataMapping(boolean hydrate) throws DAOException {
		final String methodName = "getAllMetadataMapping";
		Connection conn = null;
		try {
			// Only getConnection can throw SQLException here; failures inside getMappings already
			// arrive as DAOException.
			conn = DBManager.getConnection();
			return getMappings(conn, methodName, SELECT + "ORDER BY M.METADATA_MAPPING_ID", null, hydrate);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Gets a connection for the overload below and returns it once that call ends, even on
	 * failure.
	 */
	public static MetadataMappingPOJO getMetadataMapping(Long mappingId, boolean hydrate) throws DAOException {
		final String methodName = "getMetadataMapping";
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			return getMetadataMapping(conn, mappingId, hydrate);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Returns null when no mapping has this id.
	 */
	public static MetadataMappingPOJO getMetadataMapping(Connection conn, Long mappingId, boolean hydrate) throws DAOException {
		// Hydration, when asked for, runs over the whole result before the first mapping is taken.
		Collection<MetadataMappingPOJO> mappings = getMappings(conn, "getMetadataMapping", SELECT + "WHERE M.METADATA_MAPPING_ID = ?",
				mappingId, hydrate);
		return mappings.isEmpty() ? null : mappings.iterator().next();
	}

	public static Collection<MetadataMappingPOJO> getMetadataMappingsBySystemId(Long systemId) throws DAOException {
		final String methodName = "getMetadataMappingsBySystemId";
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			return getMetadataMappingsBySystemId(conn, systemId);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Never hydrated, so each reference carries only a metadata element id and stereotype, not the
	 * element.
	 */
	public static Collection<MetadataMappingPOJO> getMetadataMappingsBySystemId(Connection conn, Long systemId) throws DAOException {
		return getMappings(conn, "getMetadataMappingsBySystemId", SELECT + "WHERE M.SYSTEM_ID = ? ORDER BY M.METADATA_MAPPING_ID", systemId,
				false);
	}

	/**
	 * Saves the mapping in one transaction of its own.
	 */
	public static void saveMetadataMapping(MetadataMappingPOJO mapping) throws DAOException {
		final String methodName = "saveMetadataMapping";
		Connection conn = null;
		boolean success = false;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			saveMetadataMapping(conn, mapping);
			// Set only once the whole save returned; otherwise commitOrRollback rolls back the
			// mapping, elements and references together. Auto-commit is restored afterwards, and a
			// failure doing so is ignored.
			success = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			if (conn != null) {
				DBManager.commitOrRollback(conn, success);
				try {
					conn.setAutoCommit(true);
				} catch (SQLException e) {
				}
			}
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Adds a mapping without id (and sets its new id), or updates the mapping with its id. Its elements are
	 * added when they have no id yet or their change type is add, and otherwise updated or deleted as their change
	 * type says; an element of change type none is left as it is.
	 */
	public static void saveMetadataMapping(Connection conn, MetadataMappingPOJO mapping) throws DAOException {
		final String methodName = "saveMetadataMapping";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, mapping.getName());
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		String query = null;
		try {
			boolean insert = mapping.getMapping_id() == null;
			query = insert
					? "INSERT INTO CFCONFIG.METADATA_MAPPING (NAME, DESCRIPTION, SYSTEM_ID, ENABLED) VALUES (?,?,?,?)"
					: "UPDATE CFCONFIG.METADATA_MAPPING SET NAME = ?, DESCRIPTION = ?, SYSTEM_ID = ?, ENABLED = ? WHERE METADATA_MAPPING_ID = ?";
			// Only the insert asks for generated keys, since only it needs a new id.
			ps = insert ? conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS) : conn.prepareStatement(query);
			int pos = 1;
			DBManager.setString(ps, pos++, mapping.getName());
			DBManager.setString(ps, pos++, mapping.getDescription());
			DBManager.setLong(ps, pos++, mapping.getSystem_id());
			DBManager.setBoolean(ps, pos++, mapping.isEnabled());
			if (!insert) {
				DBManager.setLong(ps, pos++, mapping.getMapping_id());
			}
			ps.executeUpdate();
			if (insert) {
				rs = ps.getGeneratedKeys();
				rs.next();
				// The insert makes one mapping row; its first generated key becomes the mapping
				// id, which the elements below need as METADATA_MAPPING_ID.
				mapping.setMapping_id(rs.getLong(1));
			}
			// Closed and nulled before the element loop reuses these variables, so the finally
			// block closes only what is still open if a later step fails.
			DBManager.close(rs);
			rs = null;
			DBManager.close(ps);
			ps = null;

			for (MappingElementPOJO element : mapping.getElements()) {
				// Every element, deleted ones included, is tied to this mapping's id, which also
				// covers a mapping just inserted.
				element.setMapping_id(mapping.getMapping_id());
				if (element.getChangeTypeEnum() == MappingElementPOJO.ChangeType.delete) {
					// An element that never got an id has no stored row or references, so there is
					// nothing to delete.
					if (element.getId() != null) {
						deleteElement(conn, element.getId());
					}
					continue;
				}
				// Add wins even when the element has an id: an element with id 7 and change type
				// add is inserted as a new row and 7 is replaced by the generated key. Update
				// needs an existing id; any change type other than add or update skips the element
				// and leaves its references as stored.
				boolean insertElement = element.getId() == null || element.getChangeTypeEnum() == MappingElementPOJO.ChangeType.add;
				if (insertElement) {
					query = "INSERT INTO CFCONFIG.MAPPING_ELEMENT (METADATA_MAPPING_ID, SQL_ACTION, META_ACTION) VALUES (?,?,?)";
					ps = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
				} else if (element.getChangeTypeEnum() == MappingElementPOJO.ChangeType.update) {
					query = "UPDATE CFCONFIG.MAPPING_ELEMENT SET METADATA_MAPPING_ID = ?, SQL_ACTION = ?, META_ACTION = ? WHERE MAPPING_ELEMENT_ID = ?";
					ps = conn.prepareStatement(query);
				} else {
					continue;
				}
				pos = 1;
				DBManager.setLong(ps, pos++, mapping.getMapping_id());
				DBManager.setString(ps, pos++, element.getSql_action());
				DBManager.setString(ps, pos++, element.getMeta_action());
				// Only the update has a fourth placeholder, for the element id in its WHERE
				// clause.
				if (!insertElement) {
					DBManager.setLong(ps, pos++, element.getId());
				}
				ps.executeUpdate();
				if (insertElement) {
					rs = ps.getGeneratedKeys();
					rs.next();
					element.setId(rs.getLong(1));
					DBManager.close(rs);
					rs = null;
				}
				DBManager.close(ps);
				ps = null;
				// References are rewritten after each insert or update, once the element's id is
				// known.
				saveReferences(conn, element);
				// Reset to none so a later save of the same objects skips this element until it is
				// changed again.
				element.setChangeTypeEnum(MappingElementPOJO.ChangeType.none);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		_logger.exiting(CLS, methodName, mapping.getMapping_id());
	}

	/**
	 * Runs the delete in its own transaction, committed only when every statement succeeded.
	 */
	public static void deleteMetadataMapping(Long mappingId) throws DAOException {
		final String methodName = "deleteMetadataMapping";
		Connection conn = null;
		boolean success = false;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			deleteMetadataMapping(conn, mappingId);
			success = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			if (conn != null) {
				DBManager.commitOrRollback(conn, success);
				try {
					conn.setAutoCommit(true);
				} catch (SQLException e) {
				}
			}
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Deletes the mapping with its elements and their references.
	 */
	public static void deleteMetadataMapping(Connection conn, Long mappingId) throws DAOException {
		final String methodName = "deleteMetadataMapping";
		// References go first because their subquery finds them through MAPPING_ELEMENT rows,
		// which must still exist; elements go before the mapping they name.
		String[] queries = {
				"DELETE FROM CFCONFIG.MAPPING_ELEMENT_REFERENCE WHERE MAPPING_ELEMENT_ID IN "
						+ "(SELECT MAPPING_ELEMENT_ID FROM CFCONFIG.MAPPING_ELEMENT WHERE METADATA_MAPPING_ID = ?)",
				"DELETE FROM CFCONFIG.MAPPING_ELEMENT WHERE METADATA_MAPPING_ID = ?",
				"DELETE FROM CFCONFIG.METADATA_MAPPING WHERE METADATA_MAPPING_ID = ?" };
		execute(conn, methodName, queries, mappingId);
	}

	/**
	 * Removes one element's references and then its row.
	 */
	private static void deleteElement(Connection conn, Long elementId) throws DAOException {
		String[] queries = { "DELETE FROM CFCONFIG.MAPPING_ELEMENT_REFERENCE WHERE MAPPING_ELEMENT_ID = ?",
				"DELETE FROM CFCONFIG.MAPPING_ELEMENT WHERE MAPPING_ELEMENT_ID = ?" };
		execute(conn, "deleteElement", queries, elementId);
	}

	/**
	 * Runs each statement in array order with the same key as its one parameter, preparing and
	 * closing one statement at a time; query tracks the current statement so a failure logs the
	 * one that failed. The first failure stops the rest.
	 */
	private static void execute(Connection conn, String methodName, String[] queries, Long key) throws DAOException {
		PreparedStatement ps = null;
		String query = null;
		try {
			for (String q : queries) {
				query = q;
				ps = conn.prepareStatement(query);
				DBManager.setLong(ps, 1, key);
				ps.executeUpdate();
				DBManager.close(ps);
				ps = null;
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(ps);
		}
	}

	/**
	 * Replaces the references of the element.
	 */
	private static void saveReferences(Connection conn, MappingElementPOJO element) throws DAOException, SQLException {
		// Old references are deleted by element id before the current list is inserted, so on
		// success the stored rows match getReferences(); an empty list leaves none.
		execute(conn, "saveReferences", new String[] { "DELETE FROM CFCONFIG.MAPPING_ELEMENT_REFERENCE WHERE MAPPING_ELEMENT_ID = ?" },
				element.getId());
		String query = "INSERT INTO CFCONFIG.MAPPING_ELEMENT_REFERENCE (MAPPING_ELEMENT_ID, MAPPING_ELEMENT_REFERENCE_TYPE_ID, "
				+ "METADATA_ELEMENT_ID) VALUES (?,?,?)";
		// One insert statement is prepared once and rebound for each reference.
		PreparedStatement ps = conn.prepareStatement(query);
		try {
			for (MappingElementRef ref : element.getReferences()) {
				// The stereotype is looked up for each reference to get its type id; an unknown
				// one throws UNKNOWN_STEREOTYPE naming the stereotype and the lookup table, and no
				// further references are written.
				GenericTypePOJO type = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.MAPPING_ELEMENT_REFERENCE_TYPE,
						ref.getReference_stereotype());
				if (type == null) {
					throw new DAOException(CFReason.UNKNOWN_STEREOTYPE, ref.getReference_stereotype(),
							StereotypeLookupType.MAPPING_ELEMENT_REFERENCE_TYPE.getTable());
				}
				DBManager.setLong(ps, 1, element.getId());
				DBManager.setLong(ps, 2, type.getId());
				DBManager.setLong(ps, 3, ref.getReference_element_id());
				ps.executeUpdate();
			}
		} finally {
			DBManager.close(ps);
		}
	}

	/**
	 * Reads the mappings for query, binding key only when it is non-null, then their elements and
	 * references, then optionally hydrates. The linked map keeps query order, which the returned
	 * list follows; elements are indexed by id across all mappings so each reference row can find
	 * its element.
	 */
	private static Collection<MetadataMappingPOJO> getMappings(Connection conn, String methodName, String query, Long key, boolean hydrate)
			throws DAOException {
		LinkedHashMap<Long, MetadataMappingPOJO> mappings = new LinkedHashMap<Long, MetadataMappingPOJO>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(query);
			if (key != null) {
				DBManager.setLong(ps, 1, key);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				int pos = 1;
				MetadataMappingPOJO mapping = new MetadataMappingPOJO();
				mapping.setMapping_id(DBManager.getLong(rs, pos++));
				mapping.setName(DBManager.getString(rs, pos++));
				mapping.setDescription(DBManager.getString(rs, pos++));
				mapping.setSystem_id(DBManager.getLong(rs, pos++));
				Boolean enabled = DBManager.getBoolean(rs, pos++);
				mapping.setEnabled(enabled != null && enabled.booleanValue());
				mappings.put(mapping.getMapping_id(), mapping);
			}
			// Closed here because the same variables are reused for the element and reference
			// queries.
			DBManager.close(rs);
			DBManager.close(ps);

			// the elements, then their references
			HashMap<Long, MappingElementPOJO> elements = new HashMap<Long, MappingElementPOJO>();
			query = "SELECT MAPPING_ELEMENT_ID, METADATA_MAPPING_ID, SQL_ACTION, META_ACTION FROM CFCONFIG.MAPPING_ELEMENT "
					+ "WHERE METADATA_MAPPING_ID = ? ORDER BY MAPPING_ELEMENT_ID";
			// One statement is rebound per mapping, giving one query per mapping; within a mapping
			// elements come in id order.
			ps = conn.prepareStatement(query);
			for (MetadataMappingPOJO mapping : mappings.values()) {
				DBManager.setLong(ps, 1, mapping.getMapping_id());
				rs = ps.executeQuery();
				while (rs.next()) {
					int pos = 1;
					MappingElementPOJO element = new MappingElementPOJO();
					element.setId(DBManager.getLong(rs, pos++));
					element.setMapping_id(DBManager.getLong(rs, pos++));
					element.setSql_action(DBManager.getString(rs, pos++));
					element.setMeta_action(DBManager.getString(rs, pos++));
					mapping.getElements().add(element);
					elements.put(element.getId(), element);
				}
				DBManager.close(rs);
			}
			DBManager.close(ps);
			// The type join turns the type id into its stereotype, and the element join limits the
			// rows to this mapping's elements.
			query = "SELECT R.MAPPING_ELEMENT_ID, T.STEREOTYPE, R.METADATA_ELEMENT_ID FROM CFCONFIG.MAPPING_ELEMENT_REFERENCE R "
					+ "INNER JOIN CFCONFIG.MAPPING_ELEMENT_REFERENCE_TYPE T ON R.MAPPING_ELEMENT_REFERENCE_TYPE_ID = T.MAPPING_ELEMENT_REFERENCE_TYPE_ID "
					+ "INNER JOIN CFCONFIG.MAPPING_ELEMENT E ON R.MAPPING_ELEMENT_ID = E.MAPPING_ELEMENT_ID WHERE E.METADATA_MAPPING_ID = ?";
			ps = conn.prepareStatement(query);
			for (MetadataMappingPOJO mapping : mappings.values()) {
				DBManager.setLong(ps, 1, mapping.getMapping_id());
				rs = ps.executeQuery();
				while (rs.next()) {
					MappingElementRef ref = new MappingElementRef();
					// The reference query joins on elements of the same mapping id, so the element
					// of each row was read in the loop above.
					MappingElementPOJO element = elements.get(DBManager.getLong(rs, 1));
					ref.setReference_stereotype(DBManager.getString(rs, 2));
					ref.setReference_element_id(DBManager.getLong(rs, 3));
					element.getReferences().add(ref);
				}
				DBManager.close(rs);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}

		if (hydrate) {
			// Element trees are cached by system id so no system is loaded twice in one call.
			HashMap<Long, Collection<MetadataElementPOJO>> schemas = new HashMap<Long, Collection<MetadataElementPOJO>>();
			// The destination trees are loaded once and seeded into the cache, so a mapping whose
			// system is the destination reuses them.
			Collection<MetadataElementPOJO> destSchemas = MetadataElementDAO.getMetadataElementsBySystemID(conn,
					DataImportConstants.CF_SYSTEM_ID);
			schemas.put(DataImportConstants.CF_SYSTEM_ID, destSchemas);
			for (MetadataMappingPOJO mapping : mappings.values()) {
				// Each distinct source system is loaded on first use. Example: mappings on systems
				// 3, 3 and 5 cause loads for the destination, 3 and 5, three in all.
				Collection<MetadataElementPOJO> srcSchemas = schemas.get(mapping.getSystem_id());
				if (srcSchemas == null) {
					srcSchemas = MetadataElementDAO.getMetadataElementsBySystemID(conn, mapping.getSystem_id());
					schemas.put(mapping.getSystem_id(), srcSchemas);
				}
				// Every mapping gets the same destination collection, and mappings on the same
				// source system share one source collection.
				mapping.hydrateWithMetaElements(srcSchemas, destSchemas);
			}
		}
		// Returned as a new list in the order the mapping query gave.
		return new ArrayList<MetadataMappingPOJO>(mappings.values());
	}
}
