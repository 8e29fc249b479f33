/*
 * Reads reference fact sets together with their facts, and stores a whole set with its facts and
 * their dimension links in one transaction. get and getByStereotype go through query and read.
 * read loads the set row with readSet and then its facts with ReferenceFactDAO.read on the same
 * connection. getByObjectReference instead builds sets from the value sets one object holds,
 * through ReferenceFactValueSetDAO.read. post turns off auto-commit, upserts the set and each
 * given fact by stereotype, rewrites their dimension links, deletes the facts left out, and reads
 * the set back. insert and update are parameterised helpers that ReferenceFactValueSetDAO also
 * uses.
 */
package com.ibm.fci.dao.referenceFact;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceDimension;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFact;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactSet;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactSetRequest;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactSetResponse;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactValueSet;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The reference fact sets (CFREFFACT.REFERENCE_FACT_SET), read with their facts (and the facts'
 * dimension values when asked for), and stored as a whole.
 */
public class ReferenceFactSetDAO {

	private static final String CLS = ReferenceFactSetDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(ReferenceFactSetDAO.class.getPackage().getName());

	/**
	 * readSet maps columns 1 to 5 by position. Callers append one WHERE with a single parameter.
	 */
	private static final String SELECT = "SELECT A.REFERENCE_FACT_SET_ID, A.NAME, A.DESCRIPTION, A.STEREOTYPE, A.METADATA_ELEMENT_ID"
			+ " FROM CFREFFACT.REFERENCE_FACT_SET A";

	/**
	 * A set by id with its facts, or null.
	 */
	public static ReferenceFactSet get(ULocale locale, Long id, boolean withDimensions) throws DAOException {
		// An unknown id gives null, because readSet finds no row and read then skips the fact
		// query.
		return query("get", SELECT + " WHERE A.REFERENCE_FACT_SET_ID = ?", id, withDimensions);
	}

	/**
	 * A set by stereotype with its facts, or null.
	 */
	public static ReferenceFactSet getByStereotype(ULocale locale, String stereotype, boolean withDimensions) throws DAOException {
		return query("getByStereotype", SELECT + " WHERE A.STEREOTYPE = ?", stereotype, withDimensions);
	}

	/**
	 * The sets that hold values for an object, each with its facts carrying the object's values;
	 * when filtered, only the facts that have a value for the object.
	 */
	public static List<ReferenceFactSet> getByObjectReference(ULocale locale, Long objectId, ObjectType objectType, Boolean filtered)
			throws DAOException {
		final String methodName = "getByObjectReference";
		// The object type is matched by its stereotype through CFFACT.OBJECT_TYPE. Ordering by
		// fact set id returns the sets in set-id order.
		String query = "SELECT V.REFERENCE_FACT_VALUE_SET_ID FROM CFREFFACT.REFERENCE_FACT_VALUE_SET V JOIN CFFACT.OBJECT_TYPE O"
				+ " ON O.OBJECT_TYPE_ID = V.OBJECT_TYPE_ID WHERE V.OBJECT_ID = ? AND O.STEREOTYPE = ? ORDER BY V.REFERENCE_FACT_SET_ID";
		List<ReferenceFactSet> result = new ArrayList<ReferenceFactSet>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBManager.getConnection();
			// All value-set ids are collected before any value set is read, so the nested reads
			// run only after this scan is finished.
			List<Long> valueSetIds = new ArrayList<Long>();
			ps = conn.prepareStatement(query);
			DBManager.setLong(ps, 1, objectId);
			// objectType.value() supplies the stereotype compared with O.STEREOTYPE. A null
			// objectType raises NullPointerException inside the try, which the SQLException catch
			// does not handle.
			ps.setString(2, objectType.value());
			rs = ps.executeQuery();
			while (rs.next()) {
				valueSetIds.add(rs.getLong(1));
			}
			for (Long valueSetId : valueSetIds) {
				// A null filtered counts as false. Dimensions are always loaded on this path.
				ReferenceFactValueSet valueSet = ReferenceFactValueSetDAO.read(conn, valueSetId, Boolean.TRUE.equals(filtered), true);
				// The set header is read again by the value set's set id. Its facts are then
				// replaced by the value set's facts, so each value is this object's value (or
				// null), not the fact's own value.
				ReferenceFactSet set = readSet(conn, SELECT + " WHERE A.REFERENCE_FACT_SET_ID = ?", valueSet.getSetId());
				set.setFacts(valueSet.getFacts());
				result.add(set);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
			DBManager.returnConnection(conn);
		}
		return result;
	}

	/**
	 * Stores a set (found by its stereotype) with its facts (found by stereotype within the set);
	 * facts of the set that are not given are removed with their values. Answers the stored set.
	 */
	public static ReferenceFactSetResponse post(ULocale locale, ReferenceFactSetRequest request) throws DAOException {
		final String methodName = "post";
		_logger.entering(CLS, methodName, request);

		// A missing request or a blank stereotype fails before any connection is taken.
		if (request == null || StringUtils.isBlank(request.getStereotype())) {
			throw new DAOException(CFReason.MISSING_ARG, "stereotype");
		}
		ReferenceFactSetResponse response = new ReferenceFactSetResponse();
		Connection conn = null;
		boolean success = false;
		try {
			conn = DBManager.getConnection();
			// With auto-commit off, every change up to commitOrRollback is one unit. A
			// DAOException thrown inside, such as an unknown type, skips the catch and leaves
			// success false for commitOrRollback.
			conn.setAutoCommit(false);

			// The set is found by stereotype. The insert stores the stereotype, and the update
			// never changes it.
			Long setId = ReferenceFactDAO.lookupId(conn, "CFREFFACT.REFERENCE_FACT_SET", "STEREOTYPE", request.getStereotype());
			if (setId == null) {
				setId = insert(conn, "INSERT INTO CFREFFACT.REFERENCE_FACT_SET (NAME, DESCRIPTION, METADATA_ELEMENT_ID, STEREOTYPE) VALUES (?, ?, ?, ?)",
						request.getName(), request.getDescription(), request.getMetadataElementId(), request.getStereotype());
			} else {
				update(conn, "UPDATE CFREFFACT.REFERENCE_FACT_SET SET NAME = ?, DESCRIPTION = ?, METADATA_ELEMENT_ID = ? WHERE REFERENCE_FACT_SET_ID = ?",
						request.getName(), request.getDescription(), request.getMetadataElementId(), setId);
			}

			// Maps the stereotype of each current fact to its id. Matched entries are removed
			// below, so whatever remains is deleted. Example: the set holds A, B and C and the
			// request gives A and D. A is updated, D is inserted, and B and C are deleted.
			Map<String, Long> oldFacts = new HashMap<String, Long>();
			for (ReferenceFact fact : ReferenceFactDAO.read(conn, ReferenceFactDAO.SELECT + " WHERE S.REFERENCE_FACT_SET_ID = ?", setId, false)) {
				oldFacts.put(fact.getStereotype(), fact.getId());
			}
			for (ReferenceFact fact : request.getFacts()) {
				// A blank fact stereotype aborts the whole post, including the set changes already
				// made.
				if (StringUtils.isBlank(fact.getStereotype())) {
					throw new DAOException(CFReason.MISSING_ARG, "facts.stereotype");
				}
				// The fact type comes by stereotype in fact.getType(). A null or unknown type
				// aborts with UNKNOWN_STEREOTYPE.
				Long typeId = ReferenceFactDAO.lookupId(conn, "CFREFFACT.REFERENCE_FACT_TYPE", "STEREOTYPE", fact.getType());
				if (typeId == null) {
					throw new DAOException(CFReason.UNKNOWN_STEREOTYPE, "CFREFFACT.REFERENCE_FACT_TYPE", fact.getType());
				}
				// Because remove is used, a second request entry with the same stereotype no
				// longer finds the id and goes to the insert branch.
				Long factId = oldFacts.remove(fact.getStereotype());
				if (factId == null) {
					factId = insert(conn, "INSERT INTO CFREFFACT.REFERENCE_FACT (NAME, DESCRIPTION, REFERENCE_FACT_TYPE_ID, \"VALUE\", REFERENCE_FACT_SET_ID, STEREOTYPE)"
							+ " VALUES (?, ?, ?, ?, ?, ?)", fact.getName(), fact.getDescription(), typeId, fact.getValue(), setId, fact.getStereotype());
				} else {
					update(conn, "UPDATE CFREFFACT.REFERENCE_FACT SET NAME = ?, DESCRIPTION = ?, REFERENCE_FACT_TYPE_ID = ?, \"VALUE\" = ? WHERE REFERENCE_FACT_ID = ?",
							fact.getName(), fact.getDescription(), typeId, fact.getValue(), factId);
					// The existing links of an updated fact are cleared so that the loop below
					// leaves exactly the given dimensions. A freshly inserted fact has none.
					update(conn, "DELETE FROM CFREFFACT.REFERENCE_FACT_DIMENSION WHERE REFERENCE_FACT_ID = ?", factId);
				}
				for (ReferenceDimension dimension : fact.getDimensions()) {
					// A dimension id, when given, is checked for existence by looking it up. Only
					// when the id is null is the stereotype used.
					Long dimensionId = (dimension.getId() != null) ? ReferenceFactDAO.lookupId(conn, "CFREFFACT.REFERENCE_DIMENSION_VALUE",
							"REFERENCE_DIMENSION_VALUE_ID", dimension.getId()) : ReferenceFactDAO.lookupId(conn,
							"CFREFFACT.REFERENCE_DIMENSION_VALUE", "STEREOTYPE", dimension.getStereotype());
					if (dimensionId == null) {
						throw new DAOException(CFReason.UNKNOWN_STEREOTYPE, "CFREFFACT.REFERENCE_DIMENSION_VALUE",
								dimension.getId() != null ? String.valueOf(dimension.getId()) : dimension.getStereotype());
					}
					// update is used for this insert because no generated key is needed.
					update(conn, "INSERT INTO CFREFFACT.REFERENCE_FACT_DIMENSION (REFERENCE_FACT_ID, REFERENCE_DIMENSION_VALUE_ID) VALUES (?, ?)", factId,
							dimensionId);
				}
			}
			// For each removed fact, its dimension links and its object values are deleted before
			// the fact row itself, so no row still points at it when it goes.
			for (Long factId : oldFacts.values()) {
				update(conn, "DELETE FROM CFREFFACT.REFERENCE_FACT_DIMENSION WHERE REFERENCE_FACT_ID = ?", factId);
				update(conn, "DELETE FROM CFREFFACT.REFERENCE_FACT_VALUE WHERE REFERENCE_FACT_ID = ?", factId);
				update(conn, "DELETE FROM CFREFFACT.REFERENCE_FACT WHERE REFERENCE_FACT_ID = ?", factId);
			}

			// The read-back runs on the same connection and so sees the uncommitted changes.
			// Dimensions are included.
			response.setReferenceFactSet(read(conn, SELECT + " WHERE A.REFERENCE_FACT_SET_ID = ?", setId, true));
			// success turns true only after the read-back, so a failure there also reaches
			// commitOrRollback with false.
			success = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName, response);
		return response;
	}

	private static ReferenceFactSet query(String methodName, String query, Object key, boolean withDimensions) throws DAOException {
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			return read(conn, query, key, withDimensions);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * When no set row matches, the fact query is skipped and null is returned.
	 */
	private static ReferenceFactSet read(Connection conn, String query, Object key, boolean withDimensions) throws SQLException {
		ReferenceFactSet set = readSet(conn, query, key);
		if (set != null) {
			set.setFacts(ReferenceFactDAO.read(conn, ReferenceFactDAO.SELECT + " WHERE S.REFERENCE_FACT_SET_ID = ? ORDER BY F.REFERENCE_FACT_ID",
					set.getId(), withDimensions));
		}
		return set;
	}

	/**
	 * The set without its facts, or null.
	 */
	private static ReferenceFactSet readSet(Connection conn, String query, Object key) throws SQLException {
		// Only the first row is mapped, and no row gives null. The facts list keeps the empty
		// default from ReferenceFactSet.
		ReferenceFactSet set = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			ps = conn.prepareStatement(query);
			ps.setObject(1, key);
			rs = ps.executeQuery();
			if (rs.next()) {
				set = new ReferenceFactSet();
				set.setId(DBManager.getLong(rs, 1));
				set.setName(DBManager.getString(rs, 2));
				set.setDescription(DBManager.getString(rs, 3));
				set.setStereotype(DBManager.getString(rs, 4));
				set.setMetadataElementId(DBManager.getLong(rs, 5));
			}
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		return set;
	}

	/**
	 * Runs an INSERT with the given parameters and answers the generated key.
	 */
	static Long insert(Connection conn, String query, Object... params) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			ps = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getLong(1);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
	}

	/**
	 * Returns the affected row count. It serves UPDATE, DELETE, INSERT and MERGE statements that
	 * need no generated key.
	 */
	static int update(Connection conn, String query, Object... params) throws SQLException {
		PreparedStatement ps = null;
		try {
			_logger.fine(query);
			ps = conn.prepareStatement(query);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		} finally {
			DBManager.close(ps);
		}
	}
}
