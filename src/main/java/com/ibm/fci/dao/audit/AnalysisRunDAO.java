/*
 * Inserts rows of analysis runs and copies the generated id back onto the POJO. The one-argument
 * insert obtains a connection, turns auto-commit off and delegates to the two-argument insert. It
 * then commits or rolls back in its finally block and returns the connection. The two-argument
 * insert works on the caller's connection and issues no commit, so the caller owns the
 * transaction.
 */
package com.ibm.fci.dao.audit;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.audit.pojo.AnalysisRunPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The runs of the deployed analyses (CFAUDIT.ANALYSIS_RUN).
 */
public class AnalysisRunDAO {

	private static final String CLS = AnalysisRunDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(AnalysisRunDAO.class.getPackage().getName());

	/**
	 * Inserts the run in its own transaction and sets its id.
	 */
	public static void insert(AnalysisRunPOJO run) throws DAOException, DAOInputException {
		final String methodName = "insert";
		Connection conn = null;
		boolean success = false;
		try {
			conn = DBManager.getConnection();
			// With auto-commit off, the insert becomes permanent only through commitOrRollback in
			// the finally block.
			conn.setAutoCommit(false);
			insert(conn, run);
			// success is set only after the delegate returns, so a DAOInputException from date
			// parsing also passes through the finally block with success false.
			success = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// The transaction is ended before the connection is handed back.
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Inserts the run on the caller's connection and sets its id. Start and end are ISO 8601 text; a
	 * text that does not parse gives DATE_PARSING_ERR.
	 */
	public static void insert(Connection conn, AnalysisRunPOJO run) throws DAOException, DAOInputException {
		final String methodName = "insert";
		_logger.entering(CLS, methodName, new Object[] { conn, run });

		String query = "INSERT INTO CFAUDIT.ANALYSIS_RUN (ANALYSIS_ELEMENT_ID, VERSION, DATA_IMPORT_ID, RUN_START, RUN_END, RUN_SUCCEEDED, RESPONSE_ENDPOINT) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			// pos advances once per bind, keeping the binds in the same order as the column list
			// in the query.
			int pos = 1;
			DBManager.setLong(st, pos++, run.getAnalysisElementId());
			DBManager.setLong(st, pos++, run.getVersion());
			DBManager.setLong(st, pos++, run.getDataImportId());
			// A null or unparsable ISO text is handled by convertFromISOFormat, which raises a
			// CFException naming the field ("runStart" or "runEnd").
			DBManager.setTimestamp(st, pos++, StringUtils.convertFromISOFormat("runStart", run.getRunStart()));
			DBManager.setTimestamp(st, pos++, StringUtils.convertFromISOFormat("runEnd", run.getRunEnd()));
			DBManager.setInt(st, pos++, run.getRunSucceeded());
			DBManager.setString(st, pos++, run.getResponseEndpoint());
			st.executeUpdate();
			rs = st.getGeneratedKeys();
			rs.next();
			run.setId(rs.getLong(1));
		} catch (CFException e) {
			// Parse failures keep their reason code and arguments but surface as input errors,
			// while SQL failures below become DATABASE_ERROR.
			throw new DAOInputException(e.getReasonCode(), e.getArgs());
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName, run);
	}
}
