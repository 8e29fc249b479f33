/*
 * Stores a tree of assessment results on the caller's connection without committing. insert
 * resolves the context and value stereotypes to ids and writes the result row. It then writes the
 * object references and properties of the result, and finally recurses into the children with the
 * new id as their parent. updateState writes only the processed status of one row.
 * getAssessmentResultsDetail reads the references and properties back, mapping type ids to
 * stereotypes through a join. objectTypeId is the shared lookup that turns an ObjectType into its
 * OBJECT_TYPE id, or rejects it.
 */
package com.ibm.fci.dao.audit;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.analysis.message.AssessmentResult;
import com.ibm.fci.analysis.message.ResultDetails;
import com.ibm.fci.analysis.message.ResultProperty;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;

/**
 * The assessment results of the analysis runs (CFAUDIT.ASSESSMENT_RESULTS) with their details:
 * the objects a result refers to (CFAUDIT.ASSESSMENT_RESULT_OBJECT_REF) and its properties
 * (CFAUDIT.ASSESSMENT_RESULT_PROPERTY). Child results point to their parent result.
 */
public class AssessmentResultsDAO {

	private static final String CLS = AssessmentResultsDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(AssessmentResultsDAO.class.getPackage().getName());

	/**
	 * Inserts a result of the run, its details and its children on the caller's connection, and
	 * sets the ids of the results. The context must be known; the value (a fraud assessment value
	 * stereotype) may be null; a missing timestamp is the time of the insert.
	 */
	public static void insert(Connection conn, long analysisRunId, AssessmentResult result, Long parentId) throws DAOException, DAOInputException {
		final String methodName = "insert";
		_logger.entering(CLS, methodName, new Object[] { conn, analysisRunId, result, parentId });

		// A null context short-circuits to null, so a missing context and an unknown one both end
		// in the same INVALID_FRAUD_ASSESSMENT_CONTEXT error.
		GenericTypePOJO context = result.getContext() == null ? null
				: GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, result.getContext());
		if (context == null) {
			throw new DAOInputException(CFReason.INVALID_FRAUD_ASSESSMENT_CONTEXT, result.getContext());
		}
		// valueId stays null when no value is given, and the column is bound as SQL NULL. A value
		// that is given but unknown is refused.
		Long valueId = null;
		if (result.getValue() != null) {
			GenericTypePOJO value = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.FRAUD_ASSESSMENT_VALUE, result.getValue());
			if (value == null) {
				throw new DAOInputException(CFReason.INVALID_FRAUD_ASSESSMENT_VALUE, result.getValue());
			}
			valueId = value.getId();
		}
		ObjectRef focal = result.getFocalObjectRef();

		String query = "INSERT INTO CFAUDIT.ASSESSMENT_RESULTS (ANALYSIS_RUN_ID, PARENT_RESULT_ID, OBJECT_ID, OBJECT_TYPE_ID, NAME, DESCRIPTION, "
				+ "CONTEXT_ID, FRAUD_ASSESSMENT_VALUE_ID, ASSESSMENT_SCORE, TIMESTAMP) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			// The timestamp is worked out before the statement is prepared. A missing timestamp
			// becomes the current time, and an unparsable one raises a CFException that is caught
			// at 357.
			Calendar timestamp = result.getTimestamp() == null ? Calendar.getInstance()
					: StringUtils.convertFromISOFormat("timestamp", result.getTimestamp());
			_logger.fine(query);
			st = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			int pos = 1;
			// The run id is a primitive and is always bound. parentId is null for a top-level
			// result and the parent's generated id for a child.
			st.setLong(pos++, analysisRunId);
			DBManager.setLong(st, pos++, parentId);
			// A result without a focal object stores both OBJECT_ID and OBJECT_TYPE_ID as NULL.
			// The type is looked up only when the focal object is present.
			DBManager.setLong(st, pos++, focal == null ? null : focal.getObjectID());
			DBManager.setLong(st, pos++, focal == null ? null : objectTypeId(conn, focal.getObjectType()));
			DBManager.setString(st, pos++, result.getName());
			DBManager.setString(st, pos++, result.getDescription());
			DBManager.setLong(st, pos++, context.getId());
			DBManager.setLong(st, pos++, valueId);
			DBManager.setBigDecimal(st, pos++, result.getScore());
			DBManager.setTimestamp(st, pos++, timestamp);
			st.executeUpdate();
			rs = st.getGeneratedKeys();
			rs.next();
			// The id is set before any detail row is written, because the reference and property
			// rows and the children all need it.
			result.setId(rs.getLong(1));
			// The first statement is closed here because both variables are reused for the detail
			// inserts.
			DBManager.close(rs);
			DBManager.close(st);

			ResultDetails details = result.getResultDetails();
			if (details != null) {
				query = "INSERT INTO CFAUDIT.ASSESSMENT_RESULT_OBJECT_REF (ASSESSMENT_RESULT_ID, OBJECT_ID, OBJECT_TYPE_ID) VALUES (?, ?, ?)";
				_logger.fine(query);
				st = conn.prepareStatement(query);
				// Each reference is inserted with its own executeUpdate on the one statement, and
				// its object type is looked up again per row.
				for (ObjectRef ref : details.getObjectRefs()) {
					DBManager.setLong(st, 1, result.getId());
					DBManager.setLong(st, 2, ref.getObjectID());
					DBManager.setLong(st, 3, objectTypeId(conn, ref.getObjectType()));
					st.executeUpdate();
				}
				DBManager.close(st);
				query = "INSERT INTO CFAUDIT.ASSESSMENT_RESULT_PROPERTY (ASSESSMENT_RESULT_ID, PROPERTY_TYPE, PROPERTY_VALUE, PROPERTY_FORM) VALUES (?, ?, ?, ?)";
				_logger.fine(query);
				st = conn.prepareStatement(query);
				// This last statement is closed in the finally block rather than inline.
				for (ResultProperty property : details.getResultProperties()) {
					DBManager.setLong(st, 1, result.getId());
					DBManager.setString(st, 2, property.getPropertyType());
					DBManager.setString(st, 3, property.getPropertyValue());
					DBManager.setString(st, 4, property.getPropertyForm());
					st.executeUpdate();
				}
			}
		} catch (CFException e) {
			throw new DAOInputException(e.getReasonCode(), e.getArgs());
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}

		// Children are inserted after the finally block, so this result's statements are already
		// closed before recursing. Insertion is depth-first, parent before children, so each
		// PARENT_RESULT_ID names a row that already exists.
		if (result.getChildren() != null) {
			for (AssessmentResult child : result.getChildren()) {
				insert(conn, analysisRunId, child, result.getId());
			}
		}
		_logger.exiting(CLS, methodName);
	}

	/**
	 * Stores the processed status of the result with the id of the given one.
	 */
	public static void updateState(Connection conn, AssessmentResult result) throws DAOException {
		final String methodName = "updateState";
		_logger.entering(CLS, methodName, new Object[] { conn, result });

		String query = "UPDATE CFAUDIT.ASSESSMENT_RESULTS SET PROCESSED = ? WHERE ASSESSMENT_RESULT_ID = ?";
		PreparedStatement st = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			// A null status writes NULL; otherwise the enum's value() string is stored.
			DBManager.setString(st, 1, result.getProcessedStatus() == null ? null : result.getProcessedStatus().value());
			DBManager.setLong(st, 2, result.getId());
			// The row count is not checked, so an id with no row updates nothing and raises no
			// error.
			st.executeUpdate();
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName);
	}

	/**
	 * The details stored with a result: its object references and properties.
	 */
	public static ResultDetails getAssessmentResultsDetail(Connection conn, Long assessmentResultId) throws DAOException {
		final String methodName = "getAssessmentResultsDetail";
		_logger.entering(CLS, methodName, new Object[] { conn, assessmentResultId });

		// The details start empty and are returned as is when the result has no references or
		// properties.
		ResultDetails details = new ResultDetails();
		// The inner join drops any reference whose OBJECT_TYPE_ID has no row in OBJECT_TYPE.
		String query = "SELECT R.OBJECT_ID, T.STEREOTYPE FROM CFAUDIT.ASSESSMENT_RESULT_OBJECT_REF R "
				+ "INNER JOIN CFFACT.OBJECT_TYPE T ON R.OBJECT_TYPE_ID = T.OBJECT_TYPE_ID WHERE R.ASSESSMENT_RESULT_ID = ?";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, assessmentResultId);
			rs = st.executeQuery();
			while (rs.next()) {
				// The stereotype text is turned back into an ObjectType with fromValue, the
				// reverse of objectTypeId.
				details.getObjectRefs().add(new ObjectRef(DBManager.getLong(rs, 1), ObjectType.fromValue(DBManager.getString(rs, 2))));
			}
			DBManager.close(rs);
			DBManager.close(st);

			query = "SELECT PROPERTY_TYPE, PROPERTY_VALUE, PROPERTY_FORM FROM CFAUDIT.ASSESSMENT_RESULT_PROPERTY WHERE ASSESSMENT_RESULT_ID = ?";
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, assessmentResultId);
			rs = st.executeQuery();
			while (rs.next()) {
				ResultProperty property = new ResultProperty();
				property.setPropertyType(DBManager.getString(rs, 1));
				property.setPropertyValue(DBManager.getString(rs, 2));
				property.setPropertyForm(DBManager.getString(rs, 3));
				details.getResultProperties().add(property);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName, details);
		return details;
	}

	/**
	 * A null type and an unknown stereotype both throw INVALID_OBJECT_TYPE, with null or the
	 * unknown value as the argument.
	 */
	private static Long objectTypeId(Connection conn, ObjectType type) throws DAOException, DAOInputException {
		GenericTypePOJO gtp = type == null ? null : GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.OBJECT_TYPE, type.value());
		if (gtp == null) {
			throw new DAOInputException(CFReason.INVALID_OBJECT_TYPE, type == null ? null : type.value());
		}
		return gtp.getId();
	}
}
