/*
 * Reads and replaces per-user profile attribute values in one table over JDBC, taking connections
 * from iocdbDataSource. singleton() lazily creates a single shared instance. getProfileAttribute
 * selects by uid and attribute type and returns the first value found, or null.
 * setProfileAttribute deletes any existing rows for that uid and attribute, then inserts the new
 * value, all in one transaction that is committed only after the insert reports a row.
 */
package com.ibm.fci.user;

import com.ibm.fci.jdbc.utils.JdbcInsertException;
import com.ibm.fci.jdbc.utils.JdbcUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.UserAttributeLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Class to interact with user specific profile attributes
 */

public class UserProfileJdbcUtils extends JdbcUtils {
	public final static String COPYRIGHT = Constants.COPYRIGHT;
	private static final ISSLogger logger = UserAttributeLogger.singleton();
	private static final Class<UserProfileJdbcUtils> thisClass = UserProfileJdbcUtils.class;
	/**
	 * Volatile is required for the double-checked locking in singleton(), so that a thread reading
	 * a non-null reference also sees a fully constructed object.
	 */
	private static volatile UserProfileJdbcUtils singleton;

	// SQLs
	private static final String SQL_INSERT_USER_ATTRIBUTE_VALUE = "INSERT INTO CFCONFIG.PROFILE_ATTRIBUTES_PER_USER (UID, ATTRIBUTE_TYPE, ATTRIBUTE_VALUE) VALUES (?,?,?)";
	private static final String SQL_DELETE_USER_ATTRIBUTE_VALUE = "DELETE FROM CFCONFIG.PROFILE_ATTRIBUTES_PER_USER WHERE UID=? AND ATTRIBUTE_TYPE=?";
	private static final String SQL_GET_USER_ATTRIBUTE_VALUE = "SELECT ATTRIBUTE_VALUE FROM CFCONFIG.PROFILE_ATTRIBUTES_PER_USER WHERE UID=? AND ATTRIBUTE_TYPE=?";

	public static UserProfileJdbcUtils singleton() {
		final String methodName = "singleton";
		try {
			logger.traceEntry(thisClass, methodName);

			if (singleton == null) {
				synchronized (UserProfileJdbcUtils.class) {
					// The second check inside the lock stops two threads that both passed the
					// first check from each creating an instance.
					if (singleton == null)
						singleton = new UserProfileJdbcUtils();
				}
			}
			return singleton;
		} finally {
			logger.traceExit(thisClass, methodName);
		}
	}

	/**
	 * Gets a user profile attribute 
	 * 
	 * @param uid
	 *            unique identifier.
	 * @param attribute
	 *             profile attribute name.
	 * @return profile attribute value, or null if not found or on error
	 */
	public String getProfileAttribute(String uid, String attribute) {
		final String methodName = "getProfileAttribute";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			logger.traceEntry(this, methodName);
			if (isTraceEnabled)
				logger.trace(this, methodName, "uid=" + uid);

			// Each call opens its own connection, and the finally block closes it together with
			// the statement and result set.
			conn = iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(SQL_GET_USER_ATTRIBUTE_VALUE);
			stmt.setString(1, uid);
			stmt.setString(2, attribute);

			rs = stmt.executeQuery();

			String value = null;
			// Only the first matching row is used.
			if (rs.next()) {
				value = rs.getString("attribute_value");
			}
			if (isTraceEnabled)
				logger.trace(this, methodName, "result=" + value);
			return value;
		} catch (SQLException e) {
			logger.exception(this, methodName, e);
			// A SQL failure also yields null, so callers cannot tell a failed lookup from an
			// attribute that is not set.
			return null;
		}
		finally {
			close(rs, stmt, conn);
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * Replace the User Attribute (delete, then insert)
	 * 
	 * @param uid
	 * @param attribute
	 * @param value
	 * @return true for success else false.
	 * @throws JdbcInsertException 
	 */
	public Boolean setProfileAttribute(String uid, String attribute, String value) throws JdbcInsertException {
		final String methodName = "setProfileAttribute";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try {
			logger.traceEntry(this, methodName);
			conn = iocdbDataSource.getConnection();
			// Auto-commit is turned off so that the delete and the insert commit or roll back
			// together, and a failed insert cannot leave the attribute deleted.
			conn.setAutoCommit(false);
			stmt = conn.prepareStatement(SQL_DELETE_USER_ATTRIBUTE_VALUE);
			stmt.setString(1, uid);
			stmt.setString(2, attribute);
			stmt.executeUpdate();
			// The delete statement is closed here because stmt is reassigned next, and the finally
			// block closes only the insert statement.
			stmt.close();

			stmt = conn.prepareStatement(SQL_INSERT_USER_ATTRIBUTE_VALUE);
			stmt.setString(1, uid);
			stmt.setString(2, attribute);
			stmt.setString(3, value);
			count = stmt.executeUpdate();
			// JdbcInsertException is not caught below, so it reaches the caller after the finally
			// block has rolled back the delete.
			if (count == 0)
				throw new JdbcInsertException("Unable to set attribute="+ attribute + " set to value="+value+" for uid="+uid );
			if (isTraceEnabled)
				logger.trace(this, methodName, "Attribute="+attribute+" set to value="+value+" for uid="+uid);
			// Commit is reached only after both statements succeed, so this is the only path that
			// keeps the change.
			conn.commit();
			return true;
		} catch (SQLException e){
			// Just log it and return false
			logger.exception(this, methodName, e);
			// On SQLException the caller gets false rather than an exception, and the finally
			// block rolls back the open transaction.
			return false;
		}
		finally {
			if (conn != null) {
				try {
					// The rollback runs on every path; after a commit there is nothing to undo,
					// and otherwise it discards the delete. Auto-commit is then restored before
					// close() releases the connection.
					conn.rollback();
					conn.setAutoCommit(true);
				} catch (SQLException e) {
					logger.exception(this, methodName, e);
				}
			}
			close(rs, stmt, conn);
			logger.traceExit(this, methodName);
		}
	}
}
