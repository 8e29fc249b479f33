/*
 * Reads reference facts by fact id, by fact-set stereotype or by fact-type stereotype, and can
 * also fill in each fact's dimension values. Each fact is joined to its type and its set. The
 * public getters borrow a pooled connection through query, which turns an SQLException into a
 * DAOException with DATABASE_ERROR and hands the connection back in finally. read and the
 * connection-taking lookupId work on a connection the caller supplies. That lets the set and
 * value-set DAOs of this package reuse them, and SELECT, inside their own transactions. getBySet
 * and getByType check first that the set or type exists, so an unknown stereotype gives null while
 * a known one without facts gives an empty list.
 */
package com.ibm.fci.dao.referenceFact;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFact;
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
 * The reference facts (CFREFFACT.REFERENCE_FACT), each with its fact type and fact set and, when
 * asked for, the dimension values it is given for (CFREFFACT.REFERENCE_FACT_DIMENSION).
 */
public class ReferenceFactDAO {

	/**
	 * The class name is passed to Utils.logException along with the method name, so a logged
	 * database error shows where it came from.
	 */
	private static final String CLS = ReferenceFactDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(ReferenceFactDAO.class.getPackage().getName());

	/**
	 * read maps columns 1 to 9 of this select by position, so adding or reordering a column must
	 * be mirrored there. Callers append a WHERE with exactly one parameter and, optionally, an
	 * ORDER BY.
	 */
	static final String SELECT = "SELECT F.REFERENCE_FACT_ID, F.NAME, F.DESCRIPTION, F.STEREOTYPE, T.REFERENCE_FACT_TYPE_ID, T.STEREOTYPE,"
			+ " S.REFERENCE_FACT_SET_ID, S.STEREOTYPE, F.\"VALUE\" FROM CFREFFACT.REFERENCE_FACT F"
			+ " JOIN CFREFFACT.REFERENCE_FACT_TYPE T ON T.REFERENCE_FACT_TYPE_ID = F.REFERENCE_FACT_TYPE_ID"
			+ " JOIN CFREFFACT.REFERENCE_FACT_SET S ON S.REFERENCE_FACT_SET_ID = F.REFERENCE_FACT_SET_ID";

	/**
	 * A fact by id, or null.
	 */
	public static ReferenceFact get(ULocale locale, Long id, boolean withDimensions) throws DAOException {
		// A null id matches no row through "= ?", so it yields an empty list and therefore null.
		List<ReferenceFact> found = query("get", SELECT + " WHERE F.REFERENCE_FACT_ID = ?", id, withDimensions);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The facts of a fact set by the set's stereotype; null for an unknown set.
	 */
	public static List<ReferenceFact> getBySet(ULocale locale, String setStereotype, boolean withDimensions) throws DAOException {
		// The existence check runs on its own connection before the fact query. It is what
		// separates an unknown set (null) from a known set with no facts (empty list). A null
		// stereotype also gives null, because lookupId treats a null key as not found.
		if (lookupId("CFREFFACT.REFERENCE_FACT_SET", "STEREOTYPE", setStereotype) == null) {
			return null;
		}
		// Ordering by fact id keeps the list order stable between calls.
		return query("getBySet", SELECT + " WHERE S.STEREOTYPE = ? ORDER BY F.REFERENCE_FACT_ID", setStereotype, withDimensions);
	}

	/**
	 * The facts of a fact type by the type's stereotype; null for an unknown type.
	 */
	public static List<ReferenceFact> getByType(ULocale locale, String typeStereotype, boolean withDimensions) throws DAOException {
		if (lookupId("CFREFFACT.REFERENCE_FACT_TYPE", "STEREOTYPE", typeStereotype) == null) {
			return null;
		}
		return query("getByType", SELECT + " WHERE T.STEREOTYPE = ? ORDER BY F.REFERENCE_FACT_ID", typeStereotype, withDimensions);
	}

	/**
	 * methodName and the query text are used only for the error log.
	 */
	private static List<ReferenceFact> query(String methodName, String query, Object key, boolean withDimensions) throws DAOException {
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
	 * Reads facts with a query that starts with SELECT and has one parameter.
	 */
	static List<ReferenceFact> read(Connection conn, String query, Object key, boolean withDimensions) throws SQLException {
		List<ReferenceFact> result = new ArrayList<ReferenceFact>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			ps = conn.prepareStatement(query);
			// setObject lets the key be a Long id or a String stereotype, whichever the caller's
			// WHERE compares against.
			ps.setObject(1, key);
			rs = ps.executeQuery();
			while (rs.next()) {
				ReferenceFact fact = new ReferenceFact();
				// Positions follow SELECT: 5 and 6 are the type's id and stereotype, and 7 and 8
				// are the set's id and stereotype. So the type and set fields carry stereotypes,
				// not names.
				fact.setId(DBManager.getLong(rs, 1));
				fact.setName(DBManager.getString(rs, 2));
				fact.setDescription(DBManager.getString(rs, 3));
				fact.setStereotype(DBManager.getString(rs, 4));
				fact.setTypeId(DBManager.getLong(rs, 5));
				fact.setType(DBManager.getString(rs, 6));
				fact.setSetId(DBManager.getLong(rs, 7));
				fact.setSet(DBManager.getString(rs, 8));
				fact.setValue(DBManager.getString(rs, 9));
				result.add(fact);
			}
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		// Dimensions are fetched only after the fact result set is closed, with one query per fact
		// on the same connection. For example, 10 facts cost 10 extra queries.
		if (withDimensions) {
			for (ReferenceFact fact : result) {
				fact.setDimensions(ReferenceDimensionDAO.getByFact(conn, fact.getId()));
			}
		}
		return result;
	}

	/**
	 * The id (column TABLE_ID) of the row of a CFREFFACT table whose column has the value, or null.
	 */
	static Long lookupId(String table, String column, Object key) throws DAOException {
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			return lookupId(conn, table, column, key);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, "lookupId", table, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * The id column is derived from the table name without its schema:
	 * "CFREFFACT.REFERENCE_FACT_SET" becomes "REFERENCE_FACT_SET_ID". Any table passed here must
	 * follow that naming.
	 */
	static Long lookupId(Connection conn, String table, String column, Object key) throws SQLException {
		// A null key returns null without touching the database, which callers read as "unknown".
		if (key == null) {
			return null;
		}
		String idColumn = table.substring(table.indexOf('.') + 1) + "_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("SELECT " + idColumn + " FROM " + table + " WHERE " + column + " = ?");
			ps.setObject(1, key);
			rs = ps.executeQuery();
			// Only the first matching row is used. getLong's primitive result is boxed, while no
			// row gives null.
			return rs.next() ? rs.getLong(1) : null;
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
	}
}
