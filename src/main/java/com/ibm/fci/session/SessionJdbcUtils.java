/*
 * Holds the SQL of the session settings table and runs it. query turns each row a select finds
 * into a SessionSettings entry, and insert stores a new entry and answers the key the database
 * generated for it. One lazily created instance is shared. Each call takes a connection from
 * iocdbDataSource and hands the result set, statement and connection to close in a finally block,
 * so they are released even when a statement throws.
 */
package com.ibm.fci.session;

import com.ibm.fci.jdbc.utils.JdbcUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The SQL of the session settings (CFCONFIG.SESSION_SETTINGS): one row per entry, its settings as JSON.
 */
class SessionJdbcUtils extends JdbcUtils {

	/**
	 * volatile, so the double-checked locking in singleton never hands another thread a reference
	 * to an instance that is not fully constructed.
	 */
	private static volatile SessionJdbcUtils singleton;

	/**
	 * query reads the columns by position (1 id, 2 uid, 3 namespace, 4 settings), so every select
	 * built on this must keep that column order.
	 */
	static final String SQL_SELECT = "select id, uid, namespace, settings from cfconfig.session_settings s";
	static final String SQL_SELECT_ALL = SQL_SELECT + " order by id";
	static final String SQL_SELECT_BY_ID = SQL_SELECT + " where id=?";
	static final String SQL_SELECT_BY_UID = SQL_SELECT + " where uid=? order by id";
	static final String SQL_SELECT_BY_NAMESPACE = SQL_SELECT + " where uid=? and namespace=? order by id";
	static final String SQL_INSERT = "insert into cfconfig.session_settings (uid, namespace, settings) values (?, ?, ?)";
	/**
	 * The parameters are, in order, namespace, settings and id, and SessionDataService.update
	 * passes them in that order.
	 */
	static final String SQL_UPDATE = "update cfconfig.session_settings set namespace=?, settings=? where id=?";
	static final String SQL_DELETE = "delete from cfconfig.session_settings where id=?";

	private SessionJdbcUtils() {
	}

	static SessionJdbcUtils singleton() {
		if (singleton == null) {
			synchronized (SessionJdbcUtils.class) {
				if (singleton == null) {
					singleton = new SessionJdbcUtils();
				}
			}
		}
		return singleton;
	}

	/**
	 * The entries a select statement finds with the parameters.
	 */
	List<SessionSettings> query(String sql, Object... params) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = iocdbDataSource.getConnection();
			stmt = prepare(conn, sql, params);
			rs = stmt.executeQuery();
			List<SessionSettings> entries = new ArrayList<SessionSettings>();
			while (rs.next()) {
				SessionSettings entry = new SessionSettings();
				// Columns are read by index, not by name, so a change to the select list must be
				// matched here.
				entry.id = rs.getInt(1);
				entry.uid = rs.getString(2);
				entry.namespace = rs.getString(3);
				entry.setSettingsFromString(rs.getString(4));
				entries.add(entry);
			}
			return entries;
		} finally {
			close(rs, stmt, conn);
		}
	}

	/**
	 * Inserts the entry; answers its generated id.
	 */
	int insert(SessionSettings entry) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = iocdbDataSource.getConnection();
			// RETURN_GENERATED_KEYS is needed because the insert names no id column; without it
			// getGeneratedKeys would have no id to answer.
			stmt = conn.prepareStatement(SQL_INSERT, Statement.RETURN_GENERATED_KEYS);
			stmt.setString(1, entry.uid);
			stmt.setString(2, entry.namespace);
			stmt.setString(3, entry.settingsToString());
			stmt.executeUpdate();
			rs = stmt.getGeneratedKeys();
			// The new id is read from the first column of the first generated-key row.
			rs.next();
			return rs.getInt(1);
		} finally {
			close(rs, stmt, conn);
		}
	}
}
