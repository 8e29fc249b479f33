/*
 * Reads and maintains the fraud assessment values with plain JDBC through static methods. Each
 * method takes a pooled connection from DBManager, turns off autocommit, and in finally closes its
 * statements, commits or rolls back, and returns the connection. A commit flag is set only after
 * all work succeeds, so any exception rolls back. Insert and update share one write routine that
 * checks the stereotype for duplicates on the same connection before writing.
 */
package com.ibm.fci.dao.fraudassessment;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.FraudAssessmentValue;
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
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Maintains CFFACT.FRAUD_ASSESSMENT_VALUE, the values fraud assessment scores map to. A value's
 * stereotype is unique; a value still used by assessments or score bands cannot be deleted.
 */
public class FraudAssessmentValueDAO {

	/**
	 * CLS and _logger name this class in the entering, exiting and exception log lines.
	 */
	private static final String CLS = FraudAssessmentValueDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(FraudAssessmentValueDAO.class.getPackage().getName());

	private static final String TABLE = "CFFACT.FRAUD_ASSESSMENT_VALUE";

	public static List<FraudAssessmentValue> getFraudAssessmentValues(ULocale locale) throws DAOException {
		String methodName = "getFraudAssessmentValues";
		_logger.entering(CLS, methodName, locale);

		List<FraudAssessmentValue> result = new ArrayList<FraudAssessmentValue>();
		// ORDER is quoted because it is an SQL reserved word; the id breaks ties between equal
		// orders.
		String query = "SELECT V.FRAUD_ASSESSMENT_VALUE_ID, V.NAME, V.DESCRIPTION, V.STEREOTYPE, V.IS_DETECTION FROM " + TABLE
				+ " V ORDER BY V.\"ORDER\", V.FRAUD_ASSESSMENT_VALUE_ID";
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			_logger.fine(query);
			st = conn.prepareStatement(query);
			rs = st.executeQuery();
			while (rs.next()) {
				int pos = 1;
				FraudAssessmentValue value = new FraudAssessmentValue();
				value.setId(DBManager.getLong(rs, pos++));
				value.setName(DBManager.getString(rs, pos++));
				value.setDescription(DBManager.getString(rs, pos++));
				value.setStereotype(DBManager.getString(rs, pos++));
				// IS_DETECTION 1 means detection; any other value reads as false.
				value.setDetection(rs.getInt(pos++) == 1);
				result.add(value);
			}
		} catch (SQLException e) {
			// Each SQLException is logged with its query and passed to checkAccessFailure before a
			// generic DATABASE_ERROR is thrown.
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
			// A read ends with a commit to close its transaction.
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Adds the value; its id is set to the generated one.
	 */
	public static void insert(ULocale locale, FraudAssessmentValue value) throws DAOException, DAOInputException {
		write("insert", value, "INSERT INTO " + TABLE + " (NAME, DESCRIPTION, STEREOTYPE, IS_DETECTION) VALUES (?, ?, ?, ?)", true);
	}

	/**
	 * Replaces name, description, stereotype and detection flag of the value with the value's id.
	 */
	public static void update(ULocale locale, FraudAssessmentValue value) throws DAOException, DAOInputException {
		write("update", value,
				"UPDATE " + TABLE + " SET (NAME, DESCRIPTION, STEREOTYPE, IS_DETECTION) = (?, ?, ?, ?) WHERE FRAUD_ASSESSMENT_VALUE_ID = ?", false);
	}

	/**
	 * The insert flag chooses whether generated keys are requested and whether the id is bound as
	 * the fifth parameter.
	 */
	private static void write(String methodName, FraudAssessmentValue value, String query, boolean insert) throws DAOException, DAOInputException {
		_logger.entering(CLS, methodName, value);

		// A blank stereotype is rejected before any connection is taken.
		if (StringUtils.isBlank(value.getStereotype())) {
			throw new DAOInputException(CFReason.MISSING_ARG, "stereotype");
		}
		Connection conn = null;
		boolean commit = false;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			// An insert rejects any existing stereotype; an update rejects it only when it belongs
			// to another id. Updating id 5 to stereotype X passes when id 5 already holds X, but
			// fails when id 7 holds it.
			GenericTypePOJO existing = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.FRAUD_ASSESSMENT_VALUE, value.getStereotype());
			if (existing != null && (insert || !existing.getId().equals(value.getId()))) {
				throw new DAOInputException(CFReason.DUPLICATE_STEREOTYPE, value.getStereotype());
			}

			_logger.fine(query);
			st = conn.prepareStatement(query, insert ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
			// Positions 1 to 4 follow the column lists of both statements, and the update's WHERE
			// id is position 5.
			int pos = 1;
			DBManager.setString(st, pos++, value.getName());
			DBManager.setString(st, pos++, value.getDescription());
			DBManager.setString(st, pos++, value.getStereotype());
			st.setInt(pos++, value.isDetection() ? 1 : 0);
			if (!insert) {
				DBManager.setLong(st, pos++, value.getId());
			}
			// Zero rows means no value had this id. commit is still false, so finally rolls back.
			if (st.executeUpdate() == 0) {
				throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, String.valueOf(value.getId()));
			}
			if (insert) {
				rs = st.getGeneratedKeys();
				// When the driver returns no key, the value's id stays as it was.
				if (rs != null && rs.next()) {
					value.setId(DBManager.getLong(rs, 1));
				}
			}
			// Set only after every step succeeded, so any earlier exception leads to a rollback.
			commit = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
			DBManager.commitOrRollback(conn, commit);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName);
	}

	/**
	 * Deletes the value with this id.
	 */
	public static void delete(ULocale locale, Long id) throws DAOException, DAOInputException {
		String methodName = "delete";
		_logger.entering(CLS, methodName, id);

		String query = "DELETE FROM " + TABLE + " WHERE FRAUD_ASSESSMENT_VALUE_ID = ?";
		Connection conn = null;
		boolean commit = false;
		PreparedStatement st = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, id);
			if (st.executeUpdate() == 0) {
				throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, String.valueOf(id));
			}
			commit = true;
		} catch (SQLIntegrityConstraintViolationException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOInputException(CFReason.DATABASE_CONSTRAINT_VIOLATION, TABLE);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(st);
			DBManager.commitOrRollback(conn, commit);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName);
	}
}
