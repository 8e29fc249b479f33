/*
 * Resets the login-page customization stored in cfconfig.system_props. Callers get the one shared
 * instance through singleton() and then call delete(). delete() opens a connection from the data
 * source it inherits, removes every row with the login-page stereotype whatever its name, and
 * inserts one fresh row whose value is an empty JSON object.
 */
package com.ibm.fci.theme;

import com.ibm.fci.jdbc.utils.JdbcUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.ThemeLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

class LoginPageJdbcUtils extends JdbcUtils {

	public static final String COPYRIGHT =
		"\n\nLicensed Materials - Property of Examplesoft\n\n" +
		"Examplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
		"Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
		"(C) Copyright Examplesoft 2017  All Rights Reserved\n\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with\n" +
		"Examplesoft\n\n";

	private static final ISSLogger logger = ThemeLogger.singleton();

	private static final Class<LoginPageJdbcUtils> thisClass =
		LoginPageJdbcUtils.class;

	/**
	 * Volatile so that a thread reading it outside the lock in singleton() sees a fully
	 * constructed instance once it is non-null.
	 */
	private static volatile LoginPageJdbcUtils singleton;

	private static final String SQL_INSERT =
		"insert into cfconfig.system_props (name, description, value, " +
		"stereotype) VALUES (?, ?, ?, ?)";

	private static final String SQL_DELETE =
		"delete from cfconfig.system_props where stereotype=?";

	private LoginPageJdbcUtils() {
	}

	public static LoginPageJdbcUtils singleton() {
		final String fn = "singleton";
		try {
			logger.traceEntry(thisClass, fn);

			// Double-checked: the first test skips locking once the instance exists, and the
			// second, under the class lock, stops two threads that both saw null from each
			// creating an instance.
			if (singleton == null) {

				synchronized (LoginPageJdbcUtils.class) {

					if (singleton == null) {
						singleton = new LoginPageJdbcUtils();
					}
				}
			}

			return singleton;
		}
		finally {
			logger.traceExit(thisClass, fn);
		}
	}

	public int delete() throws SQLException {
		final String fn = "delete";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement ps = null;

		try {
			logger.traceEntry(this, fn);
			conn = iocdbDataSource.getConnection();

			ps = conn.prepareStatement(SQL_DELETE);
			ps.setString(1, "CF.UI.LoginPage");
			int count = ps.executeUpdate();

			if (isTraceEnabled) {
				logger.trace(this, fn, "delete count=" + count);
			}

			// The delete statement is closed before ps is reassigned; otherwise only the insert
			// statement would reach the close in the finally block.
			close(ps);
			ps = conn.prepareStatement(SQL_INSERT);
			ps.setString(1, "Login page customization");
			ps.setString(2, "Login page customization");
			ps.setString(3, "{}");
			ps.setString(4, "CF.UI.LoginPage");
			count = ps.executeUpdate();

			if (isTraceEnabled) {
				logger.trace(this, fn, "insert count=" + count);
			}

			// The count comes from the insert alone, so a normal reset returns 1 however many rows
			// the delete removed.
			return count;
		}
		catch (SQLException e) {
			// If either statement fails, the connection is rolled back and the same SQLException
			// reaches the caller; the finally block still closes the statement and the connection.
			rollback(conn);
			throw e;
		}
		finally {
			close(ps);
			close(conn);
			logger.traceExit(this, fn);
		}
	}

}
