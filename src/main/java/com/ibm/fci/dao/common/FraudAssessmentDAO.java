/*
 * Reads and stores fraud assessments for six object types, each kept in its own table named by
 * FraudAssessmentType. getLatestByContext keeps the newest assessment per context.
 * getObjectMarkers derives two flags from one aggregate query. The list insert maps each result's
 * ObjectType onto a FraudAssessmentType, checks through BaseDAO.isExist that the object exists,
 * then calls the connection insert, which resolves context, value and disposition ids through
 * GenericTypeDAO before its INSERT. Only the list insert opens and ends its own transaction. Table
 * and column names come from the enum and are joined into the SQL text; ids and stereotypes are
 * bound as parameters.
 */
package com.ibm.fci.dao.common;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.pojo.FraudAssessment;
import com.ibm.fci.dao.common.pojo.FraudAssessmentResult;
import com.ibm.fci.dao.common.pojo.FraudAssessments;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Fraud assessments of fact objects: each object type keeps its assessments in a table of its own
 * (FraudAssessmentType), one row per assessment with its context, score, fraud assessment value and
 * optional disposition.
 */
public class FraudAssessmentDAO extends BaseDAO {

	private static final String CLS = FraudAssessmentDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(FraudAssessmentDAO.class.getPackage().getName());

	/**
	 * The disposition stereotype that marks an assessment as confirmed fraud.
	 */
	private static final String CONFIRMED_DISPOSITION = "confirmed";

	/**
	 * Each constant names the assessment table of one object type, its object id column and the
	 * object's own table.
	 */
	public static enum FraudAssessmentType {
		/**
		 * getTableName and getIdColumn are joined into the SQL text of every query here. In this
		 * file, getObjectTable is read only by the existence check in the list insert.
		 */
		PARTY("CFFACT.PARTY_FRAUD_ASSESSMENT", "PARTY_ID", "CFFACT.PARTY"),
		ACCOUNT("CFFACT.ACCOUNT_FRAUD_ASSESSMENT", "ACCOUNT_ID", "CFFACT.ACCOUNT"),
		EVENT("CFFACT.EVENT_FRAUD_ASSESSMENT", "EVENT_ID", "CFFACT.EVENT"),
		TRANSACTION("CFFACT.TRANSACTION_FRAUD_ASSESSMENT", "TRANSACTION_ID", "CFFACT.TRANSACTION_RECORDS"),
		PHYS_OBJ("CFFACT.PHYSICAL_OBJECT_FRAUD_ASSESSMENT", "OBJECT_ID", "CFFACT.PHYSICAL_OBJECT"),
		GROUP("CFFACT.GROUP_FRAUD_ASSESSMENT", "GROUP_ID", "CFFACT.GEN_GROUP");

		private final String tableName;
		private final String idColumn;
		private final String objectTable;

		private FraudAssessmentType(String tableName, String idColumn, String objectTable) {
			this.tableName = tableName;
			this.idColumn = idColumn;
			this.objectTable = objectTable;
		}

		public String getTableName() {
			return tableName;
		}

		public String getIdColumn() {
			return idColumn;
		}

		public String getObjectTable() {
			return objectTable;
		}
	}

	/**
	 * The latest assessment of the object in each context, or only in the given context when
	 * contextId is not null; null when there is none.
	 */
	public static FraudAssessments getLatestByContext(Connection conn, FraudAssessmentType type, Long objectId, Long contextId)
			throws DAOException {
		String methodName = "getLatestByContext";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, type, objectId, contextId });
		}

		FraudAssessments result = new FraudAssessments();
		// The inner join drops any assessment whose context row is missing. The left joins keep
		// assessments with no value or disposition and leave those stereotypes null. The second
		// sort key decides between assessments with the same timestamp: the higher
		// FRAUD_ASSESSMENT_ID comes first.
		String query = "SELECT F.FRAUD_ASSESSMENT_ID, F.NAME, F.DESCRIPTION, F.CONTEXT_ID, C.STEREOTYPE, F.ASSESSMENT_SCORE, "
				+ "F.FRAUD_ASSESSMENT_VALUE_ID, V.STEREOTYPE, F.ASSESSMENT_TIMESTAMP, D.STEREOTYPE FROM " + type.getTableName() + " F "
				+ "INNER JOIN CFFACT.FRAUD_ASSESSMENT_CONTEXT C ON F.CONTEXT_ID = C.CONTEXT_ID "
				+ "LEFT OUTER JOIN CFFACT.FRAUD_ASSESSMENT_VALUE V ON F.FRAUD_ASSESSMENT_VALUE_ID = V.FRAUD_ASSESSMENT_VALUE_ID "
				+ "LEFT OUTER JOIN CFFACT.FRAUD_ASSESSMENT_DISPOSITION D ON F.DISPOSITION_ID = D.DISPOSITION_ID "
				+ "WHERE F." + type.getIdColumn() + " = ?" + (contextId != null ? " AND F.CONTEXT_ID = ?" : "")
				+ " ORDER BY F.ASSESSMENT_TIMESTAMP DESC, F.FRAUD_ASSESSMENT_ID DESC";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, objectId);
			// Parameter 2 is bound only when the context clause was appended, which keeps
			// placeholders and bindings in step.
			if (contextId != null) {
				DBManager.setLong(st, 2, contextId);
			}
			rs = st.executeQuery();
			// Rows come newest first, so the first row of each context is its latest assessment.
			Set<Long> contexts = new HashSet<Long>();
			while (rs.next()) {
				int pos = 1;
				FraudAssessment fa = new FraudAssessment();
				fa.setId(DBManager.getLong(rs, pos++));
				fa.setName(DBManager.getString(rs, pos++));
				fa.setDescription(DBManager.getString(rs, pos++));
				fa.setContextId(DBManager.getLong(rs, pos++));
				fa.setContext(DBManager.getString(rs, pos++));
				fa.setAssessmentScore(DBManager.getBigDecimal(rs, pos++, 2));
				fa.setFraudAssessmentValueId(DBManager.getLong(rs, pos++));
				fa.setValue(DBManager.getString(rs, pos++));
				fa.setAssessmentTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
				String disposition = DBManager.getString(rs, pos++);
				if (disposition != null) {
					Stereotype dst = new Stereotype(StereotypeLookupType.FRAUD_ASSESSMENT_DISPOSITION);
					dst.setValue(disposition);
					fa.setDisposition(dst);
				}
				// HashSet.add returns false for a context already seen, so older rows of that
				// context are skipped. For example, rows (context 5 at t3), (7 at t2), (5 at t1)
				// keep the first two.
				if (contexts.add(fa.getContextId())) {
					result.addFraudAssessment(fa);
				}
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}

		// This relies on getFraudAssessment() being null when nothing was added, which turns an
		// empty result into null.
		if (result.getFraudAssessment() == null) {
			result = null;
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Markers over all assessments of the object: "positive" when any assessment has a fraud
	 * assessment value that is a detection, "confirmed" when any has the confirmed disposition.
	 */
	public static Map<String, Boolean> getObjectMarkers(Connection conn, FraudAssessmentType type, Long objectId) throws DAOException {
		String methodName = "getObjectMarkers";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, type, objectId });
		}

		Map<String, Boolean> result = new HashMap<String, Boolean>();
		// COUNT of a column counts only non-null values. The conditions sit in the ON clauses, so
		// an assessment that does not match is kept with null joined columns rather than dropped.
		// For example, three assessments with one detection value and no confirmed disposition
		// give counts 1 and 0, so positive is true and confirmed is false.
		String query = "SELECT COUNT(V.FRAUD_ASSESSMENT_VALUE_ID), COUNT(D.DISPOSITION_ID) FROM " + type.getTableName() + " F "
				+ "LEFT OUTER JOIN CFFACT.FRAUD_ASSESSMENT_VALUE V ON F.FRAUD_ASSESSMENT_VALUE_ID = V.FRAUD_ASSESSMENT_VALUE_ID AND V.IS_DETECTION = 1 "
				+ "LEFT OUTER JOIN CFFACT.FRAUD_ASSESSMENT_DISPOSITION D ON F.DISPOSITION_ID = D.DISPOSITION_ID AND D.STEREOTYPE = ? "
				+ "WHERE F." + type.getIdColumn() + " = ?";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			// Bound in placeholder order: the disposition placeholder in the join comes before the
			// object id in WHERE.
			DBManager.setString(st, 1, CONFIRMED_DISPOSITION);
			DBManager.setLong(st, 2, objectId);
			rs = st.executeQuery();
			// An aggregate with no GROUP BY returns exactly one row, with counts 0 when there are
			// no assessments, so the result of next() needs no check.
			rs.next();
			result.put("positive", Boolean.valueOf(rs.getLong(1) > 0));
			result.put("confirmed", Boolean.valueOf(rs.getLong(2) > 0));
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}

		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Stores the assessments, each on the object it names, in one transaction. The object type must
	 * be one that has assessments and the object must exist.
	 */
	public static void insert(ULocale locale, List<FraudAssessmentResult> results) throws DAOException, DAOInputException {
		String methodName = "insert";
		_logger.entering(CLS, methodName, new Object[] { locale, results });

		Connection conn = null;
		boolean commit = false;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			// Null entries are skipped. Any refused entry throws before commit is set, so the
			// assessments stored earlier in the call are rolled back too.
			for (FraudAssessmentResult result : results) {
				if (result == null) {
					continue;
				}
				if (result.getObjectType() == null) {
					throw new DAOInputException(CFReason.MISSING_ARG, "objectType");
				}
				FraudAssessmentType type = null;
				// Any ObjectType outside these six is refused with its value in the message.
				switch (result.getObjectType()) {
				case PARTY:
					type = FraudAssessmentType.PARTY;
					break;
				case ACCOUNT:
					type = FraudAssessmentType.ACCOUNT;
					break;
				case EVENT:
					type = FraudAssessmentType.EVENT;
					break;
				case TRANSACTION:
					type = FraudAssessmentType.TRANSACTION;
					break;
				case PHYSICAL_OBJECT:
					type = FraudAssessmentType.PHYS_OBJ;
					break;
				case GROUP:
					type = FraudAssessmentType.GROUP;
					break;
				default:
					throw new DAOInputException(CFReason.INVALID_OBJECT_TYPE, result.getObjectType().value());
				}
				// The existence check takes no row lock. A null object id skips isExist and is
				// reported as "null".
				if (result.getObjectId() == null || !isExist(conn, type.getObjectTable(), type.getIdColumn(), result.getObjectId().longValue(), false)) {
					throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, String.valueOf(result.getObjectId()));
				}
				// The result itself is passed as the assessment, so one object carries both the
				// target and the assessment fields.
				insert(conn, locale, type, result.getObjectId(), result);
			}
			commit = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, commit);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName);
	}

	/**
	 * Stores one assessment of an object. The context and fraud assessment value are taken from
	 * their ids when set, else from their stereotypes; with no time given the assessment is dated
	 * now.
	 */
	public static void insert(Connection conn, ULocale locale, FraudAssessmentType type, Long objectId, FraudAssessment fa)
			throws DAOException, DAOInputException {
		String methodName = "insert";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, type, objectId, fa });
		}

		// An id that is set wins over a stereotype and is not checked against the lookup table
		// here. A context is required: with neither an id nor a stereotype the assessment is
		// refused.
		Long contextId = fa.getContextId();
		if (contextId == null) {
			GenericTypePOJO context = fa.getContext() == null ? null
					: GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, fa.getContext());
			if (context == null) {
				throw new DAOInputException(CFReason.INVALID_FRAUD_ASSESSMENT_CONTEXT, fa.getContext());
			}
			contextId = context.getId();
		}
		Long valueId = fa.getFraudAssessmentValueId();
		// A fraud assessment value is optional: with neither an id nor a stereotype, valueId stays
		// null and the column is stored as NULL.
		if (valueId == null && fa.getValue() != null) {
			GenericTypePOJO value = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.FRAUD_ASSESSMENT_VALUE, fa.getValue());
			if (value == null) {
				throw new DAOInputException(CFReason.INVALID_FRAUD_ASSESSMENT_VALUE, fa.getValue());
			}
			valueId = value.getId();
		}
		Long dispositionId = null;
		if (fa.getDisposition() != null) {
			GenericTypePOJO disposition = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.FRAUD_ASSESSMENT_DISPOSITION, fa.getDisposition());
			if (disposition == null) {
				throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, fa.getDisposition(), StereotypeLookupType.FRAUD_ASSESSMENT_DISPOSITION.getTable());
			}
			dispositionId = disposition.getId();
		}

		String query = "INSERT INTO " + type.getTableName() + " (" + type.getIdColumn()
				+ ", NAME, DESCRIPTION, CONTEXT_ID, ASSESSMENT_SCORE, FRAUD_ASSESSMENT_VALUE_ID, DISPOSITION_ID, ASSESSMENT_TIMESTAMP) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement st = null;
		try {
			// A missing timestamp yields the current time from Calendar.getInstance in the default
			// time zone.
			Calendar timestamp = StringUtils.convertFromISOFormat("assessmentTimestamp", fa.getAssessmentTimestamp());
			if (timestamp == null) {
				timestamp = Calendar.getInstance();
			}
			_logger.fine(query);
			st = conn.prepareStatement(query);
			// The bind order must follow the column list of the INSERT, starting with the object
			// id column from the enum.
			int pos = 1;
			DBManager.setLong(st, pos++, objectId);
			DBManager.setString(st, pos++, fa.getName());
			DBManager.setString(st, pos++, fa.getDescription());
			DBManager.setLong(st, pos++, contextId);
			DBManager.setBigDecimal(st, pos++, fa.getAssessmentScore());
			DBManager.setLong(st, pos++, valueId);
			DBManager.setLong(st, pos++, dispositionId);
			DBManager.setTimestamp(st, pos++, timestamp);
			st.executeUpdate();
		} catch (CFException e) {
			throw new DAOInputException(e.getReasonCode(), e.getArgs());
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName);
	}
}
