/*
 * Holds the SQL for the system properties table and runs it on connections from the inherited
 * iocdbDataSource. query turns each result row into a Sysprop, reading the columns in the order
 * SQL_SELECT lists them, and insert writes one property and returns the id the database generated
 * for it. Each call opens its own connection and closes the result set, statement and connection
 * in its finally block, so no JDBC resource is held between calls.
 */
package com.ibm.fci.sysprop;

import com.ibm.fci.jdbc.utils.JdbcUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The SQL of the system properties store (CFCONFIG.SYSTEM_PROPS).
 */
class SyspropJdbcUtils extends JdbcUtils {

	/**
	 * Must stay volatile so that a thread taking the unsynchronised first check in singleton()
	 * sees a fully built instance.
	 */
	private static volatile SyspropJdbcUtils singleton;

	/**
	 * query reads columns by position 1 to 6, so this column order must match the getInt/getString
	 * calls below.
	 */
	static final String SQL_SELECT =
		"select id, name, description, \"VALUE\", stereotype, timestamp from cfconfig.system_props p";
	static final String SQL_SELECT_ALL = SQL_SELECT + " order by stereotype";
	static final String SQL_SELECT_BY_ID = SQL_SELECT + " where id=?";
	/**
	 * getAsString and getOne in SyspropDataService use only the first row this returns.
	 */
	static final String SQL_SELECT_BY_STEREOTYPE = SQL_SELECT + " where stereotype=?";
	static final String SQL_INSERT =
		"insert into cfconfig.system_props (name, description, \"VALUE\", stereotype) values (?, ?, ?, ?)";
	/**
	 * The placeholder order here is name, description, value, stereotype, id, which is the
	 * argument order SyspropDataService.update passes.
	 */
	static final String SQL_UPDATE =
		"update cfconfig.system_props set name=?, description=?, \"VALUE\"=?, stereotype=? where id=?";
	static final String SQL_DELETE_BY_ID = "delete from cfconfig.system_props where id=?";
	static final String SQL_DELETE_BY_STEREOTYPE = "delete from cfconfig.system_props where stereotype=?";

	private SyspropJdbcUtils() {
	}

	static SyspropJdbcUtils singleton() {
		if (singleton == null) {
			synchronized (SyspropJdbcUtils.class) {
				if (singleton == null) {
					singleton = new SyspropJdbcUtils();
				}
			}
		}
		return singleton;
	}

	/**
	 * The rows a select statement finds with the parameters.
	 */
	List<Sysprop> query(String sql, Object... params) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = iocdbDataSource.getConnection();
			stmt = prepare(conn, sql, params);
			rs = stmt.executeQuery();
			List<Sysprop> sysprops = new ArrayList<Sysprop>();
			while (rs.next()) {
				Sysprop sysprop = new Sysprop();
				// JDBC getInt gives 0 for an SQL NULL.
				sysprop.id = rs.getInt(1);
				sysprop.name = rs.getString(2);
				sysprop.description = rs.getString(3);
				sysprop.value = rs.getString(4);
				sysprop.stereotype = rs.getString(5);
				sysprop.timestamp = rs.getString(6);
				sysprops.add(sysprop);
			}
			return sysprops;
		} finally {
			close(rs, stmt, conn);
		}
	}

	/**
	 * Inserts the system property; answers its generated id.
	 */
	int insert(Sysprop sysprop) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = iocdbDataSource.getConnection();
			// RETURN_GENERATED_KEYS is needed so getGeneratedKeys below returns the new row's id.
			stmt = conn.prepareStatement(SQL_INSERT, Statement.RETURN_GENERATED_KEYS);
			stmt.setString(1, sysprop.name);
			stmt.setString(2, sysprop.description);
			stmt.setString(3, sysprop.value);
			stmt.setString(4, sysprop.stereotype);
			stmt.executeUpdate();
			rs = stmt.getGeneratedKeys();
			rs.next();
			return rs.getInt(1);
		} finally {
			close(rs, stmt, conn);
		}
	}
}
