/*
 * Lists every assessment action handler together with its action type's stereotype, one
 * AssessmentActionHandler per handler row, read on a pooled connection that finally always
 * returns.
 */
package com.ibm.fci.dao.config;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.config.pojo.AssessmentActionHandler;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The handler classes that run each assessment action type (CFCONFIG.ASSESSMENT_ACTION_HANDLER);
 * a type may have several handlers.
 */
public class AssessmentActionHandlerDAO {

	private static final String CLS = AssessmentActionHandlerDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(AssessmentActionHandlerDAO.class.getPackage().getName());

	/**
	 * All handlers, by action type stereotype, in the order they were configured.
	 */
	public static List<AssessmentActionHandler> getAll() throws DAOException {
		final String methodName = "getAll";
		_logger.entering(CLS, methodName);

		List<AssessmentActionHandler> result = new ArrayList<AssessmentActionHandler>();
		// Ordering by stereotype and then handler id keeps the handlers of one type adjacent and
		// in id order. A type with several handlers yields several entries with the same
		// stereotype.
		String query = "SELECT T.STEREOTYPE, H.HANDLER FROM CFCONFIG.ASSESSMENT_ACTION_HANDLER H "
				+ "INNER JOIN CFCONFIG.ASSESSMENT_ACTION_TYPE T ON H.ASSESSMENT_ACTION_TYPE_ID = T.ASSESSMENT_ACTION_TYPE_ID "
				+ "ORDER BY T.STEREOTYPE, H.ASSESSMENT_ACTION_HANDLER_ID";
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = DBManager.getConnection();
			_logger.fine(query);
			st = conn.prepareStatement(query);
			rs = st.executeQuery();
			while (rs.next()) {
				// Only the stereotype and the handler are read; the handler row id is used just
				// for ordering.
				AssessmentActionHandler handler = new AssessmentActionHandler();
				handler.setStereotype(DBManager.getString(rs, 1));
				handler.setHandler(DBManager.getString(rs, 2));
				result.add(handler);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}
}
