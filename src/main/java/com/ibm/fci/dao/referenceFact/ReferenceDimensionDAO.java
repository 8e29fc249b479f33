/*
 * Looks up reference dimension values, each joined to its dimension type, by value id, value
 * stereotype, type or fact. The public lookups borrow a connection through query, which hands it
 * to read, returns it even on failure, and turns SQL errors into DATABASE_ERROR. getByFact instead
 * runs read on the caller's connection and lets SQLException through. Every path maps rows with
 * read, so each query must select the six SELECT columns in their order.
 */
package com.ibm.fci.dao.referenceFact;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceDimension;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The values of the reference dimensions (CFREFFACT.REFERENCE_DIMENSION_VALUE) with their dimension
 * types (CFREFFACT.REFERENCE_DIMENSION_TYPE). Names are the base texts of the type tables.
 */
public class ReferenceDimensionDAO {

	private static final String CLS = ReferenceDimensionDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(ReferenceDimensionDAO.class.getPackage().getName());

	/**
	 * Package-visible. Every WHERE, JOIN and ORDER BY here is appended to this text, and read
	 * relies on its column order.
	 */
	static final String SELECT = "SELECT V.REFERENCE_DIMENSION_VALUE_ID, V.NAME, V.DESCRIPTION, V.STEREOTYPE, T.REFERENCE_DIMENSION_TYPE_ID, T.STEREOTYPE"
			+ " FROM CFREFFACT.REFERENCE_DIMENSION_VALUE V JOIN CFREFFACT.REFERENCE_DIMENSION_TYPE T"
			+ " ON T.REFERENCE_DIMENSION_TYPE_ID = V.REFERENCE_DIMENSION_TYPE_ID";

	/**
	 * A dimension value by id, or null.
	 */
	public static ReferenceDimension get(ULocale locale, long id) throws DAOException {
		// Only the first row is used; any further matches are dropped.
		List<ReferenceDimension> found = query("get", SELECT + " WHERE V.REFERENCE_DIMENSION_VALUE_ID = ?", id);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * A dimension value by stereotype, or null.
	 */
	public static ReferenceDimension get(ULocale locale, String stereotype) throws DAOException {
		List<ReferenceDimension> found = query("get", SELECT + " WHERE V.STEREOTYPE = ?", stereotype);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The values of a dimension type by the type's id, in their order; null for an unknown type.
	 */
	public static List<ReferenceDimension> getByType(ULocale locale, long typeId) throws DAOException {
		// Checking the type first separates an unknown type, which gives null, from a known type
		// without values, which gives an empty list.
		if (ReferenceFactDAO.lookupId("CFREFFACT.REFERENCE_DIMENSION_TYPE", "REFERENCE_DIMENSION_TYPE_ID", typeId) == null) {
			return null;
		}
		// ORDER is quoted because it is an SQL keyword. The value id breaks ties between values
		// with the same order.
		return query("getByType", SELECT + " WHERE T.REFERENCE_DIMENSION_TYPE_ID = ? ORDER BY V.\"ORDER\", V.REFERENCE_DIMENSION_VALUE_ID", typeId);
	}

	/**
	 * The values of a dimension type by the type's stereotype; null for an unknown type.
	 */
	public static List<ReferenceDimension> getByType(ULocale locale, String typeStereotype) throws DAOException {
		if (ReferenceFactDAO.lookupId("CFREFFACT.REFERENCE_DIMENSION_TYPE", "STEREOTYPE", typeStereotype) == null) {
			return null;
		}
		return query("getByType", SELECT + " WHERE T.STEREOTYPE = ? ORDER BY V.\"ORDER\", V.REFERENCE_DIMENSION_VALUE_ID", typeStereotype);
	}

	/**
	 * The dimension values a fact is given for.
	 */
	static List<ReferenceDimension> getByFact(Connection conn, Long factId) throws SQLException {
		// The extra join to REFERENCE_FACT_DIMENSION leaves the six selected columns unchanged, so
		// read can map the rows.
		return read(conn, SELECT + " JOIN CFREFFACT.REFERENCE_FACT_DIMENSION D ON D.REFERENCE_DIMENSION_VALUE_ID = V.REFERENCE_DIMENSION_VALUE_ID"
				+ " WHERE D.REFERENCE_FACT_ID = ? ORDER BY T.\"ORDER\", T.REFERENCE_DIMENSION_TYPE_ID", factId);
	}

	private static List<ReferenceDimension> query(String methodName, String query, Object key) throws DAOException {
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			return read(conn, query, key);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// Runs whether read returns or fails, so the connection always goes back to DBManager.
			DBManager.returnConnection(conn);
		}
	}

	private static List<ReferenceDimension> read(Connection conn, String query, Object key) throws SQLException {
		List<ReferenceDimension> result = new ArrayList<ReferenceDimension>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			ps = conn.prepareStatement(query);
			// setObject binds the key by its Java type: a Long for id lookups and a String for
			// stereotypes, so one reader serves both.
			ps.setObject(1, key);
			rs = ps.executeQuery();
			while (rs.next()) {
				ReferenceDimension dimension = new ReferenceDimension();
				dimension.setId(DBManager.getLong(rs, 1));
				dimension.setName(DBManager.getString(rs, 2));
				dimension.setDescription(DBManager.getString(rs, 3));
				dimension.setStereotype(DBManager.getString(rs, 4));
				dimension.setTypeId(DBManager.getLong(rs, 5));
				dimension.setType(DBManager.getString(rs, 6));
				result.add(dimension);
			}
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		return result;
	}
}
