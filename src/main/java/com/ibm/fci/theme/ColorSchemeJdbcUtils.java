/*
 * Maps rows of cfconfig.theme_color_scheme to ColorScheme objects and back, through one lazily
 * created shared instance. Reads build objects with toColorScheme, and writes bind values with
 * fillIn, which sets the eight columns in the order that both SQL_INSERT and SQL_UPDATE list them,
 * with name last. getAll, getByName, insert, update and delete each take their own connection from
 * iocdbDataSource and close it in finally. Update acts as an optimistic check: it only matches a
 * row whose lastUpdateDate equals the caller's copy. Insert and update both write the database's
 * lastUpdateDate back into the object passed in.
 */
package com.ibm.fci.theme;

import com.ibm.fci.jdbc.utils.JdbcGeneratedKeysException;
import com.ibm.fci.jdbc.utils.JdbcInsertException;
import com.ibm.fci.jdbc.utils.JdbcParameterException;
import com.ibm.fci.jdbc.utils.JdbcUpdateException;
import com.ibm.fci.jdbc.utils.JdbcUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.ThemeLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

class ColorSchemeJdbcUtils extends JdbcUtils {

	public final static String COPYRIGHT =
            "\n\nLicensed Materials - Property of Example Corp\n\n"+ 
            "Example Compliance Suite PID 5900-A0H\n\n"+
            "Example Compliance Suite, Private PID 5737-E41\n\n"+ 
            "(C) Copyright Example Corp. 2017  All Rights Reserved\n\n"+ 
            "US Government Users Restricted Rights - Use, duplication or\n"+
            "disclosure restricted by GSA ADP Schedule Contract with\n"+
            "Example Corp.\n\n"; 
	//--------------------------------------------------------------------------
	private static final ISSLogger logger = ThemeLogger.singleton();
	private static final Class<ColorSchemeJdbcUtils> thisClass = ColorSchemeJdbcUtils.class;

	/**
	 * volatile is what makes the double-checked locking in singleton() work: another thread
	 * reading a non-null value also sees a fully constructed instance.
	 */
	private static volatile ColorSchemeJdbcUtils singleton;

	private static final String SQL_GET_ALL = "select * from cfconfig.theme_color_scheme";
	private static final String SQL_GET_BY_NAME = "select * from cfconfig.theme_color_scheme where name=?";
	private static final String SQL_INSERT = "insert into cfconfig.theme_color_scheme (is_available, label, uncompressed_dojo_css, compressed_dojo_css, body_css_class, thumbnail_url, page_load_style, name) values (?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Parameters 1 to 8 are in the same order as in SQL_INSERT, so fillIn serves both statements;
	 * parameters 9 and 10 give the lastUpdateDate window that update binds.
	 */
	private static final String SQL_UPDATE = "update cfconfig.theme_color_scheme set is_available=?, label=?, uncompressed_dojo_css=?, compressed_dojo_css=?, body_css_class=?, thumbnail_url=?, page_load_style=? where name=? and lastUpdateDate between ? and ?";
	private static final String SQL_DELETE = "delete from cfconfig.theme_color_scheme where name=?";

	//--------------------------------------------------------------------------

	private ColorSchemeJdbcUtils() {
		super();
	}

	//--------------------------------------------------------------------------

	public static ColorSchemeJdbcUtils singleton() {
		String fn = "singleton";
		try {
			logger.traceEntry(thisClass, fn);

			// The first check skips the lock once the instance exists; the second, inside the
			// lock, stops two threads that both passed the first check from each constructing one.
			if (singleton == null) {
				synchronized (ColorSchemeJdbcUtils.class) {
					if (singleton == null) {
						singleton = new ColorSchemeJdbcUtils();
					}
				}
			}
			return singleton;
		} finally {
			logger.traceExit(thisClass, fn);
		}
	}

	//--------------------------------------------------------------------------

	private ColorScheme toColorScheme(ResultSet rs) throws Exception {
		ColorScheme scheme = new ColorScheme();
		scheme.name = rs.getString("name");
		// is_available is stored as text and converted by the inherited stringToBoolean.
		scheme.available = stringToBoolean(rs.getString("is_available"));
		scheme._label = rs.getString("label");
		scheme._uncompressedDojoCss = rs.getString("uncompressed_dojo_css");
		scheme._compressedDojoCss = rs.getString("compressed_dojo_css");
		scheme.bodyCssClass = rs.getString("body_css_class");
		scheme.thumbnailUrl = rs.getString("thumbnail_url");
		scheme._pageLoadStyle = rs.getString("page_load_style");
		// getTimestamp gives null for an SQL NULL, so a row without lastUpdateDate throws here;
		// the public callers wrap that in an SQLException.
		scheme.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
		return scheme;
	}
	
	//--------------------------------------------------------------------------
	
	private void fillIn(PreparedStatement stmt, ColorScheme scheme) throws Exception {
		// The indexes must match the column lists of SQL_INSERT and SQL_UPDATE; name at index 8 is
		// the inserted key, and in an update it is the where-clause key.
		stmt.setString(1, booleanToString(scheme.available));
		stmt.setString(2, scheme._label);
		stmt.setString(3, scheme._uncompressedDojoCss);
		stmt.setString(4, scheme._compressedDojoCss);
		stmt.setString(5, scheme.bodyCssClass);
		stmt.setString(6, scheme.thumbnailUrl);
		// A missing page load style is bound as an explicit VARCHAR null instead of passing null
		// to setString.
		if (scheme._pageLoadStyle != null) {
			stmt.setString(7, scheme._pageLoadStyle);
		} else {
			stmt.setNull(7, java.sql.Types.VARCHAR);
		}
		stmt.setString(8, scheme.name);
	}
	
	//--------------------------------------------------------------------------
	
	public List<ColorScheme> getAll() throws SQLException { 
		String fn = "getAll";
		boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			logger.traceEntry(this, fn);

			conn = iocdbDataSource.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(SQL_GET_ALL);
			
			List<ColorScheme> result = new ArrayList<ColorScheme>();
			while (rs.next()) {
				result.add(toColorScheme(rs));
			}
			
			if (isTraceEnabled) {
				logger.trace(this, fn, "result=" + result);
			}
			return result;
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			close(rs, stmt, conn);
			logger.traceExit(this, fn);
		}
	}

	//--------------------------------------------------------------------------

	public ColorScheme getByName(String name) throws SQLException { 
		String fn = "getByName";
		boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			logger.traceEntry(this, fn);

			if (isTraceEnabled) {
				logger.trace(this, fn, "name=" + name);
			}
			conn = iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(SQL_GET_BY_NAME);
			stmt.setString(1, name);
			rs = stmt.executeQuery();
			
			ColorScheme colorScheme = null;
			// Only the first matching row is read, and the result is null when no row has this
			// name.
			if (rs.next()) {
				colorScheme = toColorScheme(rs);
			}
			
			if (isTraceEnabled) {
				logger.trace(this, fn, "result=" + colorScheme);
			}
			return colorScheme;
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			close(rs, stmt, conn);
			logger.traceExit(this, fn);
		}
	}

	//--------------------------------------------------------------------------

	public ColorScheme insert(ColorScheme colorScheme) throws JdbcInsertException, JdbcParameterException, JdbcGeneratedKeysException, SQLException {
		String fn = "insert";
		boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			logger.traceEntry(this, fn);

			if (isTraceEnabled) {
				logger.trace(this, fn, "colorScheme=" + colorScheme);
			}
			// An invalid scheme is rejected before any connection is opened.
			if (!ColorScheme.isValid(colorScheme)) {
				throw new JdbcParameterException();
			}
			conn = iocdbDataSource.getConnection();
			stmt =
					conn
						.prepareStatement(
							SQL_INSERT,
							new String[] { "lastUpdateDate" }
									);
				fillIn(stmt, colorScheme);

				int count = stmt.executeUpdate();
				if (isTraceEnabled) {
					logger.trace(this, fn, "count=" + count);
				}
			if (count == 0) {
				throw new JdbcInsertException(
								"unable to insert colorScheme; colorScheme=" + colorScheme);
			}
			rs = stmt.getGeneratedKeys();
			if (!rs.next()) {
				throw new JdbcGeneratedKeysException(
							"unable to get generated keys; colorScheme=" + colorScheme);
			}
			// This mutates and returns the caller's own object, so that reference now carries the
			// stored timestamp that a later update must send.
			colorScheme.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();

			if (isTraceEnabled) {
				logger.trace(this, fn, "result=" + colorScheme);
			}
			return colorScheme;
		} catch (SQLException e) {
			// SQLExceptions pass through unchanged; any other exception is wrapped in the next
			// block.
			rollback(conn);
			throw e;
		} catch (Exception e) {
			rollback(conn);
			throw new SQLException(e);
		} finally {
			close(rs);
			close(stmt);
			close(conn);
			logger.traceExit(this, fn);
		}
	}
	
	//--------------------------------------------------------------------------

	public ColorScheme update(ColorScheme colorScheme) throws JdbcUpdateException, JdbcParameterException, JdbcGeneratedKeysException, SQLException {
		String fn = "update";
		boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			logger.traceEntry(this, fn);

			if (isTraceEnabled) {
				logger.trace(this, fn, "colorScheme=" + colorScheme);
			}
			if (!ColorScheme.isValid(colorScheme)) {
				throw new JdbcParameterException();
			}			

			conn = iocdbDataSource.getConnection();
			// With auto-commit off, the update and the key read form one transaction, committed by
			// commit(conn) below and rolled back on every exception path.
			conn.setAutoCommit(false);
			stmt = 
				conn
					.prepareStatement(
						SQL_UPDATE,
						new String[] { "lastUpdateDate" }
								);
				fillIn(stmt, colorScheme);
				// The window is inclusive, [t, t+1] milliseconds. For example, a lastUpdateDate of
				// 1000 matches a stored 1000 or 1001. If the row changed after the caller read it,
				// its timestamp falls outside the window and no row is updated.
				stmt.setTimestamp(9, new Timestamp(colorScheme.lastUpdateDate));
				stmt.setTimestamp(10, new Timestamp(colorScheme.lastUpdateDate + 1L));

			int count = stmt.executeUpdate();
			if (isTraceEnabled) {
				logger.trace(this, fn, "count=" + count);
			}
			// Zero rows has two causes, which getByName tells apart on a separate connection. If
			// the name is absent, the method returns null. If the row exists, its timestamp no
			// longer matched, so the method throws JdbcUpdateException.
			if (count == 0) {
				ColorScheme storedColorScheme =
							getByName(colorScheme.name);
				if (storedColorScheme == null) {
					// no color scheme with this name exists
					return null;
				}
				throw new JdbcUpdateException("unable to update colorScheme; colorScheme=" + colorScheme);
			}
			rs = stmt.getGeneratedKeys();
			if (!rs.next()) {
				throw new JdbcGeneratedKeysException(
							"unable to get generated keys; colorScheme=" + colorScheme);
			}
			colorScheme.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
			
			// The commit comes only after the new timestamp has been read, so a failure to get
			// generated keys rolls back the update.
			commit(conn);

			if (isTraceEnabled) {
				logger.trace(this, fn, "result=" + colorScheme);
			}
			return colorScheme;
		} catch (SQLException e) {
			rollback(conn);
			throw e;
		} catch (Exception e) {
			rollback(conn);
			throw new SQLException(e);
		} finally {
			close(rs, stmt, conn);
			logger.traceExit(this, fn);
		}
	}

	//--------------------------------------------------------------------------

	public int delete(String name) throws SQLException {
		String fn = "delete";
		boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			logger.traceEntry(this, fn);

			if (isTraceEnabled) {
				logger.trace(this, fn, "name=" + name);
			}
			conn = iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(SQL_DELETE);
			stmt.setString(1, name);

			int count = stmt.executeUpdate();
			if (isTraceEnabled) {
				logger.trace(this, fn, "result=" + count);
			}
			return count;
		} catch (SQLException e) {
			rollback(conn);
			throw e;
		} finally {
			close(stmt);
			close(conn);
			logger.traceExit(this, fn);
		}
	}

}
