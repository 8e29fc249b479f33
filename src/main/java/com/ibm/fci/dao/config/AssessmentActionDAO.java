/*
 * Reads and writes assessment actions, where each action links a fraud assessment context, a fraud
 * assessment value and an action type, and owns a list of name/value entries. Both reads go
 * through read(), which loads the actions and then each action's values on the connection it is
 * given. insert(action) runs the private insert in its own transaction. update deletes every value
 * and action of a context and reinserts the given actions in one transaction. Stereotypes are
 * turned into ids by resolve, which rejects unknown or null ones with UNKNOWN_STEREOTYPE.
 */
package com.ibm.fci.dao.config;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.pojo.AssessmentActionPOJO;
import com.ibm.fci.dao.config.pojo.AssessmentActionValue;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The assessment actions (CFCONFIG.ASSESSMENT_ACTION with their values in
 * CFCONFIG.ASSESSMENT_ACTION_VALUE): which action types run for the results of a fraud assessment
 * context that have a given fraud assessment value.
 */
public class AssessmentActionDAO {

	private static final String CLS = AssessmentActionDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(AssessmentActionDAO.class.getPackage().getName());

	/**
	 * The trailing space lets callers append a WHERE clause directly. read() depends on the column
	 * order: action id, context, value, type.
	 */
	private static final String SELECT = "SELECT A.ASSESSMENT_ACTION_ID, C.STEREOTYPE, V.STEREOTYPE, T.STEREOTYPE FROM CFCONFIG.ASSESSMENT_ACTION A "
			+ "INNER JOIN CFFACT.FRAUD_ASSESSMENT_CONTEXT C ON A.CONTEXT_ID = C.CONTEXT_ID "
			+ "INNER JOIN CFFACT.FRAUD_ASSESSMENT_VALUE V ON A.FRAUD_ASSESSMENT_VALUE_ID = V.FRAUD_ASSESSMENT_VALUE_ID "
			+ "INNER JOIN CFCONFIG.ASSESSMENT_ACTION_TYPE T ON A.ASSESSMENT_ACTION_TYPE_ID = T.ASSESSMENT_ACTION_TYPE_ID ";

	/**
	 * All actions of the context with this id.
	 */
	public static List<AssessmentActionPOJO> getAssessmentActionsByContextId(Long contextId) throws DAOException {
		final String methodName = "getAssessmentActionsByContextId";
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			// read() closes its own statements; the pooled connection is handed back in finally.
			return read(conn, SELECT + "WHERE A.CONTEXT_ID = ? ORDER BY A.ASSESSMENT_ACTION_ID", contextId);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * The actions to run for a result of this context (stereotype) and fraud assessment value
	 * (stereotype); empty when there are none or either is null.
	 */
	public static List<AssessmentActionPOJO> lookup(Connection conn, String context, String value) throws DAOException {
		// Returns early without touching the database. The caller's connection is used but not
		// returned here, so the caller keeps ownership of it.
		if (context == null || value == null) {
			return new ArrayList<AssessmentActionPOJO>();
		}
		return read(conn, SELECT + "WHERE C.STEREOTYPE = ? AND V.STEREOTYPE = ? ORDER BY A.ASSESSMENT_ACTION_ID", context, value);
	}

	/**
	 * Adds one action in its own transaction.
	 */
	public static void insert(AssessmentActionPOJO action) throws DAOException, DAOInputException {
		final String methodName = "insert";
		Connection conn = null;
		// success becomes true only after the whole insert has finished. Any exception, including
		// DAOInputException, leaves it false, and commitOrRollback then rolls back.
		boolean success = false;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			insert(conn, action);
			success = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Replaces all actions of the context (stereotype) with the given ones, in one transaction; an
	 * empty list removes them all.
	 */
	public static void update(String context, List<AssessmentActionPOJO> actions) throws DAOException, DAOInputException {
		final String methodName = "update";
		_logger.entering(CLS, methodName, new Object[] { context, actions });

		Connection conn = null;
		boolean success = false;
		PreparedStatement st = null;
		String query = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			// The context is resolved before anything is deleted, so an unknown context throws
			// with no rows touched.
			Long contextId = resolve(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, context);
			// Values are removed before their actions because the values are found through the
			// actions of this context. Once the actions are deleted, this subquery would no longer
			// select their values.
			query = "DELETE FROM CFCONFIG.ASSESSMENT_ACTION_VALUE WHERE ASSESSMENT_ACTION_ID IN "
					+ "(SELECT ASSESSMENT_ACTION_ID FROM CFCONFIG.ASSESSMENT_ACTION WHERE CONTEXT_ID = ?)";
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, contextId);
			st.executeUpdate();
			// The first statement is closed here because st is reassigned; finally closes only the
			// last one.
			DBManager.close(st);
			query = "DELETE FROM CFCONFIG.ASSESSMENT_ACTION WHERE CONTEXT_ID = ?";
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, contextId);
			st.executeUpdate();
			// Each action is inserted with the context it carries itself. With an empty list, only
			// the deletes take effect.
			for (AssessmentActionPOJO action : actions) {
				insert(conn, action);
			}
			success = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(st);
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName);
	}

	/**
	 * Runs on the caller's connection and neither commits nor returns it. All three stereotypes
	 * are resolved before any insert, so an unknown one throws before a row is written. The action
	 * row is written first; its generated key then becomes ASSESSMENT_ACTION_ID for each value
	 * row.
	 */
	private static void insert(Connection conn, AssessmentActionPOJO action) throws DAOException, DAOInputException {
		final String methodName = "insert";
		_logger.entering(CLS, methodName, new Object[] { conn, action });

		Long contextId = resolve(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, action.getContext());
		Long valueId = resolve(conn, StereotypeLookupType.FRAUD_ASSESSMENT_VALUE, action.getValue());
		Long typeId = resolve(conn, StereotypeLookupType.ASSESSMENT_ACTION_TYPE, action.getType());

		PreparedStatement st = null;
		ResultSet rs = null;
		String query = "INSERT INTO CFCONFIG.ASSESSMENT_ACTION (CONTEXT_ID, FRAUD_ASSESSMENT_VALUE_ID, ASSESSMENT_ACTION_TYPE_ID) VALUES (?, ?, ?)";
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			DBManager.setLong(st, 1, contextId);
			DBManager.setLong(st, 2, valueId);
			DBManager.setLong(st, 3, typeId);
			st.executeUpdate();
			rs = st.getGeneratedKeys();
			// The insert of one row is expected to yield exactly one generated key, which is read
			// from the first row.
			rs.next();
			long id = rs.getLong(1);
			// Closed early because rs and st are reused for the value inserts, and finally closes
			// only the last ones.
			DBManager.close(rs);
			DBManager.close(st);

			query = "INSERT INTO CFCONFIG.ASSESSMENT_ACTION_VALUE (ASSESSMENT_ACTION_ID, TYPE, NAME, DESCRIPTION, VALUE) VALUES (?, ?, ?, ?, ?)";
			_logger.fine(query);
			// One prepared statement is rebound and executed once per value; an action with no
			// values writes no value rows.
			st = conn.prepareStatement(query);
			for (AssessmentActionValue value : action.getValues()) {
				st.setLong(1, id);
				DBManager.setString(st, 2, value.getType());
				DBManager.setString(st, 3, value.getName());
				DBManager.setString(st, 4, value.getDescription());
				DBManager.setString(st, 5, value.getValue());
				st.executeUpdate();
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName);
	}

	/**
	 * Maps a stereotype of the given lookup type to its id. A null stereotype is not looked up and
	 * fails like an unknown one, and the exception names the stereotype and the type's table.
	 */
	private static Long resolve(Connection conn, StereotypeLookupType type, String stereotype) throws DAOException, DAOInputException {
		GenericTypePOJO gtp = stereotype == null ? null : GenericTypeDAO.getByStereotype(conn, type, stereotype);
		if (gtp == null) {
			throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, stereotype, type.getTable());
		}
		return gtp.getId();
	}

	/**
	 * Works in two phases. The first collects the actions and, in a parallel list, their ids, so
	 * ids[i] belongs to result[i]. The second runs the value query once per action, reusing one
	 * statement. For example, 3 actions cost 1 + 3 queries, and values are added in
	 * ASSESSMENT_ACTION_VALUE_ID order.
	 */
	private static List<AssessmentActionPOJO> read(Connection conn, String query, Object... params) throws DAOException {
		final String methodName = "read";
		_logger.entering(CLS, methodName, new Object[] { conn, query, params });

		List<AssessmentActionPOJO> result = new ArrayList<AssessmentActionPOJO>();
		List<Long> ids = new ArrayList<Long>();
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			// Parameters are bound positionally with setObject, in the order the caller passed
			// them.
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			rs = st.executeQuery();
			while (rs.next()) {
				AssessmentActionPOJO action = new AssessmentActionPOJO();
				ids.add(DBManager.getLong(rs, 1));
				action.setContext(DBManager.getString(rs, 2));
				action.setValue(DBManager.getString(rs, 3));
				action.setType(DBManager.getString(rs, 4));
				result.add(action);
			}
			// The first result set and statement are closed before the variables are reused for
			// the value query.
			DBManager.close(rs);
			DBManager.close(st);

			query = "SELECT TYPE, NAME, DESCRIPTION, VALUE FROM CFCONFIG.ASSESSMENT_ACTION_VALUE WHERE ASSESSMENT_ACTION_ID = ? ORDER BY ASSESSMENT_ACTION_VALUE_ID";
			st = conn.prepareStatement(query);
			for (int i = 0; i < ids.size(); i++) {
				st.setLong(1, ids.get(i));
				rs = st.executeQuery();
				while (rs.next()) {
					AssessmentActionValue value = new AssessmentActionValue();
					value.setType(DBManager.getString(rs, 1));
					value.setName(DBManager.getString(rs, 2));
					value.setDescription(DBManager.getString(rs, 3));
					value.setValue(DBManager.getString(rs, 4));
					result.get(i).getValues().add(value);
				}
				// Each per-action result set is closed before the next executeQuery on the same
				// statement.
				DBManager.close(rs);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}
}
