/*
 * Reads and stores the values one object holds for the facts of one fact set. A value-set row ties
 * a set to an object id and an object type, and value rows hold one value per fact. read builds a
 * value set from its header and its stored values keyed by fact id. It then takes every fact of
 * the set with that value swapped in, and can drop the facts that have none. get wraps read on a
 * pooled connection, and ReferenceFactSetDAO reuses read. post works in one transaction: it
 * resolves the set and object type, finds or creates the value set, merges each given value and
 * reads the result back.
 */
package com.ibm.fci.dao.referenceFact;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFact;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactValueSet;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactValueSetRequest;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactValueSetResponse;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The values of the facts of a fact set for one object (CFREFFACT.REFERENCE_FACT_VALUE_SET, one per
 * set and object, and CFREFFACT.REFERENCE_FACT_VALUE, one per fact given a value).
 */
public class ReferenceFactValueSetDAO {

	private static final String CLS = ReferenceFactValueSetDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(ReferenceFactValueSetDAO.class.getPackage().getName());

	/**
	 * A value set by id with all facts of its set, each carrying the object's value (null where it
	 * has none); when filtered, only the facts that have a value. Null for an unknown id.
	 */
	public static ReferenceFactValueSet get(ULocale locale, Long id, boolean filtered) throws DAOException {
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			return read(conn, id, filtered, false);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, "get", null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Stores values of facts of a set (by stereotype) for an object (by id and CF object type);
	 * values of other facts are kept. Answers the stored value set.
	 */
	public static ReferenceFactValueSetResponse post(ULocale locale, ReferenceFactValueSetRequest request) throws DAOException {
		final String methodName = "post";
		_logger.entering(CLS, methodName, request);

		// Only objectId is checked up front. The set and the object type are validated after
		// connecting, through their lookups.
		if (request == null || request.getObjectId() == null) {
			throw new DAOException(CFReason.MISSING_ARG, "objectId");
		}
		ReferenceFactValueSetResponse response = new ReferenceFactValueSetResponse();
		Connection conn = null;
		boolean success = false;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			// A null or unknown set stereotype gives a null id, because lookupId treats a null key
			// as not found, and the post aborts with success still false.
			Long setId = ReferenceFactDAO.lookupId(conn, "CFREFFACT.REFERENCE_FACT_SET", "STEREOTYPE", request.getSet());
			if (setId == null) {
				throw new DAOException(CFReason.UNKNOWN_STEREOTYPE, "CFREFFACT.REFERENCE_FACT_SET", request.getSet());
			}
			// lookupId derives OBJECT_TYPE_ID from the table name, so the object type is resolved
			// from its stereotype the same way as the reference tables.
			Long objectTypeId = ReferenceFactDAO.lookupId(conn, "CFFACT.OBJECT_TYPE", "STEREOTYPE", request.getObjectType());
			if (objectTypeId == null) {
				throw new DAOException(CFReason.UNKNOWN_OBJTYPE, request.getObjectType());
			}

			// Looks for the existing value set of this set, object and type. At most one is
			// created per call, and only when none is found.
			Long valueSetId = null;
			PreparedStatement ps = conn.prepareStatement("SELECT REFERENCE_FACT_VALUE_SET_ID FROM CFREFFACT.REFERENCE_FACT_VALUE_SET"
					+ " WHERE REFERENCE_FACT_SET_ID = ? AND OBJECT_ID = ? AND OBJECT_TYPE_ID = ?");
			ResultSet rs = null;
			try {
				ps.setLong(1, setId);
				ps.setLong(2, request.getObjectId());
				ps.setLong(3, objectTypeId);
				rs = ps.executeQuery();
				if (rs.next()) {
					valueSetId = rs.getLong(1);
				}
			} finally {
				DBManager.close(rs);
				DBManager.close(ps);
			}
			if (valueSetId == null) {
				valueSetId = ReferenceFactSetDAO.insert(conn, "INSERT INTO CFREFFACT.REFERENCE_FACT_VALUE_SET (REFERENCE_FACT_SET_ID, OBJECT_ID, OBJECT_TYPE_ID)"
						+ " VALUES (?, ?, ?)", setId, request.getObjectId(), objectTypeId);
			}

			// Maps the stereotype of each fact of this set to its id. A fact that belongs to
			// another set is unknown here.
			Map<String, Long> facts = new HashMap<String, Long>();
			for (ReferenceFact fact : ReferenceFactDAO.read(conn, ReferenceFactDAO.SELECT + " WHERE S.REFERENCE_FACT_SET_ID = ?", setId, false)) {
				facts.put(fact.getStereotype(), fact.getId());
			}
			for (ReferenceFact fact : request.getFacts()) {
				Long factId = facts.get(fact.getStereotype());
				// An unknown or blank stereotype aborts the whole post, including a value set just
				// inserted.
				if (factId == null || StringUtils.isBlank(fact.getStereotype())) {
					throw new DAOException(CFReason.UNKNOWN_STEREOTYPE, "CFREFFACT.REFERENCE_FACT", fact.getStereotype());
				}
				// MERGE keyed on the value set and fact writes one value row per fact, updating or
				// adding it. Facts missing from the request keep their stored values.
				ReferenceFactSetDAO.update(conn, "MERGE INTO CFREFFACT.REFERENCE_FACT_VALUE (REFERENCE_FACT_VALUE_SET_ID, REFERENCE_FACT_ID, \"VALUE\")"
						+ " KEY (REFERENCE_FACT_VALUE_SET_ID, REFERENCE_FACT_ID) VALUES (?, ?, ?)", valueSetId, factId, fact.getValue());
			}

			// The read-back runs on the same connection, unfiltered and without dimensions, so
			// facts without a value come back with null.
			response.setReferenceFactValueSet(read(conn, valueSetId, false, false));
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

	static ReferenceFactValueSet read(Connection conn, Long id, boolean filtered, boolean withDimensions) throws SQLException {
		String query = "SELECT V.REFERENCE_FACT_VALUE_SET_ID, V.REFERENCE_FACT_SET_ID, S.STEREOTYPE, V.OBJECT_ID, O.STEREOTYPE"
				+ " FROM CFREFFACT.REFERENCE_FACT_VALUE_SET V JOIN CFREFFACT.REFERENCE_FACT_SET S ON S.REFERENCE_FACT_SET_ID = V.REFERENCE_FACT_SET_ID"
				+ " JOIN CFFACT.OBJECT_TYPE O ON O.OBJECT_TYPE_ID = V.OBJECT_TYPE_ID WHERE V.REFERENCE_FACT_VALUE_SET_ID = ?";
		ReferenceFactValueSet valueSet = null;
		Map<Long, String> values = new HashMap<Long, String>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			ps = conn.prepareStatement(query);
			DBManager.setLong(ps, 1, id);
			rs = ps.executeQuery();
			// An unknown id returns null before the value query runs, and the finally still closes
			// the first statement.
			if (!rs.next()) {
				return null;
			}
			valueSet = new ReferenceFactValueSet();
			valueSet.setId(DBManager.getLong(rs, 1));
			valueSet.setSetId(DBManager.getLong(rs, 2));
			valueSet.setSet(DBManager.getString(rs, 3));
			valueSet.setObjectId(DBManager.getLong(rs, 4));
			valueSet.setObjectType(DBManager.getString(rs, 5));
			// The header statement is closed here because ps and rs are reused for the value
			// query. The finally closes the second pair.
			DBManager.close(rs);
			DBManager.close(ps);

			ps = conn.prepareStatement("SELECT REFERENCE_FACT_ID, \"VALUE\" FROM CFREFFACT.REFERENCE_FACT_VALUE WHERE REFERENCE_FACT_VALUE_SET_ID = ?");
			ps.setLong(1, valueSet.getId());
			rs = ps.executeQuery();
			while (rs.next()) {
				// Values are keyed by fact id for the merge with the set's facts below.
				values.put(rs.getLong(1), rs.getString(2));
			}
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}

		// The list is copied so that facts can be removed through its iterator.
		List<ReferenceFact> facts = new ArrayList<ReferenceFact>(ReferenceFactDAO.read(conn, ReferenceFactDAO.SELECT
				+ " WHERE S.REFERENCE_FACT_SET_ID = ? ORDER BY F.REFERENCE_FACT_ID", valueSet.getSetId(), withDimensions));
		for (Iterator<ReferenceFact> i = facts.iterator(); i.hasNext();) {
			ReferenceFact fact = i.next();
			// Every fact's own value is replaced by the object's value. Example: the set has facts
			// 1, 2 and 3, and values exist for 1 and 3. Filtered keeps 1 and 3. Unfiltered keeps
			// all three, with a null value on 2.
			if (filtered && !values.containsKey(fact.getId())) {
				i.remove();
			} else {
				fact.setValue(values.get(fact.getId()));
			}
		}
		valueSet.setFacts(facts);
		return valueSet;
	}
}
