/*
 * Reads and writes rows of CFCONFIG.METADATA_ELEMENT. The full read loads every row of a system
 * with one query, resolves datatype and type ids through maps built from GenericTypeDAO, and then
 * links parents, children and focal elements in memory. The lite reads return flat rows with a
 * child count instead of children. Saving walks each tree depth first, so a parent's generated id
 * exists before its children are written, and only then sets focal ids in a second pass. Methods
 * that take a Connection leave the commit to the caller; the others get a connection from
 * DBManager and return it in finally.
 */
package com.ibm.fci.dao.data_import;

import com.ibm.fci.CFConstants;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.data_import.pojo.MetadataElementLitePOJO;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.metadatacache.MetadataCache;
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
 * Data access for the metadata elements of CFCONFIG.METADATA_ELEMENT: the schemas, tables and columns of a source
 * or destination system (or a CSV file and its columns), kept as trees through PARENT_ELEMENT_ID. A column that
 * refers to another (a foreign key) names it in FOCAL_ELEMENT_ID. The datatype and the element type are ids of
 * CFCONFIG.METADATA_ELEMENT_DATATYPE and CFCONFIG.METADATA_ELEMENT_TYPE.
 */
public class MetadataElementDAO {
	private static final String CLS = MetadataElementDAO.class.getName();
	private static final String PKG = MetadataElementDAO.class.getPackage().getName();
	/**
	 * Logs go to the package logger, and CLS names the source class in the entering, exiting and
	 * exception entries.
	 */
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

	/**
	 * Column order is the order read() consumes: position 2 is the parent id and position 10 the
	 * focal id, and read() stores both in parentAndFocal rather than on the element. Adding,
	 * removing or moving any of the 23 columns means changing read() in step.
	 */
	private static final String COLUMNS = "A.METADATA_ELEMENT_ID, A.PARENT_ELEMENT_ID, A.NAME, A.QUALIFIED_IDENTIFIER, "
			+ "A.METADATA_ELEMENT_DATATYPE_ID, A.SYSTEM_ID, A.SEQUENCE_BAND, A.SEQUENCE, A.READ_ONLY, A.FOCAL_ELEMENT_ID, "
			+ "A.METADATA_ELEMENT_TYPE_ID, A.MIN_CARDINALITY, A.MAX_CARDINALITY, A.SCALE, A.PROMINENCE, A.GROUP_NAME, A.STEREOTYPE, "
			+ "A.INDEXED, A.ENUM_TABLE, A.ENFORCE_UNIQUE, A.SEARCH_FLAG, A.REDACT_REGEX, A.REDACT_REPLACEMENT";

	/**
	 * Datatype and type come back as their stereotype strings, not ids, and the left outer joins
	 * keep elements that have neither, giving null there. The correlated count is the number of
	 * direct children. The 13 columns are in the order getLites reads them, and the string ends
	 * with a space so callers can append a WHERE clause.
	 */
	private static final String LITE_SELECT = "SELECT A.METADATA_ELEMENT_ID, A.NAME, A.QUALIFIED_IDENTIFIER, D.STEREOTYPE, "
			+ "A.SEQUENCE_BAND, A.SEQUENCE, A.FOCAL_ELEMENT_ID, T.STEREOTYPE, (SELECT COUNT(*) FROM CFCONFIG.METADATA_ELEMENT C "
			+ "WHERE C.PARENT_ELEMENT_ID = A.METADATA_ELEMENT_ID), A.MIN_CARDINALITY, A.MAX_CARDINALITY, A.SCALE, A.READ_ONLY "
			+ "FROM CFCONFIG.METADATA_ELEMENT A LEFT OUTER JOIN CFCONFIG.METADATA_ELEMENT_DATATYPE D "
			+ "ON A.METADATA_ELEMENT_DATATYPE_ID = D.METADATA_ELEMENT_DATATYPE_ID LEFT OUTER JOIN CFCONFIG.METADATA_ELEMENT_TYPE T "
			+ "ON A.METADATA_ELEMENT_TYPE_ID = T.METADATA_ELEMENT_TYPE_ID ";

	/**
	 * The root elements of the system (those without a parent), each with its whole tree, in sequence order.
	 */
	public static Collection<MetadataElementPOJO> getMetadataElementsBySystemID(Connection conn, Long systemId) throws DAOException {
		final String methodName = "getMetadataElementsBySystemID";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, systemId);
		}
		// Both lookup tables are read whole once per call, so each row resolves its ids with a map
		// lookup instead of a join; an id missing from a map leaves that datatype or type null.
		HashMap<Long, GenericTypePOJO> datatypes = typeMap(conn, StereotypeLookupType.METADATA_ELEMENT_DATATYPE);
		HashMap<Long, GenericTypePOJO> types = typeMap(conn, StereotypeLookupType.METADATA_ELEMENT_TYPE);
		// Insertion order is the query's ORDER BY, so the roots and every children list come out
		// by SEQUENCE, with ties broken by id.
		LinkedHashMap<Long, MetadataElementPOJO> elements = new LinkedHashMap<Long, MetadataElementPOJO>();
		// Parent and focal ids per element id, kept apart from the elements because they can only
		// become object links once every row has been read.
		HashMap<Long, Long[]> links = new HashMap<Long, Long[]>();
		String query = "SELECT " + COLUMNS + " FROM CFCONFIG.METADATA_ELEMENT A WHERE A.SYSTEM_ID = ? "
				+ "ORDER BY A.SEQUENCE, A.METADATA_ELEMENT_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(query);
			DBManager.setLong(ps, 1, systemId);
			rs = ps.executeQuery();
			while (rs.next()) {
				// Slot 0 gets the parent id and slot 1 the focal id; either may be null.
				Long[] parentAndFocal = new Long[2];
				MetadataElementPOJO element = read(rs, datatypes, types, parentAndFocal);
				elements.put(element.getMetadata_element_id(), element);
				links.put(element.getMetadata_element_id(), parentAndFocal);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}

		// Link the trees; a focal element of another system is read on its own, without its tree.
		ArrayList<MetadataElementPOJO> roots = new ArrayList<MetadataElementPOJO>();
		for (MetadataElementPOJO element : elements.values()) {
			Long[] parentAndFocal = links.get(element.getMetadata_element_id());
			// A parent id that is not among this system's rows makes the element a root, the same
			// as a null parent.
			MetadataElementPOJO parent = parentAndFocal[0] == null ? null : elements.get(parentAndFocal[0]);
			if (parent == null) {
				roots.add(element);
			} else {
				element.setParent_element(parent);
				parent.getChildren().add(element);
			}
			// A focal id outside this system is fetched by getByID with its own query for each
			// referring element, so two references to it give two separate objects, each with no
			// parent, children or focal link; null is set when no row has that id.
			if (parentAndFocal[1] != null) {
				MetadataElementPOJO focal = elements.get(parentAndFocal[1]);
				element.setFocal_element(focal != null ? focal : getByID(conn, parentAndFocal[1], datatypes, types));
			}
		}
		// Cleared after linking so every loaded element starts out unchanged, whatever the link
		// setters do; save() then skips it until it is new or dirty again.
		for (MetadataElementPOJO element : elements.values()) {
			element.notDirty();
		}
		// The exit log carries the number of roots, not the number of rows read.
		_logger.exiting(CLS, methodName, roots.size());
		return roots;
	}

	/**
	 * The root elements of the system, in their flat form.
	 */
	public static Collection<MetadataElementLitePOJO> getLiteMetadataElementsBySystemID(Connection conn, long systemId) throws DAOException {
		// Uses the caller's connection; only roots, each with a has-children flag instead of its
		// subtree.
		return getLites(conn, "getLiteMetadataElementsBySystemID",
				LITE_SELECT + "WHERE A.SYSTEM_ID = ? AND A.PARENT_ELEMENT_ID IS NULL ORDER BY A.SEQUENCE, A.METADATA_ELEMENT_ID", systemId);
	}

	/**
	 * The direct children of an element, in their flat form.
	 */
	public static Collection<MetadataElementLitePOJO> getChildrenLiteMetadataElementByID(Long elementId) throws DAOException {
		final String methodName = "getChildrenLiteMetadataElementByID";
		Connection conn = null;
		try {
			// Only getConnection can throw SQLException here, since getLites already turns its own
			// failures into DAOException.
			conn = DBManager.getConnection();
			return getLites(conn, methodName,
					LITE_SELECT + "WHERE A.PARENT_ELEMENT_ID = ? ORDER BY A.SEQUENCE, A.METADATA_ELEMENT_ID", elementId);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * The logical objects (root elements of the logical type system) that stand for reference facts: those whose
	 * focal element lies in the reference fact schema CFREFFACT.
	 */
	public static Collection<MetadataElementLitePOJO> getMetadataElementsByReferenceFacts() throws DAOException {
		final String methodName = "getMetadataElementsByReferenceFacts";
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			// LIKE 'CFREFFACT.%' matches focal elements whose qualified identifier starts with
			// that schema name and a dot. The bound key is the logical type system id, fixed
			// rather than passed in, and the correlated EXISTS drops roots with no focal element.
			return getLites(conn, methodName, LITE_SELECT + "WHERE A.SYSTEM_ID = ? AND A.PARENT_ELEMENT_ID IS NULL AND EXISTS "
					+ "(SELECT 1 FROM CFCONFIG.METADATA_ELEMENT F WHERE F.METADATA_ELEMENT_ID = A.FOCAL_ELEMENT_ID "
					+ "AND F.QUALIFIED_IDENTIFIER LIKE 'CFREFFACT.%') ORDER BY A.SEQUENCE, A.METADATA_ELEMENT_ID",
					CFConstants.LOGICAL_TYPE_SYS_ID);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * The ids of the root elements (logical objects) that CFCONFIG.LOGICAL_TYPE_CONTEXT_REFERENCE ties to the
	 * context.
	 */
	public static Collection<Long> getRootMetadataElementIdsByContext(Connection conn, Long contextId) throws DAOException {
		final String methodName = "getRootMetadataElementIdsByContext";
		// The inner join with the parent filter drops references to non-root elements and to ids
		// that have no METADATA_ELEMENT row; no match gives an empty list.
		String query = "SELECT R.METADATA_ELEMENT_ID FROM CFCONFIG.LOGICAL_TYPE_CONTEXT_REFERENCE R INNER JOIN CFCONFIG.METADATA_ELEMENT A "
				+ "ON R.METADATA_ELEMENT_ID = A.METADATA_ELEMENT_ID WHERE R.CONTEXT_ID = ? AND A.PARENT_ELEMENT_ID IS NULL "
				+ "ORDER BY R.METADATA_ELEMENT_ID";
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(query);
			DBManager.setLong(ps, 1, contextId);
			rs = ps.executeQuery();
			while (rs.next()) {
				ids.add(DBManager.getLong(rs, 1));
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		return ids;
	}

	/**
	 * Saves the elements in one transaction of their own. The caller holds the cache's write instance; the cache
	 * reads the saved elements again once it is released.
	 */
	public static void saveMetadataElements(MetadataCache metadataCache, ArrayList<MetadataElementPOJO> elements) throws DAOException {
		final String methodName = "saveMetadataElements";
		Connection conn = null;
		boolean success = false;
		try {
			conn = DBManager.getConnection();
			// Auto-commit is off so the inserts, updates and the focal pass all commit or roll
			// back together.
			conn.setAutoCommit(false);
			saveMetadataElements(conn, elements);
			// Set only when the whole save returned, so commitOrRollback rolls back on any
			// DAOException or SQLException. Auto-commit is turned back on before the connection
			// goes back, and a failure doing so is ignored.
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
	 * Adds the elements that have no id yet and updates those that changed (are dirty), each with its subtree,
	 * parents before children; then writes the focal elements, which may lie in another part of the trees.
	 */
	public static void saveMetadataElements(Connection conn, ArrayList<MetadataElementPOJO> elements) throws DAOException {
		final String methodName = "saveMetadataElements";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, elements.size());
		}
		// Collects each element written in this call, in write order; the focal pass goes over
		// only these.
		ArrayList<MetadataElementPOJO> saved = new ArrayList<MetadataElementPOJO>();
		String query = null;
		PreparedStatement ps = null;
		try {
			// Each listed element starts a depth-first walk; an element that is neither new nor
			// dirty is not written, but its children are still visited.
			for (MetadataElementPOJO element : elements) {
				save(conn, element, saved);
			}
			// Runs after every insert so that a focal element saved in the same call already has
			// its generated id. Example: new column A refers to new key K, which comes later in
			// the walk; A is inserted without a focal, K gets id 42, then this pass sets A's
			// FOCAL_ELEMENT_ID to 42. A null focal writes null.
			query = "UPDATE CFCONFIG.METADATA_ELEMENT SET FOCAL_ELEMENT_ID = ? WHERE METADATA_ELEMENT_ID = ?";
			// One statement is prepared once and rebound for each saved element.
			ps = conn.prepareStatement(query);
			for (MetadataElementPOJO element : saved) {
				MetadataElementPOJO focal = element.getFocal_element();
				DBManager.setLong(ps, 1, focal == null ? null : focal.getMetadata_element_id());
				DBManager.setLong(ps, 2, element.getMetadata_element_id());
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(ps);
		}
		_logger.exiting(CLS, methodName, saved.size());
	}

	/**
	 * Deletes the element and its whole subtree.
	 */
	public static void deleteMetadataElement(Connection conn, MetadataElementPOJO element) throws DAOException {
		final String methodName = "deleteMetadataElement";
		// Children are deleted first, so no row is removed while a child still names it in
		// PARENT_ELEMENT_ID; the subtree is taken from the in-memory children lists.
		for (MetadataElementPOJO child : element.getChildren()) {
			deleteMetadataElement(conn, child);
		}
		String query = "DELETE FROM CFCONFIG.METADATA_ELEMENT WHERE METADATA_ELEMENT_ID = ?";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(query);
			DBManager.setLong(ps, 1, element.getMetadata_element_id());
			ps.executeUpdate();
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(ps);
		}
	}

	/**
	 * Writes one element if it is new (no id) or dirty, then recurses into its children. An insert
	 * asks for the generated key and stores it on the element; because children are visited
	 * afterwards, each child's PARENT_ELEMENT_ID is read from its parent object after the parent's
	 * id is set. FOCAL_ELEMENT_ID is in neither statement; the caller sets it for every element
	 * added to saved. SQLException goes up to the caller, which logs it and throws DAOException.
	 */
	private static void save(Connection conn, MetadataElementPOJO element, ArrayList<MetadataElementPOJO> saved) throws SQLException {
		if (element.getMetadata_element_id() == null || element.isDirty()) {
			boolean insert = element.getMetadata_element_id() == null;
			String query = insert
					? "INSERT INTO CFCONFIG.METADATA_ELEMENT (PARENT_ELEMENT_ID, NAME, QUALIFIED_IDENTIFIER, METADATA_ELEMENT_DATATYPE_ID, "
							+ "SYSTEM_ID, SEQUENCE_BAND, SEQUENCE, READ_ONLY, METADATA_ELEMENT_TYPE_ID, MIN_CARDINALITY, MAX_CARDINALITY, "
							+ "SCALE, PROMINENCE, GROUP_NAME, STEREOTYPE, INDEXED, ENUM_TABLE, ENFORCE_UNIQUE, SEARCH_FLAG, REDACT_REGEX, "
							+ "REDACT_REPLACEMENT) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
					: "UPDATE CFCONFIG.METADATA_ELEMENT SET (PARENT_ELEMENT_ID, NAME, QUALIFIED_IDENTIFIER, METADATA_ELEMENT_DATATYPE_ID, "
							+ "SYSTEM_ID, SEQUENCE_BAND, SEQUENCE, READ_ONLY, METADATA_ELEMENT_TYPE_ID, MIN_CARDINALITY, MAX_CARDINALITY, "
							+ "SCALE, PROMINENCE, GROUP_NAME, STEREOTYPE, INDEXED, ENUM_TABLE, ENFORCE_UNIQUE, SEARCH_FLAG, REDACT_REGEX, "
							+ "REDACT_REPLACEMENT) = (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) WHERE METADATA_ELEMENT_ID = ?";
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = insert ? conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS) : conn.prepareStatement(query);
				// pos walks the 21 shared columns in the order of the SQL strings; on an update
				// the element id lands at position 22 in the WHERE clause. Reordering a column in
				// either string means moving its set call here.
				int pos = 1;
				MetadataElementPOJO parent = element.getParent_element();
				// The parent id comes from the parent object, so a parent inserted earlier in this
				// walk contributes its new id.
				DBManager.setLong(ps, pos++, parent == null ? null : parent.getMetadata_element_id());
				DBManager.setString(ps, pos++, element.getName());
				DBManager.setString(ps, pos++, element.getQualified_identifier());
				DBManager.setLong(ps, pos++, element.getMetadata_element_datatype() == null ? null : element.getMetadata_element_datatype().getId());
				DBManager.setLong(ps, pos++, element.getSystem_id());
				DBManager.setInt(ps, pos++, element.getSequence_band());
				DBManager.setInt(ps, pos++, element.getSequence());
				DBManager.setBoolean(ps, pos++, element.isRead_only());
				DBManager.setLong(ps, pos++, element.getMetadata_element_type() == null ? null : element.getMetadata_element_type().getId());
				// Min cardinality and scale are stored on the element as short (read() narrows
				// them) and widened back to int to be bound; max cardinality and prominence are
				// bound as long.
				DBManager.setInt(ps, pos++, element.getMin_cardinality() == null ? null : element.getMin_cardinality().intValue());
				DBManager.setLong(ps, pos++, element.getMax_cardinality());
				DBManager.setInt(ps, pos++, element.getScale() == null ? null : element.getScale().intValue());
				DBManager.setLong(ps, pos++, element.getProminence());
				DBManager.setString(ps, pos++, element.getGroupName());
				DBManager.setString(ps, pos++, element.getStereotype());
				DBManager.setBoolean(ps, pos++, element.isIndexed());
				DBManager.setString(ps, pos++, element.getEnumTable());
				DBManager.setString(ps, pos++, element.getEnforce_unique());
				DBManager.setString(ps, pos++, element.getSearchFlag());
				DBManager.setString(ps, pos++, element.getRedactRegex());
				DBManager.setString(ps, pos++, element.getRedactReplacement());
				if (!insert) {
					DBManager.setLong(ps, pos++, element.getMetadata_element_id());
				}
				ps.executeUpdate();
				if (insert) {
					rs = ps.getGeneratedKeys();
					// The insert makes one row, so the first generated key is its id.
					rs.next();
					element.setMetadata_element_id(rs.getLong(1));
				}
			} finally {
				DBManager.close(rs);
				DBManager.close(ps);
			}
			// Cleared after the write so saving the same tree again does not write this element a
			// second time.
			element.notDirty();
			saved.add(element);
		}
		for (MetadataElementPOJO child : element.getChildren()) {
			// a child is filed under its parent's (possibly new) id
			if (child.getParent_element() != element) {
				child.setParent_element(element);
			}
			save(conn, child, saved);
		}
	}

	/**
	 * Runs a LITE_SELECT query with one Long parameter and maps each row in LITE_SELECT's column
	 * order; no rows gives an empty list. methodName only labels the log entry on failure.
	 */
	private static Collection<MetadataElementLitePOJO> getLites(Connection conn, String methodName, String query, Long key) throws DAOException {
		ArrayList<MetadataElementLitePOJO> list = new ArrayList<MetadataElementLitePOJO>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(query);
			DBManager.setLong(ps, 1, key);
			rs = ps.executeQuery();
			while (rs.next()) {
				int pos = 1;
				MetadataElementLitePOJO lite = new MetadataElementLitePOJO();
				lite.setId(DBManager.getLong(rs, pos++));
				lite.setName(DBManager.getString(rs, pos++));
				lite.setQualified_identifier(DBManager.getString(rs, pos++));
				lite.setDatatype(DBManager.getString(rs, pos++));
				lite.setSequence_band(DBManager.getInt(rs, pos++));
				lite.setSequence(DBManager.getInt(rs, pos++));
				lite.setFocal_element_id(DBManager.getLong(rs, pos++));
				lite.setStereotype(DBManager.getString(rs, pos++));
				// COUNT(*) is 0 when there are no children, so the flag is true for one or more.
				lite.setHas_children(rs.getLong(pos++) > 0);
				lite.setMin_cardinality(DBManager.getInt(rs, pos++));
				lite.setMax_cardinality(DBManager.getLong(rs, pos++));
				lite.setScale(DBManager.getInt(rs, pos++));
				Boolean readOnly = DBManager.getBoolean(rs, pos++);
				// A null READ_ONLY counts as false.
				lite.setRead_only(readOnly != null && readOnly.booleanValue());
				list.add(lite);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		return list;
	}

	/**
	 * Loads a single element without linking: its parent and focal ids are read into a throwaway
	 * array and dropped, so the result has no parent, children or focal. Returns null when no row
	 * has the id.
	 */
	private static MetadataElementPOJO getByID(Connection conn, Long id, HashMap<Long, GenericTypePOJO> datatypes,
			HashMap<Long, GenericTypePOJO> types) throws DAOException {
		final String methodName = "getByID";
		String query = "SELECT " + COLUMNS + " FROM CFCONFIG.METADATA_ELEMENT A WHERE A.METADATA_ELEMENT_ID = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(query);
			DBManager.setLong(ps, 1, id);
			rs = ps.executeQuery();
			return rs.next() ? read(rs, datatypes, types, new Long[2]) : null;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
	}

	/**
	 * Maps one row of COLUMNS, in that order, onto a new element and looks up datatype and type in
	 * the given maps; the parent and focal ids go into parentAndFocal[0] and [1] for the caller to
	 * link. Null booleans become false, min cardinality and scale are narrowed to short, and the
	 * element is returned marked clean.
	 */
	private static MetadataElementPOJO read(ResultSet rs, HashMap<Long, GenericTypePOJO> datatypes, HashMap<Long, GenericTypePOJO> types,
			Long[] parentAndFocal) throws SQLException {
		int pos = 1;
		MetadataElementPOJO element = new MetadataElementPOJO();
		element.setMetadata_element_id(DBManager.getLong(rs, pos++));
		parentAndFocal[0] = DBManager.getLong(rs, pos++);
		element.setName(DBManager.getString(rs, pos++));
		element.setQualified_identifier(DBManager.getString(rs, pos++));
		Long datatype = DBManager.getLong(rs, pos++);
		element.setMetadata_element_datatype(datatype == null ? null : datatypes.get(datatype));
		element.setSystem_id(DBManager.getLong(rs, pos++));
		element.setSequence_band(DBManager.getInt(rs, pos++));
		element.setSequence(DBManager.getInt(rs, pos++));
		Boolean readOnly = DBManager.getBoolean(rs, pos++);
		element.setRead_only(readOnly != null && readOnly.booleanValue());
		parentAndFocal[1] = DBManager.getLong(rs, pos++);
		Long type = DBManager.getLong(rs, pos++);
		element.setMetadata_element_type(type == null ? null : types.get(type));
		Integer minCardinality = DBManager.getInt(rs, pos++);
		element.setMin_cardinality(minCardinality == null ? null : minCardinality.shortValue());
		element.setMax_cardinality(DBManager.getLong(rs, pos++));
		Integer scale = DBManager.getInt(rs, pos++);
		element.setScale(scale == null ? null : scale.shortValue());
		element.setProminence(DBManager.getLong(rs, pos++));
		element.setGroupName(DBManager.getString(rs, pos++));
		element.setStereotype(DBManager.getString(rs, pos++));
		Boolean indexed = DBManager.getBoolean(rs, pos++);
		element.setIndexed(indexed != null && indexed.booleanValue());
		element.setEnumTable(DBManager.getString(rs, pos++));
		element.setEnforce_unique(DBManager.getString(rs, pos++));
		element.setSearchFlag(DBManager.getString(rs, pos++));
		element.setRedactRegex(DBManager.getString(rs, pos++));
		element.setRedactReplacement(DBManager.getString(rs, pos++));
		element.notDirty();
		return element;
	}

	/**
	 * Indexes every row of the lookup table by its id; if an id appears twice, the later row wins.
	 */
	private static HashMap<Long, GenericTypePOJO> typeMap(Connection conn, StereotypeLookupType type) throws DAOException {
		HashMap<Long, GenericTypePOJO> map = new HashMap<Long, GenericTypePOJO>();
		for (GenericTypePOJO t : GenericTypeDAO.getAll(conn, type)) {
			map.put(t.getId(), t);
		}
		return map;
	}
}
