package com.ibm.fci.dao.utils;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * A Database Connection manager class. Connections are obtained from data
 * sources looked up through JNDI, which are cached by name.
 * 
 */
public class DBManager extends DBManagerBase
{

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nExample Vendor Financial Crimes Insight with Watson PID 5900-A0H\n\nExample Vendor Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Example Vendor Inc. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Vendor Inc.\n\n";

    private static final String CLS = DBManager.class.getName();
    private static final CFMLogger _logger = CFMLogger.getLogger(DBManager.class.getPackage().getName(), "com.ibm.fci.resources.Messages");

    // Simple counter used when debug logging to get a count of the active connections
    private static int _connCount = 0;

    /**
     * Keyed by JNDI name. Entries are never removed. Access goes only through the synchronized
     * getDataSource methods, which share the class lock.
     */
    private static Map<String, DataSource> _dataSources = new HashMap<String, DataSource>();

    /**
     * Return the connection count
     * 
     * @return The connection count
     */
    public static int getConnectionCount()
    {
        // Counts connections opened through getConnection minus those closed by returnConnection.
        // Connections already closed or failing to close are never subtracted, so the value can
        // stay above zero.
        return _connCount;
    }


    /**
     * Returns a DataSource for the cfdb jdbc resource
     * @return The DataSource
     */
    private synchronized static DataSource getDataSource() throws DAOException
    {
    	// The nested call re-enters the same class lock, which a static synchronized method
    	// already holds.
    	return getDataSource( "java:comp/env/jdbc/cfdb");    	
    }
    /**
     * Returns a DataSource for the given name, looking it up once and caching it
     * @param dataSourceName  The JNDI name of the data source
     * @return The DataSource
     */
    private synchronized static DataSource getDataSource(String dataSourceName) throws DAOException {
        String methodName = "getDataSource";
        _logger.entering(CLS, methodName, dataSourceName);

        // A lookup that returns null is not kept, so the next call looks the name up again.
        if (_dataSources.get(dataSourceName) == null)
        {
            try
            {
                // Get the access to the registered JDBC resource
                InitialContext ic = new InitialContext();
                _dataSources.put(dataSourceName, (DataSource) ic.lookup(dataSourceName));
            }
            catch (Exception e)
            {
        	CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, _logger, CLS, methodName);
        	// The cause and the data source name appear only in the log, not in the thrown
        	// exception.
        	throw new DAOException(CFReason.UNKNOWN_ERROR);
            }
        }

        _logger.exiting(CLS, methodName, _dataSources);
        return _dataSources.get(dataSourceName);
    }


    /**
     * Returns a new connection from the default database
     * data source, jdbc/cfdb
     * @return Connection object
     * @throws SQLException
     * @throws DAOException
     */
    public static Connection getConnection() throws SQLException, DAOException
    {
        final String methodName = "getConnection";
        _logger.entering(CLS, methodName);

        // The counter moves only after a connection is obtained; a failed lookup or getConnection
        // leaves it unchanged.
        final Connection conn = getDataSource().getConnection();

        // Increment the connection counter
        synchronized (DBManager.class) { _connCount++; }

        if (_logger.isLoggable(Level.FINEST))
        {
            _logger.finest("Connection counter increased to " + Long.toString(_connCount));
        }

        
        _logger.exiting(CLS, methodName, conn);
        return conn;
    }


    /**
     * Returns a new connection from the specified dataSourceName
     * @param dataSourceName
     * @return Connection object
     * @throws SQLException
     * @throws DAOException
     */
    public static Connection getConnection(String dataSourceName) throws SQLException, DAOException
    {
        String methodName = "getConnection";
        _logger.entering(CLS, methodName, dataSourceName);

        final Connection conn = getDataSource(dataSourceName).getConnection();

        // Increment the connection counter
        synchronized (DBManager.class) { _connCount++; }

        if (_logger.isLoggable(Level.FINEST))
        {
            _logger.finest("Connection counter increased to " + Long.toString(_connCount));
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

        if (conn != null)
        {
            try
            {
                // The count drops only when this call itself closes the connection.
                if (!conn.isClosed())
                {
                    conn.close();

                    // Decrement the connection count
                    synchronized (DBManager.class) { _connCount--; }

                    if (_logger.isLoggable(Level.FINEST))
                    {
                        _logger.finest("Connection counter decreased to " + Long.toString(_connCount));
                    }
                }
                else
                {
			
			CFReason.DB_CONN_CLOSED.log(_logger, CLS, methodName);
                }
            }
            catch (SQLException e)
            {
                // A failed close is logged twice, as DB_CONN_CLOSED and as a warning with the
                // exception. It is never rethrown, so a caller's finally block keeps its own
                // exception.
                CFReason.DB_CONN_CLOSED.log(_logger, CLS, methodName);
                
                _logger.logp(Level.WARNING, CLS, methodName, "Unexpected exception while attempting to close a connection ", e);
            }
        }

        _logger.exiting(CLS, methodName);
    }
}
