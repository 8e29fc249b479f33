/*
 * Answers whether a deployment may move between two statuses named by stereotype, by counting
 * matching rows in the transitions table. The caller owns the connection: the method closes only
 * its result set and statement, and a SQL failure is logged with the query and rethrown as a
 * DATABASE_ERROR DAOException.
 */
package com.ibm.fci.dao.config;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The allowed changes of deployment status (CFCONFIG.DEPLOYMENT_STATUS_TRANSITIONS), for example
 * submitted to approved or rejected.
 */
public class DeploymentStatusTransitionsDAO {

	/**
	 * Passed as the source class to each entering, exiting and exception log call.
	 */
	private static final String CLS = DeploymentStatusTransitionsDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(DeploymentStatusTransitionsDAO.class.getPackage().getName());

	/**
	 * True when a deployment in status fromState (stereotype) may change to toState.
	 */
	public static boolean stateChangeAllowed(Connection conn, String fromState, String toState) throws DAOException {
		final String methodName = "stateChangeAllowed";
		_logger.entering(CLS, methodName, new Object[] { conn, fromState, toState });

		boolean result = false;
		// The status table is joined twice, as F for the from end and S for the to end, so both
		// ends are matched by stereotype instead of by id.
		String query = "SELECT COUNT(*) FROM CFCONFIG.DEPLOYMENT_STATUS_TRANSITIONS T "
				+ "INNER JOIN CFCONFIG.DEPLOYMENT_STATUS F ON T.FROM_STATUS_ID = F.DEPLOYMENT_STATUS_ID "
				+ "INNER JOIN CFCONFIG.DEPLOYMENT_STATUS S ON T.TO_STATUS_ID = S.DEPLOYMENT_STATUS_ID "
				+ "WHERE F.STEREOTYPE = ? AND S.STEREOTYPE = ?";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setString(st, 1, fromState);
			DBManager.setString(st, 2, toState);
			rs = st.executeQuery();
			if (rs.next()) {
				// COUNT(*) without GROUP BY yields one row, so any count of 1 or more gives true;
				// unknown stereotypes give 0 and false.
				result = rs.getLong(1) > 0;
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// The connection is left open for the caller.
			DBManager.close(rs);
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}
}
