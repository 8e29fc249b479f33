/*
 * Reads and writes per-user profile attributes, stored as (UID, ATTRIBUTE_TYPE, ATTRIBUTE_VALUE)
 * rows in CFCONFIG.PROFILE_ATTRIBUTES_PER_USER, through one lazily created shared instance. Each
 * query method borrows a connection from DBManager, runs one prepared statement, and in finally
 * closes the result set and statement and returns the connection. The read methods switch the
 * connection to read-uncommitted and put the prior isolation level back before returning it.
 * setProfileAttribute calls getProfileAttribute, then reads the attributeFlag field that call
 * leaves behind to choose between insert, update or no write, so the two steps run under the same
 * instance lock. Most SQL and DAO failures are logged and turned into null or false rather than
 * thrown.
 */
package com.ibm.fci.user;

import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.fci.jdbc.utils.JdbcInsertException;
import com.ibm.fci.jdbc.utils.JdbcUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.UserAttributeLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserProfileJdbcUtils extends JdbcUtils {
    public static final String COPYRIGHT =
        "\n\nLicensed Materials - Property of Example Vendor\n\nExample Vendor Financial Crimes Insight with Watson PID 5900-A0H\n\nExample Vendor Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Example Vendor 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Vendor\n\n";

    /**
     * One logger serves every method for both trace and exception output.
     */
    private static final ISSLogger logger = UserAttributeLogger.singleton();
    /**
     * Used as the trace source in the static singleton method, where there is no instance to pass
     * as this.
     */
    private static final Class<UserProfileJdbcUtils> thisClass = UserProfileJdbcUtils.class;

    /**
     * Declared volatile so the double-checked locking in singleton publishes a fully constructed
     * instance to other threads.
     */
    private static volatile UserProfileJdbcUtils singleton;

    // /////////////////////////////////////////////////////////////////////////////
    // Local Definitions
    // /////////////////////////////////////////////////////////////////////////////

    private static final String SQL_INSERT_USER_ATTRIBUTE_VALUE =
        "INSERT INTO CFCONFIG.PROFILE_ATTRIBUTES_PER_USER (UID, ATTRIBUTE_TYPE, ATTRIBUTE_VALUE) VALUES (?,?,?)";

    private static final String SQL_DELETE_USER_ATTRIBUTE_VALUE =
        "DELETE FROM CFCONFIG.PROFILE_ATTRIBUTES_PER_USER WHERE UID=? AND ATTRIBUTE_TYPE=?";

    private static final String SQL_GET_USER_ATTRIBUTE_VALUE =
        "SELECT ATTRIBUTE_VALUE FROM CFCONFIG.PROFILE_ATTRIBUTES_PER_USER WHERE UID=? AND ATTRIBUTE_TYPE=?";

    /**
     * Binds value first, then uid and type, unlike the insert's uid, type, value order, so
     * setProfileAttribute binds the parameters in a different order for each statement.
     */
    private static final String SQL_UPDATE_USER_ATTRIBUTE_VALUE =
        "UPDATE  CFCONFIG.PROFILE_ATTRIBUTES_PER_USER SET (ATTRIBUTE_VALUE) = (?) WHERE UID=? AND ATTRIBUTE_TYPE=?";

    /**
     * Returns every type and value pair for one uid, in the column order that
     * getUserProfileAttributes reads by position (1 is the type, 2 the value).
     */
    private static final String SQL_GET_USER_PROFILE =
        "SELECT ATTRIBUTE_TYPE,ATTRIBUTE_VALUE FROM CFCONFIG.PROFILE_ATTRIBUTES_PER_USER WHERE UID=?";

    /**
     * Set to true by getProfileAttribute only when a row was found, because a missing row and a
     * row whose value is null both make that method return null. It is instance state on a shared
     * object, so it is meaningful only when read under the same lock right after that call.
     */
    private boolean attributeFlag = false;

    // -----------------------------------------------------------------------------
    private UserProfileJdbcUtils() {}

    // -----------------------------------------------------------------------------
    public static UserProfileJdbcUtils singleton() {
        final String methodName = "singleton";

        try {
            logger.traceEntry(thisClass, methodName);
            // The outer check skips locking once the instance exists; the inner check stops two
            // threads that both passed the outer one from each building an instance.
            if (singleton == null) {
                synchronized (UserProfileJdbcUtils.class) {
                    if (singleton == null) {
                        singleton = new UserProfileJdbcUtils();
                    }
                }
            }
            return (singleton);
        } finally {
            logger.traceExit(thisClass, methodName);
        }
    }

    // -----------------------------------------------------------------------------
    // the following are convenience methods for simple per-user profile
    // attribute handling
    // -----------------------------------------------------------------------------
    public synchronized String getProfileAttribute(String uid, String attribute) {
        final String methodName = "getProfileAttribute";
        final boolean isTraceEnabled = logger.isTraceEnabled();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String value = null;

        // Reset before the lookup, so an empty result or a failure leaves false instead of the
        // previous call's outcome. The method is synchronized, so this write cannot interleave
        // with another thread's lookup on the same instance.
        attributeFlag = false;
        // -1 means the isolation level was never captured; finally only restores it when
        // getTransactionIsolation succeeded, since JDBC isolation constants are never negative.
        int prevTransIsolation = -1;
        try {
            logger.traceEntry(this, methodName);
            if (isTraceEnabled) {
                logger.trace(this, methodName, "uid=" + uid);
            }

            if (isTraceEnabled) {
                logger.trace(this, methodName,
                    "creating connection Method Name =" + methodName +
                        " TimeStamp =" + System.currentTimeMillis());
            }
            conn = DBManager.getConnection();

            // read uncommitted; the previous isolation level is restored in finally
            prevTransIsolation = conn.getTransactionIsolation();
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

            if (isTraceEnabled) {
                logger.trace(this, methodName,
                    "creating connection success Method Name =" + methodName +
                        " TimeStamp =" + System.currentTimeMillis());
            }
            stmt = conn.prepareStatement(SQL_GET_USER_ATTRIBUTE_VALUE);

            stmt.setString(1, uid);
            stmt.setString(2, attribute);
            // Column labels in JDBC are matched case-insensitively, so "attribute_value" finds
            // ATTRIBUTE_VALUE. Only the first row is read; any further rows for the same uid and
            // type are ignored.
            rs = stmt.executeQuery();

            // take the first value stored for this uid and attribute type
            if (rs.next()) {
                value = rs.getString("attribute_value");
                attributeFlag = true;
            }
            if (isTraceEnabled) {
                logger.trace(this, methodName, "result=" + value);
            }
            // Null here can mean either no row or a stored null; attributeFlag tells the two
            // apart.
            return (value);
        } catch (SQLException exc) {
            logger.exception(this, methodName, exc);
            // After a failed lookup attributeFlag stays false, so setProfileAttribute treats the
            // attribute as absent and goes on to attempt an insert.
            return (null);
        } catch (DAOException exc) {
            logger.exception(this, methodName, exc);
            return (null);
        } finally {
            DBManager.close(rs);
            DBManager.close(stmt);
            // Restoring requires both a captured level and a connection; a failure to restore is
            // only traced, and the connection is returned either way.
            if (prevTransIsolation > -1 && conn != null) {
                try {
                    conn.setTransactionIsolation(prevTransIsolation);
                } catch (SQLException e) {
                    if (isTraceEnabled) {
                        logger.trace(this, methodName,
                            "restoring transaction isolation failures " +
                                "Method Name =" + methodName +
                                " TimeStamp =" + System.currentTimeMillis());
                    }
                }
            }
            // Runs after the isolation is restored, so the pool gets the connection back at its
            // original level.
            DBManager.returnConnection(conn);
            if (isTraceEnabled) {
                logger.trace(this, methodName,
                    "closing connection success Method Name =" + methodName +
                        " TimeStamp =" + System.currentTimeMillis());
            }
            logger.traceExit(this, methodName);
        }
    }

    public Boolean setProfileAttribute(String uid, String attribute,
        String value) throws JdbcInsertException {
        final String methodName = "setProfileAttribute";
        final boolean isTraceEnabled = logger.isTraceEnabled();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int count = 0;

        try {

            logger.traceEntry(this, methodName);
            String attributeValue;
            boolean attributeFound;
            // getProfileAttribute locks the same instance and is reentrant from here. This block
            // keeps another thread's lookup from overwriting attributeFlag between the call and
            // the read of the flag.
            synchronized (this) {
                attributeValue = getProfileAttribute(uid, attribute);
                attributeFound = attributeFlag;
            }

            // No row found, so a new row is inserted. For example, uid "u1" and attribute "theme"
            // with no stored row gives INSERT ("u1", "theme", value).
            if (!attributeFound) {
                if (isTraceEnabled) {
                    logger.trace(this, methodName,
                        "creating connection Method Name =" + methodName +
                            " TimeStamp =" + System.currentTimeMillis());
                }
                conn = DBManager.getConnection();
                if (isTraceEnabled) {
                    logger.trace(this, methodName,
                        "creating connection success Method Name =" + methodName +
                            " TimeStamp =" + System.currentTimeMillis());
                }
                if (isTraceEnabled) {
                    logger.trace(this, methodName,
                        "Insert the user profile attribute Method Name =" + methodName +
                            " TimeStamp =" + System.currentTimeMillis());
                }
                stmt = conn.prepareStatement(SQL_INSERT_USER_ATTRIBUTE_VALUE);
                stmt.setString(1, uid);
                stmt.setString(2, attribute);
                stmt.setString(3, value);
                count = stmt.executeUpdate();

                // A zero update count throws JdbcInsertException, which this method does not
                // catch, so it reaches the caller, while SQL and DAO errors return false. The
                // finally block still releases the statement and connection.
                if (count == 0) {
                    throw new JdbcInsertException("Unable to set attribute=" + attribute + " set to value=" + value + " for uid=" + uid);
                }
            } else if (value == null ? attributeValue != null : !value.equals(attributeValue)) {
                if (isTraceEnabled) {
                    logger.trace(this, methodName,
                        "creating connection Method Name =" + methodName +
                            " TimeStamp =" + System.currentTimeMillis());
                }
                conn = DBManager.getConnection();
                if (isTraceEnabled) {
                    logger.trace(this, methodName,
                        "creating connection success Method Name =" + methodName +
                            " TimeStamp =" + System.currentTimeMillis());
                }
                if (isTraceEnabled) {
                    logger.trace(this, methodName,
                        "Update the user profile attribute Method Name =" + methodName +
                            " TimeStamp =" + System.currentTimeMillis());
                }
                stmt = conn.prepareStatement(SQL_UPDATE_USER_ATTRIBUTE_VALUE);
                stmt.setString(1, value);
                stmt.setString(2, uid);
                stmt.setString(3, attribute);
                count = stmt.executeUpdate();

                // A zero count means no row matched uid and type when the update ran, even though
                // the lookup had found one.
                if (count == 0) {
                    throw new JdbcInsertException("Unable to set attribute=" + attribute + " set to value=" + value + " for uid=" + uid);
                }

                if (isTraceEnabled) {
                    logger.trace(this, methodName,
                        "Update the user profile attribute Method Name =" + methodName +
                            " TimeStamp =" + System.currentTimeMillis());
                }
            }
            if (isTraceEnabled) {
                logger.trace(this, methodName,
                    "Attribute=" + attribute + " set to value=" + value + " for uid=" + uid);
            }
            // True covers all three outcomes: inserted, updated, or already holding the same
            // value.
            return (true);
        } catch (SQLException exc) {
            // Only the exception message is logged here, whereas the read methods pass the
            // exception itself.
            logger.exception(this, methodName, exc.getMessage());
            return (false);
        } catch (DAOException exc) {
            logger.exception(this, methodName, exc.getMessage());
            return (false);
        } finally {
            DBManager.close(rs);
            DBManager.close(stmt);
            // conn is still null here when no write was needed, or when the lookup was the only
            // database work done.
            DBManager.returnConnection(conn);
            if (isTraceEnabled) {
                logger.trace(this, methodName,
                    "closing connection success Method Name =" + methodName +
                        " TimeStamp =" + System.currentTimeMillis());
            }
            logger.traceExit(this, methodName);
        }
    }

    // -- is profile attribute exists --//
    public boolean isProfileAttributeExists(String uid, String attribute) {
        final String methodName = "isProfileAttributeExists";
        final boolean isTraceEnabled = logger.isTraceEnabled();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean profileAttributeExists = false;
        int prevTransIsolation = -1;
        try {
            logger.traceEntry(this, methodName);
            if (isTraceEnabled) {
                logger.trace(this, methodName, "uid=" + uid);
            }

            // The connection obtained by this name is handed straight back; the query below runs
            // on a second connection from the default getConnection.
            conn = DBManager.getConnection("java:comp/env/jdbc/cfdb");
            DBManager.returnConnection(conn);

            conn = DBManager.getConnection();
            // read uncommitted; the previous isolation level is restored in finally
            prevTransIsolation = conn.getTransactionIsolation();
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

            stmt = conn.prepareStatement(SQL_GET_USER_ATTRIBUTE_VALUE);

            stmt.setString(1, uid);
            stmt.setString(2, attribute);

            rs = stmt.executeQuery();

            // any row for this uid and attribute type means it exists
            if (rs.next()) {

                profileAttributeExists = true;

            }
            if (isTraceEnabled) {
                logger.trace(this, methodName,
                    "result=" + profileAttributeExists);
            }

        } catch (SQLException | DAOException exc) {
            logger.exception(this, methodName, exc.getMessage());

        } finally {
            DBManager.close(rs);
            DBManager.close(stmt);
            if (prevTransIsolation > -1 && conn != null) {
                try {
                    conn.setTransactionIsolation(prevTransIsolation);
                } catch (SQLException e) {
                    if (isTraceEnabled) {
                        logger.trace(this, methodName,
                            "restoring transaction isolation failures " +
                                "Method Name =" + methodName +
                                " TimeStamp =" + System.currentTimeMillis());
                    }
                }
            }
            DBManager.returnConnection(conn);
            logger.traceExit(this, methodName);
        }
        // Returned after finally has released the resources, so the result is the flag as last set
        // inside the try.
        return profileAttributeExists;
    }

    public List<UserProfile> getUserProfileAttributes(String uid) {
        final String methodName = "getUserProfileAttributes";
        final boolean isTraceEnabled = logger.isTraceEnabled();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int prevTransIsolation = -1;

        // Created before the query, so a uid with no rows yields an empty list, while a failure
        // yields null; callers can tell "no attributes" from "lookup failed".
        List<UserProfile> results = new ArrayList<UserProfile>();

        try {
            logger.traceEntry(this, methodName);
            if (isTraceEnabled) {
                logger.trace(this, methodName, "uid=" + uid);
            }
            int pos;

            if (isTraceEnabled) {
                logger.trace(this, methodName,
                    "creating connection Method Name =" + methodName +
                        " TimeStamp =" + System.currentTimeMillis());
            }
            conn = DBManager.getConnection();

            // read uncommitted; the previous isolation level is restored in finally
            prevTransIsolation = conn.getTransactionIsolation();
            // The same read-uncommitted switch as the other read methods, undone in finally before
            // the connection goes back to the pool.
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

            if (isTraceEnabled) {
                logger.trace(this, methodName,
                    "creating connection success Method Name =" + methodName +
                        " TimeStamp =" + System.currentTimeMillis());
            }
            stmt = conn.prepareStatement(SQL_GET_USER_PROFILE);

            stmt.setString(1, uid);
            rs = stmt.executeQuery();

            while (rs.next()) {
                // The position is reset for every row so each UserProfile reads column 1 as its
                // type and column 2 as its value.
                pos = 1;

                UserProfile result = new UserProfile();
                result.setAttributeType(DBManager.getString(rs, pos++));
                result.setAttributeValue(DBManager.getString(rs, pos++));

                // One UserProfile per row, in the order the database returns them; the query has
                // no ORDER BY, so that order is not fixed.
                results.add(result);
            }
        } catch (SQLException exc) {
            logger.exception(this, methodName, exc);
            // Returning null discards any rows already collected, so a caller never sees a partly
            // filled list.
            return (null);
        } catch (DAOException exc) {
            logger.exception(this, methodName, exc);
            return (null);
        } finally {
            DBManager.close(rs);
            DBManager.close(stmt);
            if (prevTransIsolation > -1 && conn != null) {
                try {
                    conn.setTransactionIsolation(prevTransIsolation);
                } catch (SQLException e) {
                    if (isTraceEnabled) {
                        logger.trace(this, methodName,
                            "restoring transaction isolation failures " +
                                "Method Name =" + methodName +
                                " TimeStamp =" + System.currentTimeMillis());
                    }
                }
            }
            // Handed back after the isolation restore, the same order the other read methods use.
            DBManager.returnConnection(conn);
            if (isTraceEnabled) {
                logger.trace(this, methodName,
                    "closing connection success Method Name =" + methodName +
                        " TimeStamp =" + System.currentTimeMillis());
            }
            logger.traceExit(this, methodName);
        }
        return results;
    }
}
