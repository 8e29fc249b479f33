/*
 * Reads and replaces the score bands that map an assessment score to a fraud assessment value for
 * each fraud assessment context. Both get methods and getAll resolve contexts through
 * GenericTypeDAO, then fill each ContextAssessmentValue from getBands. replace opens its own
 * connection and works context by context: it resolves the context, deletes the context's rows
 * with BaseDAO.deleteAll, then inserts the given bands with one reused statement. Each method that
 * opens a connection turns autocommit off and ends the transaction in finally.
 */
package com.ibm.fci.dao.common;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.pojo.ContextAssessmentBand;
import com.ibm.fci.dao.common.pojo.ContextAssessmentValue;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * The score bands of the fraud assessment contexts (CFFACT.CONTEXT_ASSESSMENT_BAND): from its
 * minimum score up, a band maps an assessment score to a fraud assessment value.
 */
public class ContextAssessmentValueDAO extends BaseDAO {

	private static final String CLS = ContextAssessmentValueDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(ContextAssessmentValueDAO.class.getPackage().getName());

	/**
	 * The bands of one context on a connection of its own.
	 */
	public static ContextAssessmentValue get(ULocale locale, String context) throws DAOException, DAOInputException {
		String methodName = "get";
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			// With autocommit off, the context lookup and the band read share one transaction, and
			// finally ends it. If getConnection throws, conn is still null when finally runs.
			conn.setAutoCommit(false);
			return get(conn, locale, context);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// Passes true on every path. The method only reads, so a refused context leaves
			// nothing to undo.
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * The bands of one context, lowest minimum first. An unknown context is refused.
	 */
	public static ContextAssessmentValue get(Connection conn, ULocale locale, String context) throws DAOException, DAOInputException {
		String methodName = "get";
		_logger.entering(CLS, methodName, new Object[] { conn, locale, context });

		// A null context skips the lookup and is refused the same way as a stereotype the table
		// does not hold. The result then carries the stereotype of the looked-up row.
		GenericTypePOJO type = context == null ? null : GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, context);
		if (type == null) {
			throw new DAOInputException(CFReason.INVALID_FRAUD_ASSESSMENT_CONTEXT, context);
		}
		ContextAssessmentValue result = new ContextAssessmentValue();
		result.setContext(type.getStereotype());
		result.setRanges(getBands(conn, type.getId()));
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * The bands of every context.
	 */
	public static List<ContextAssessmentValue> getAll(ULocale locale) throws DAOException {
		String methodName = "getAll";
		_logger.entering(CLS, methodName, locale);

		List<ContextAssessmentValue> result = new ArrayList<ContextAssessmentValue>();
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			// Runs one band query per context, all in the same transaction. The contexts come from
			// the lookup table itself, so an unknown context cannot arise here.
			for (GenericTypePOJO type : GenericTypeDAO.getAll(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT)) {
				ContextAssessmentValue value = new ContextAssessmentValue();
				value.setContext(type.getStereotype());
				value.setRanges(getBands(conn, type.getId()));
				result.add(value);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	private static List<ContextAssessmentBand> getBands(Connection conn, Long contextId) throws DAOException {
		String methodName = "getBands";
		List<ContextAssessmentBand> bands = new ArrayList<ContextAssessmentBand>();
		// The inner join drops any band whose value row is missing. Ascending minimums let a
		// reader pick the last band whose minimum is not above the score: with minimums 0, 50 and
		// 80, a score of 65 falls in the 50 band.
		String query = "SELECT B.MIN_SCORE, V.STEREOTYPE FROM CFFACT.CONTEXT_ASSESSMENT_BAND B "
				+ "INNER JOIN CFFACT.FRAUD_ASSESSMENT_VALUE V ON B.FRAUD_ASSESSMENT_VALUE_ID = V.FRAUD_ASSESSMENT_VALUE_ID "
				+ "WHERE B.CONTEXT_ID = ? ORDER BY B.MIN_SCORE";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, contextId);
			rs = st.executeQuery();
			while (rs.next()) {
				ContextAssessmentBand band = new ContextAssessmentBand();
				// rs.getFloat returns 0 for SQL NULL, so a null MIN_SCORE comes back as a band
				// with minimum 0.0, not null.
				band.setMinScore(Float.valueOf(rs.getFloat(1)));
				band.setFraudAssessmentValue(DBManager.getString(rs, 2));
				bands.add(band);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		return bands;
	}

	/**
	 * Replaces, in one transaction, the bands of each context given. Contexts not given keep their
	 * bands.
	 */
	public static void replace(ULocale locale, List<ContextAssessmentValue> values) throws DAOException, DAOInputException {
		String methodName = "replace";
		_logger.entering(CLS, methodName, new Object[] { locale, values });

		Connection conn = null;
		boolean commit = false;
		PreparedStatement st = null;
		// Prepared once before the loop and reused for every band of every context; only the three
		// parameters change.
		String query = "INSERT INTO CFFACT.CONTEXT_ASSESSMENT_BAND (CONTEXT_ID, MIN_SCORE, FRAUD_ASSESSMENT_VALUE_ID) VALUES (?, ?, ?)";
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			st = conn.prepareStatement(query);
			for (ContextAssessmentValue value : values) {
				if (value == null) {
					continue;
				}
				GenericTypePOJO context = value.getContext() == null ? null
						: GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, value.getContext());
				if (context == null) {
					throw new DAOInputException(CFReason.INVALID_FRAUD_ASSESSMENT_CONTEXT, value.getContext());
				}
				// The delete comes before the ranges check, so a context given with null ranges
				// ends with no bands. If the same context is listed twice, the second entry
				// deletes what the first inserted, and the last one wins.
				deleteAll(conn, "CFFACT.CONTEXT_ASSESSMENT_BAND", "CONTEXT_ID", context.getId());
				if (value.getRanges() == null) {
					continue;
				}
				for (ContextAssessmentBand band : value.getRanges()) {
					if (band == null) {
						continue;
					}
					// Every refusal throws before commit is set, so rows deleted or inserted
					// earlier in the call are rolled back with the rest.
					if (band.getMinScore() == null) {
						throw new DAOInputException(CFReason.MISSING_ARG, "minScore");
					}
					GenericTypePOJO fav = band.getFraudAssessmentValue() == null ? null
							: GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.FRAUD_ASSESSMENT_VALUE, band.getFraudAssessmentValue());
					if (fav == null) {
						throw new DAOInputException(CFReason.INVALID_FRAUD_ASSESSMENT_VALUE, band.getFraudAssessmentValue());
					}
					DBManager.setLong(st, 1, context.getId());
					st.setFloat(2, band.getMinScore().floatValue());
					DBManager.setLong(st, 3, fav.getId());
					st.executeUpdate();
				}
			}
			// Reached only after every value and band has been stored; any earlier throw leaves
			// this false.
			commit = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// The statement is closed before the transaction ends and the connection is returned.
			DBManager.close(st);
			DBManager.commitOrRollback(conn, commit);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName);
	}
}
