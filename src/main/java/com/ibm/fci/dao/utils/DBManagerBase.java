package com.ibm.fci.dao.utils;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Level;

/**
 * The JDBC helpers shared by the connection managers: closing, ending a transaction, the checks run
 * after an SQLException, and getters and setters that map SQL NULL to and from Java null.
 * <p>
 * Timestamps that the code writes are stored as UTC (setTimestamp/getTimestamp); timestamps the
 * database generates itself are in the server's time zone (getGeneratedTimestamp).
 */
public abstract class DBManagerBase
{
    private static final String CLS = DBManagerBase.class.getName();
    private static final CFMLogger _logger = CFMLogger.getLogger(DBManagerBase.class.getPackage().getName(), "com.ibm.fci.resources.Messages");

    /** The authorization ID does not hold the privilege for the operation. */
    private static final String SQLSTATE_NO_PRIVILEGE = "42501";

    /** The row does not satisfy the row permission of the table (row and column access control). */
    private static final String SQLSTATE_ROW_PERMISSION = "22542";

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");


    public static void close(ResultSet rs)
    {
        if (rs != null)
        {
            try
            {
                rs.close();
            }
            catch (SQLException e)
            {
                _logger.logp(Level.WARNING, CLS, "close", "Unexpected exception while attempting to close a result set ", e);
            }
        }
    }

    public static void close(Statement st)
    {
        if (st != null)
        {
            try
            {
                st.close();
            }
            catch (SQLException e)
            {
                _logger.logp(Level.WARNING, CLS, "close", "Unexpected exception while attempting to close a statement ", e);
            }
        }
    }

    public static void close(Clob clob)
    {
        if (clob != null)
        {
            try
            {
                clob.free();
            }
            catch (SQLException e)
            {
                _logger.logp(Level.WARNING, CLS, "close", "Unexpected exception while attempting to free a clob ", e);
            }
        }
    }

    /**
     * Commits the work on the connection when commit is true, else rolls it back. A null connection
     * or one in auto-commit mode has nothing to end. When the commit fails the work is rolled back.
     */
    public static void commitOrRollback(Connection conn, boolean commit) throws DAOException
    {
        final String methodName = "commitOrRollback";
        _logger.entering(CLS, methodName, new Object[] { conn, commit });

        if (conn == null)
        {
            _logger.exiting(CLS, methodName);
            return;
        }

        CFReason failure = commit ? CFReason.DB_COMMIT_FAILED : CFReason.DB_ROLLBACK_FAILED;
        try
        {
            if (!conn.getAutoCommit())
            {
                if (commit)
                {
                    conn.commit();
                }
                else
                {
                    conn.rollback();
                }
            }
        }
        catch (SQLException e)
        {
            failure.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
            if (commit)
            {
                try
                {
                    conn.rollback();
                }
                catch (SQLException e2)
                {
                    CFReason.DB_ROLLBACK_FAILED.log(new Object[] { e2.getLocalizedMessage() }, e2, _logger, CLS, methodName);
                }
            }
            throw new DAOException(failure, e.getLocalizedMessage());
        }

        _logger.exiting(CLS, methodName);
    }

    /**
     * For methods that leave the transaction to their caller: the connection must not be in auto-commit
     * mode.
     */
    public static void checkAutoCommitDisabled(Connection conn) throws DAOException
    {
        try
        {
            if (conn.getAutoCommit())
            {
                CFReason.AUTOCOMMIT_MUST_BE_DISABLED.log(_logger, CLS, "checkAutoCommitDisabled");
                throw new DAOException(CFReason.AUTOCOMMIT_MUST_BE_DISABLED);
            }
        }
        catch (SQLException e)
        {
            throw new DAOException(CFReason.DATABASE_ERROR, e.getLocalizedMessage());
        }
    }

    /**
     * Throws a DAOAuthorizationException when the database refused the statement because the user
     * lacks the privilege; any other error returns so the caller can report it.
     */
    public static void checkAccessFailure(SQLException e) throws DAOAuthorizationException
    {
        if (SQLSTATE_NO_PRIVILEGE.equals(e.getSQLState()))
        {
            throw new DAOAuthorizationException(CFReason.AUTHORIZATION_FAILURE);
        }
        checkRowPermission(e);
    }

    /**
     * A data exception that is a row permission violation means the user may not write the row.
     */
    public static void checkAuthorizationException(SQLDataException e) throws DAOAuthorizationException
    {
        checkRowPermission(e);
    }

    private static void checkRowPermission(SQLException e) throws DAOAuthorizationException
    {
        if (SQLSTATE_ROW_PERMISSION.equals(e.getSQLState()))
        {
            throw new DAOAuthorizationException(CFReason.WRITE_AUTHORIZATION_FAILURE);
        }
    }


    public static String getString(ResultSet rs, int pos) throws SQLException
    {
        return rs.getString(pos);
    }

    public static String getString(ResultSet rs, String column) throws SQLException
    {
        return rs.getString(column);
    }

    public static Long getLong(ResultSet rs, int pos) throws SQLException
    {
        long value = rs.getLong(pos);
        return rs.wasNull() ? null : Long.valueOf(value);
    }

    public static Long getLong(ResultSet rs, String column) throws SQLException
    {
        long value = rs.getLong(column);
        return rs.wasNull() ? null : Long.valueOf(value);
    }

    public static Integer getInt(ResultSet rs, int pos) throws SQLException
    {
        int value = rs.getInt(pos);
        return rs.wasNull() ? null : Integer.valueOf(value);
    }

    public static Integer getInt(ResultSet rs, String column) throws SQLException
    {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : Integer.valueOf(value);
    }

    public static Boolean getBoolean(ResultSet rs, int pos) throws SQLException
    {
        boolean value = rs.getBoolean(pos);
        return rs.wasNull() ? null : Boolean.valueOf(value);
    }

    public static BigDecimal getBigDecimal(ResultSet rs, int pos) throws SQLException
    {
        return rs.getBigDecimal(pos);
    }

    /**
     * The value rounded half up to the given number of decimal places.
     */
    public static BigDecimal getBigDecimal(ResultSet rs, int pos, int scale) throws SQLException
    {
        BigDecimal value = rs.getBigDecimal(pos);
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    public static java.util.Date getDate(ResultSet rs, int pos) throws SQLException
    {
        java.sql.Date value = rs.getDate(pos);
        return value == null ? null : new java.util.Date(value.getTime());
    }

    /**
     * A timestamp the code stored with setTimestamp, read back as UTC.
     */
    public static Timestamp getTimestamp(ResultSet rs, int pos) throws SQLException
    {
        return rs.getTimestamp(pos, Calendar.getInstance(UTC));
    }

    /**
     * A timestamp the database generated (row change or default CURRENT TIMESTAMP), in the server's
     * time zone.
     */
    public static Timestamp getGeneratedTimestamp(ResultSet rs, int pos) throws SQLException
    {
        return rs.getTimestamp(pos);
    }

    public static Timestamp getGeneratedTimestamp(ResultSet rs, String column) throws SQLException
    {
        return rs.getTimestamp(column);
    }


    public static void setString(PreparedStatement ps, int pos, String value) throws SQLException
    {
        if (value == null)
        {
            ps.setNull(pos, Types.VARCHAR);
        }
        else
        {
            ps.setString(pos, value);
        }
    }

    public static void setLong(PreparedStatement ps, int pos, Long value) throws SQLException
    {
        if (value == null)
        {
            ps.setNull(pos, Types.BIGINT);
        }
        else
        {
            ps.setLong(pos, value.longValue());
        }
    }

    public static void setLong(PreparedStatement ps, int pos, long value) throws SQLException
    {
        ps.setLong(pos, value);
    }

    public static void setInt(PreparedStatement ps, int pos, Integer value) throws SQLException
    {
        if (value == null)
        {
            ps.setNull(pos, Types.INTEGER);
        }
        else
        {
            ps.setInt(pos, value.intValue());
        }
    }

    public static void setBoolean(PreparedStatement ps, int pos, Boolean value) throws SQLException
    {
        if (value == null)
        {
            ps.setNull(pos, Types.BOOLEAN);
        }
        else
        {
            ps.setBoolean(pos, value.booleanValue());
        }
    }

    public static void setBigDecimal(PreparedStatement ps, int pos, BigDecimal value) throws SQLException
    {
        if (value == null)
        {
            ps.setNull(pos, Types.DECIMAL);
        }
        else
        {
            ps.setBigDecimal(pos, value);
        }
    }

    public static void setDate(PreparedStatement ps, int pos, java.util.Date value) throws SQLException
    {
        if (value == null)
        {
            ps.setNull(pos, Types.DATE);
        }
        else
        {
            ps.setDate(pos, new java.sql.Date(value.getTime()));
        }
    }

    /**
     * Stores the instant of the calendar as UTC; getTimestamp reads it back.
     */
    public static void setTimestamp(PreparedStatement ps, int pos, Calendar value) throws SQLException
    {
        if (value == null)
        {
            ps.setNull(pos, Types.TIMESTAMP);
        }
        else
        {
            ps.setTimestamp(pos, new Timestamp(value.getTimeInMillis()), Calendar.getInstance(UTC));
        }
    }
}
