package com.ibm.fci.jdbc.utils;

import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.JdbcLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Base of the JDBC helpers of the platform services: the data source, statements with parameters and the
 * closing, commit and rollback of connections and statements. Boolean columns hold "Y" or "N".
 */
public abstract class JdbcUtils {

	private static final ISSLogger logger = JdbcLogger.singleton();

	/**
	 * Null when the JNDI lookup in the constructor failed.
	 */
	protected DataSource iocdbDataSource;

	protected JdbcUtils() {
		final String methodName = "JdbcUtils";
		try {
			logger.traceEntry(this, methodName);
			InitialContext ic = new InitialContext();
			iocdbDataSource = (DataSource) ic.lookup("java:comp/env/jdbc/cfanaldb");
		} catch (Exception e) {
			logger.exception(this, methodName, e);
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	protected String booleanToString(Boolean value) {
		return (value == null) ? null : (value.booleanValue() ? "Y" : "N");
	}

	protected Boolean stringToBoolean(String value) {
		return (value == null) ? null : Boolean.valueOf("Y".equalsIgnoreCase(value.trim()));
	}

	/**
	 * The statement of the SQL with the parameters set in their order.
	 */
	protected PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			stmt.setObject(i + 1, params[i]);
		}
		return stmt;
	}

	/**
	 * Runs an update or delete statement; answers the count of rows it changed.
	 */
	public int execute(String sql, Object... params) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = iocdbDataSource.getConnection();
			stmt = prepare(conn, sql, params);
			return stmt.executeUpdate();
		} finally {
			close(null, stmt, conn);
		}
	}

	protected void commit(Connection conn) throws SQLException {
		if (conn != null && !conn.getAutoCommit()) {
			conn.commit();
		}
	}

	/**
	 * Rolls back the connection's work if it has a transaction of its own; failures are logged.
	 */
	protected void rollback(Connection conn) {
		try {
			if (conn != null && !conn.getAutoCommit()) {
				conn.rollback();
			}
		} catch (SQLException e) {
			logger.exception(this, "rollback", e);
		}
	}

	protected void close(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			logger.exception(this, "close", e);
		}
	}

	protected void close(Statement stmt) {
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			logger.exception(this, "close", e);
		}
	}

	protected void close(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			logger.exception(this, "close", e);
		}
	}

	protected void close(ResultSet rs, Statement stmt, Connection conn) {
		close(rs);
		close(stmt);
		close(conn);
	}
}
