/*
 * Runs the localized-string SQL against the data source looked up by JdbcUtils, opening a fresh
 * connection per call and closing result set, statement and connection in finally blocks. The
 * select columns map by position onto Resource fields, and I18nDataService builds filtered selects
 * by appending a where clause to SQL_SELECT.
 */
package com.ibm.fci.i18n;

import com.ibm.fci.jdbc.utils.JdbcUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The SQL of the localized strings (CFCONFIG.I18N_RESOURCE).
 */
class I18nJdbcUtils extends JdbcUtils {

	/**
	 * Volatile so that the double-checked locking in singleton() publishes a fully constructed
	 * instance.
	 */
	private static volatile I18nJdbcUtils singleton;

	/**
	 * Column order must match the indexes read in query(): 1 id, 2 locale, 3 group, 4 key, 5
	 * value. Callers append where and order by clauses after the alias.
	 */
	static final String SQL_SELECT =
		"select id, locale, resource_group, resource_key, resource_value from cfconfig.i18n_resource r";
	static final String SQL_SELECT_ALL = SQL_SELECT + " order by id";
	static final String SQL_SELECT_BY_ID = SQL_SELECT + " where id=?";
	static final String SQL_SELECT_LOCALES = "select distinct locale from cfconfig.i18n_resource r";
	static final String SQL_INSERT =
		"insert into cfconfig.i18n_resource (locale, resource_group, resource_key, resource_value) values (?, ?, ?, ?)";
	static final String SQL_UPDATE =
		"update cfconfig.i18n_resource set locale=?, resource_group=?, resource_key=?, resource_value=? where id=?";
	static final String SQL_DELETE_BY_ID = "delete from cfconfig.i18n_resource where id=?";
	/**
	 * The two locale parameters take a locale name and its language name, so one call removes
	 * both, e.g. the strings of "fr-ca" and "fr".
	 */
	static final String SQL_DELETE_BY_KEY =
		"delete from cfconfig.i18n_resource where resource_group=? and resource_key=? and locale in (?, ?)";

	private I18nJdbcUtils() {
	}

	static I18nJdbcUtils singleton() {
		if (singleton == null) {
			synchronized (I18nJdbcUtils.class) {
				if (singleton == null) {
					singleton = new I18nJdbcUtils();
				}
			}
		}
		return singleton;
	}

	/**
	 * The resources a select statement finds with the parameters.
	 */
	List<Resource> query(String sql, Object... params) throws SQLException {
		// Null until opened, so close() in finally skips whatever was never created when an
		// earlier step throws.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = iocdbDataSource.getConnection();
			stmt = prepare(conn, sql, params);
			rs = stmt.executeQuery();
			List<Resource> resources = new ArrayList<Resource>();
			while (rs.next()) {
				Resource resource = new Resource();
				resource.id = rs.getInt(1);
				resource.locale = rs.getString(2);
				resource.group = rs.getString(3);
				resource.key = rs.getString(4);
				resource.value = rs.getString(5);
				resources.add(resource);
			}
			return resources;
		} finally {
			close(rs, stmt, conn);
		}
	}

	/**
	 * The locales that have strings.
	 */
	List<String> locales() throws SQLException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = iocdbDataSource.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(SQL_SELECT_LOCALES);
			List<String> locales = new ArrayList<String>();
			while (rs.next()) {
				locales.add(rs.getString(1));
			}
			return locales;
		} finally {
			close(rs, stmt, conn);
		}
	}

	/**
	 * Inserts the resource; answers its generated id.
	 */
	int insert(Resource resource) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = iocdbDataSource.getConnection();
			// RETURN_GENERATED_KEYS makes getGeneratedKeys() below yield the id the database
			// assigned.
			stmt = conn.prepareStatement(SQL_INSERT, Statement.RETURN_GENERATED_KEYS);
			stmt.setString(1, resource.locale);
			stmt.setString(2, resource.group);
			stmt.setString(3, resource.key);
			stmt.setString(4, resource.value);
			stmt.executeUpdate();
			rs = stmt.getGeneratedKeys();
			// Moves to the first generated-key row before its first column is read as the id.
			rs.next();
			return rs.getInt(1);
		} finally {
			close(rs, stmt, conn);
		}
	}
}
