/*
 * Reads and replaces the value assessments of one object. The table and object id column come from
 * the ValueAssessmentType constant passed in. getAll joins the assessment type table to turn type
 * ids into stereotypes and reads values at a scale of two decimals. replace first deletes the
 * object's rows unless it is new, then inserts each given assessment after resolving its
 * stereotype and checking its value fits the column bounds. It finally reads everything back
 * through getAll, so the ids and timestamps it returns are the ones the database assigned.
 */
package com.ibm.fci.dao.common;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.common.pojo.ValueAssessment;
import com.ibm.fci.dao.common.pojo.ValueAssessments;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

/**
 * Value assessments (VALUE_ASSESSMENT_TYPE stereotype and assessed value) of parties, events,
 * transactions and groups, each object type in a table of its own.
 */
public class ValueAssessmentDAO extends BaseDAO {

	private static final String CLS = ValueAssessmentDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(ValueAssessmentDAO.class.getPackage().getName());

	/**
	 * These bounds are passed to Utils.checkValue: 17 digits before the decimal point and 2 after.
	 * The 2 also sets the scale used when values are read.
	 */
	private static final int LEFT_OF_DECIMAL = 17;
	private static final int RIGHT_OF_DECIMAL = 2;

	/**
	 * Each constant names the value assessment table of one object type and its object id column.
	 */
	public static enum ValueAssessmentType {
		PARTY("CFFACT.PARTY_VALUE_ASSESSMENT", "PARTY_ID"),
		EVENT("CFFACT.EVENT_VALUE_ASSESSMENT", "EVENT_ID"),
		TRANSACTION("CFFACT.TRANSACTION_VALUE_ASSESSMENT", "TRANSACTION_ID"),
		GROUP("CFFACT.GROUP_VALUE_ASSESSMENT", "GROUP_ID");

		private final String tableName;
		private final String idColumn;

		private ValueAssessmentType(String tableName, String idColumn) {
			this.tableName = tableName;
			this.idColumn = idColumn;
		}

		public String getTableName() {
			return tableName;
		}

		public String getIdColumn() {
			return idColumn;
		}
	}

	/**
	 * The value assessments of the object; null when it has none.
	 */
	public static ValueAssessments getAll(Connection conn, ULocale locale, ValueAssessmentType type, Long id) throws DAOException {
		String methodName = "getAll";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, type, id });
		}

		ValueAssessments result = new ValueAssessments();
		// The table and column names come from the enum and are concatenated into the SQL; only
		// the object id is bound as a parameter.
		String query = "SELECT A.VALUE_ASSESSMENT_ID, T.STEREOTYPE, A.ASSESSED_VALUE, A.ASSESSMENT_TIMESTAMP FROM " + type.getTableName()
				+ " A LEFT OUTER JOIN CFFACT.VALUE_ASSESSMENT_TYPE T ON A.VALUE_ASSESSMENT_TYPE_ID = T.VALUE_ASSESSMENT_TYPE_ID WHERE A."
				+ type.getIdColumn() + " = ? ORDER BY A.VALUE_ASSESSMENT_ID";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, id);
			rs = st.executeQuery();
			while (rs.next()) {
				int pos = 1;
				ValueAssessment va = new ValueAssessment();
				va.setId(DBManager.getLong(rs, pos++));
				va.setValueAssessmentType(DBManager.getString(rs, pos++));
				va.setAssessedValue(DBManager.getBigDecimal(rs, pos++, RIGHT_OF_DECIMAL));
				// replace never inserts ASSESSMENT_TIMESTAMP, so this value is the one the
				// database filled in, read through getGeneratedTimestamp.
				va.setAssessmentTimeStamp(StringUtils.convertToISOFormat(DBManager.getGeneratedTimestamp(rs, pos++)));
				result.addAssessment(va);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}

		// An object without assessments yields null rather than an empty holder.
		if (result.getValueAssessment() == null || result.getValueAssessment().isEmpty()) {
			result = null;
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Replaces the value assessments of the object when any are given (a null list leaves the
	 * stored ones as they are) and returns them as stored, with ids and times.
	 */
	public static ValueAssessments replace(Connection conn, ULocale locale, ValueAssessments assessments, ValueAssessmentType type, Long id,
			boolean newObject) throws DAOException, DAOInputException {
		String methodName = "replace";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, assessments, type, id, Boolean.valueOf(newObject) });
		}

		// A null holder or a null list returns the argument unchanged and deletes nothing. An
		// empty list, by contrast, deletes every stored row and inserts none, so getAll then
		// returns null.
		if (assessments == null || assessments.getValueAssessment() == null) {
			_logger.exiting(CLS, methodName);
			return assessments;
		}

		if (!newObject) {
			// Existing rows are removed before inserting, which makes the call a full replacement;
			// whether the delete and inserts succeed or fail together depends on the caller's
			// transaction.
			deleteAll(conn, type.getTableName(), type.getIdColumn(), id);
		}

		String query = "INSERT INTO " + type.getTableName() + " (" + type.getIdColumn() + ", VALUE_ASSESSMENT_TYPE_ID, ASSESSED_VALUE) VALUES (?, ?, ?)";
		PreparedStatement st = null;
		try {
			_logger.fine(query);
			// One prepared statement is reused for every row, with its three parameters rebound on
			// each pass.
			st = conn.prepareStatement(query);
			for (ValueAssessment va : assessments.getValueAssessment()) {
				if (va == null) {
					continue;
				}
				Long typeId = null;
				if (va.getValueAssessmentType() != null) {
					GenericTypePOJO pojo = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.VALUE_ASSESSMENT_TYPE, va.getValueAssessmentType());
					if (pojo == null) {
						throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, va.getValueAssessmentType(), StereotypeLookupType.VALUE_ASSESSMENT_TYPE.getTable());
					}
					typeId = pojo.getId();
				}
				// For example, 12345.678 has three fraction digits and is rejected with
				// VALUE_OUT_OF_BOUNDS. Rows inserted earlier in this loop have already been
				// executed on the connection by then.
				if (!Utils.checkValue(va.getAssessedValue(), LEFT_OF_DECIMAL, RIGHT_OF_DECIMAL)) {
					throw new DAOInputException(CFReason.VALUE_OUT_OF_BOUNDS, String.valueOf(va.getAssessedValue()), type.getTableName() + ".ASSESSED_VALUE");
				}
				int pos = 1;
				DBManager.setLong(st, pos++, id);
				DBManager.setLong(st, pos++, typeId);
				DBManager.setBigDecimal(st, pos++, va.getAssessedValue());
				st.executeUpdate();
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(st);
		}

		// Reading back returns the stored rows, ordered by id, with their assigned ids and
		// timestamps.
		ValueAssessments result = getAll(conn, locale, type, id);
		_logger.exiting(CLS, methodName, result);
		return result;
	}
}
