/*
 * Hands out and closes JDBC connections for import work, each named by a JNDI string the caller
 * supplies. getConnection resolves the name through getDataSource with a fresh InitialContext
 * lookup on every call, so unlike DBManager nothing is cached and no connection count is kept.
 * Callers pair each getConnection with returnConnection, which closes the connection and logs but
 * swallows failures. Lookup and connection problems surface as DAOException carrying the JNDI name
 * as the message argument.
 */
package com.ibm.fci.dao.utils;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**

 * 
 * A Database Connection manager class for import related DB access.
 * 
 */
public class DBImportManager extends DBManagerBase
{

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nExample Vendor Financial Crimes Insight with Watson PID 5900-A0H\n\nExample Vendor Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Example Vendor Inc. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Vendor Inc.\n\n";

    private static final String CLS = DBImportManager.class.getName();
    /**
     * Logger for the package, created with the Messages resource bundle and shared by every static
     * method here.
     */
    private static final CFMLogger _logger = CFMLogger.getLogger(DBImportManager.class.getPackage().getName(), "com.ibm.fci.resources.Messages");


    /**
     * Returns a DataSource for connecting to a specific data source
     * 
     * @return The DataSource
     */
    private static DataSource getDataSource(String jdbcName) throws DAOException
    {
        String methodName = "getDataSource";
        _logger.entering(CLS, methodName);

        DataSource dataSource = null;
        try
        {
            // Get the access to the registered JDBC resource
            InitialContext ic = new InitialContext();
            // Any lookup failure, including a naming error or a bound object that is not a
            // DataSource (ClassCastException), lands in the catch below.
            dataSource = (DataSource) ic.lookup(jdbcName);
        }
        catch (Exception e)
        {
    	    CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, _logger, CLS, methodName);
            // The cause is only logged; the thrown exception carries just the reason and the JNDI
            // name.
            throw new DAOException(CFReason.FAILED_TO_GET_DATASOURCE, new Object[] {jdbcName});
        }

        _logger.exiting(CLS, methodName, dataSource);
        return dataSource;
    }


    /**
     * Returns a new connection from the named data source
     * 
     * @param jdbcName string representing the jdbc name
     * @return Connection object
     * @throws SQLException
     * @throws DAOException
     */
    public static Connection getConnection(String jdbcName) throws SQLException, DAOException
    {
        String methodName = "getConnection";
        _logger.entering(CLS, methodName, jdbcName);

        Connection conn = null;
        DataSource ds = getDataSource(jdbcName);
        // Guards against a lookup that returns null rather than throwing.
        if (ds == null)
        {
            _logger.fine("Failure getting DataSource to jdbc datasource (" + jdbcName + ")");
            throw new DAOException(CFReason.FAILED_TO_OBTAIN_CONNECTION, new Object[] {jdbcName});
        }

        // An SQLException from the data source propagates unwrapped to the caller, as the method
        // declares.
        conn = ds.getConnection();
        if (conn == null)
        {
            _logger.fine("Failure getting connection to jdbc datasource (" + jdbcName + ")");
            throw new DAOException(CFReason.FAILED_TO_OBTAIN_CONNECTION, new Object[] {jdbcName});
        }

        if (_logger.isLoggable(Level.FINEST))
        {
            _logger.finest("Created new connection from datasource=" + jdbcName);
        }

        _logger.exiting(CLS, methodName, conn);
        return conn;
    }


    /**
     * Return a database connection back to the pool
     * 
     * @param conn
     */
    public static void returnConnection(Connection conn)
    {
        String methodName = "returnConnection";
        _logger.entering(CLS, methodName, conn);

        // A null connection, such as one left by a failed getConnection, is ignored, so this can
        // be called from a finally block.
        if (conn != null)
        {
            try
            {
                // Returning an already-closed connection is only logged, not treated as an error.
                if (conn.isClosed())
                {
		    CFReason.DB_CONN_CLOSED.log(_logger, CLS, methodName);
                }
                else
                {
                    conn.close();
                }
            }
            catch (SQLException e)
            {
                // Close failures are logged under the same reason and never rethrown, so this
                // cleanup method does not throw.
                CFReason.DB_CONN_CLOSED.log(_logger, CLS, methodName);
            }
        }

        _logger.exiting(CLS, methodName);
    }
}
