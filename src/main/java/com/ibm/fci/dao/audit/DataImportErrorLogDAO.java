/*
 * Records and reads the SQL failures of data import runs in CFAUDIT.DATA_IMPORT_ERROR_LOG. insert
 * adds one row per failure. getByImportId reads the rows back oldest first, with an optional cap,
 * and getErrorCount counts them without loading any. Each method takes its own connection from
 * DBManager and hands it back in a finally block, so callers pass no connection and share no
 * transaction with these calls. A SQLException is logged with the query text and rethrown as a
 * DAOException with DATABASE_ERROR.
 */
package com.ibm.fci.dao.audit;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.audit.pojo.DataImportErrorLogPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the errors of data import runs in CFAUDIT.DATA_IMPORT_ERROR_LOG, kept in the order they were
 * logged.
 */
public class DataImportErrorLogDAO {
	private static final String CLS = DataImportErrorLogDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(DataImportErrorLogDAO.class.getPackage().getName());

	/**
	 * A run id is required.
	 */
	public static void insert(DataImportErrorLogPOJO error) throws DAOException, DAOInputException {
		final String methodName = "insert";
		// The check runs before a connection is taken, so a missing run id costs no database work.
		// The mapping, band and both texts are bound as given.
		if (error.getImport_id() == null) {
			throw new DAOInputException(CFReason.MISSING_ARG, "import_id");
		}
		Connection conn = null;
		PreparedStatement ps = null;
		String query = "INSERT INTO CFAUDIT.DATA_IMPORT_ERROR_LOG (DATA_IMPORT_ID, MAPPING_ID, SEQUENCE_BAND, SQL_STR, SQL_ERR) "
				+ "VALUES (?,?,?,?,?)";
		try {
			conn = DBManager.getConnection();
			ps = conn.prepareStatement(query);
			// pos follows the column list of the INSERT, so a column added there needs its setter
			// added here in the same place.
			int pos = 1;
			DBManager.setLong(ps, pos++, error.getImport_id());
			DBManager.setLong(ps, pos++, error.getMappingId());
			DBManager.setLong(ps, pos++, error.getSequence_band());
			DBManager.setString(ps, pos++, error.getSql_str());
			DBManager.setString(ps, pos++, error.getSql_err());
			ps.executeUpdate();
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// The statement is closed before the connection is returned, on success and on failure
			// alike.
			DBManager.close(ps);
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * The first count errors of the run, or all of them when count is -1.
	 */
	public static List<DataImportErrorLogPOJO> getByImportId(long importId, long count) throws DAOException {
		final String methodName = "getByImportId";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String query = "SELECT DATA_IMPORT_ID, MAPPING_ID, SEQUENCE_BAND, SQL_STR, SQL_ERR FROM CFAUDIT.DATA_IMPORT_ERROR_LOG "
				+ "WHERE DATA_IMPORT_ID = ? ORDER BY ERROR_LOG_ID";
		List<DataImportErrorLogPOJO> list = new ArrayList<DataImportErrorLogPOJO>();
		try {
			conn = DBManager.getConnection();
			ps = conn.prepareStatement(query);
			DBManager.setLong(ps, 1, importId);
			// JDBC treats setMaxRows(0) as no limit, so a count of 0 also returns every row. A
			// negative count other than -1 makes setMaxRows throw, which ends in a DAOException.
			// For example, count 3 on a run with 10 errors gives the three rows with the lowest
			// ERROR_LOG_ID.
			if (count != -1) {
				ps.setMaxRows((int) count);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				// pos restarts at 1 for each row and follows the SELECT column order.
				int pos = 1;
				DataImportErrorLogPOJO p = new DataImportErrorLogPOJO();
				p.setImport_id(DBManager.getLong(rs, pos++));
				p.setMappingId(DBManager.getLong(rs, pos++));
				p.setSequence_band(DBManager.getLong(rs, pos++));
				p.setSql_str(DBManager.getString(rs, pos++));
				p.setSql_err(DBManager.getString(rs, pos++));
				list.add(p);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
			DBManager.returnConnection(conn);
		}
		return list;
	}

	public static long getErrorCount(long importId) throws DAOException {
		final String methodName = "getErrorCount";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String query = "SELECT COUNT(*) FROM CFAUDIT.DATA_IMPORT_ERROR_LOG WHERE DATA_IMPORT_ID = ?";
		long count = 0;
		try {
			conn = DBManager.getConnection();
			ps = conn.prepareStatement(query);
			DBManager.setLong(ps, 1, importId);
			rs = ps.executeQuery();
			// COUNT(*) yields one row even for a run with no errors, so an unknown id gives 0. The
			// initial 0 only stands if no row comes back.
			if (rs.next()) {
				count = rs.getLong(1);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
			DBManager.returnConnection(conn);
		}
		return count;
	}
}
