package com.ibm.fci.dao.utils;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This abstract class is a base class for performing DAO methods that have
 * database operations. Usage is as follows:
 * <ol>
 * <li>Sub-class DAOHandler providing the return type you expect to get back as
 * an output parameter.
 * <li>Override one of execute methods that returns a T. Currently there is one
 * method that allows you to work directly with a connection and one method that
 * allows you to work with result sets.
 * 
 *
 */
public abstract class DAOHandler< S, T> {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nExample Vendor Financial Crimes Insight with Watson PID 5900-A0H\n\nExample Vendor Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Example Vendor Inc. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Vendor Inc.\n\n";

    /**
     * This method wraps a call to another method that requires a database
     * connection.
     * @param METHOD_NAME The method name to use when logging errors
     * @return T the return value from the execute() methods.
     * @throws DAOException wraps any exception caught or thrown from this or
     *         the called method.
     */
    public T run(String METHOD_NAME)
            throws DAOException {
            	
        return run( METHOD_NAME,"java:comp/env/jdbc/cfdb");
     }
    /**
    * This method wraps a call to another method that requires a database
    * connection to the isii data source.
    * @param METHOD_NAME The method name to use when logging errors
    * @return T the return value from the execute() methods.
    * @throws DAOException wraps any exception caught or thrown from this or
    *         the called method.
    */
    public T runISII( String METHOD_NAME)
    	throws DAOException {
    		return run( METHOD_NAME,"java:comp/env/jdbc/isii");
    	}

	/**
	 * On every path, including a failed getConnection that leaves conn null, the finally block
	 * ends the transaction and returns the connection.
	 */
	private T run( String METHOD_NAME, String connType)
			throws DAOException {
        final String CLS = this.getClass().getName();
        final CFMLogger _logger = CFMLogger.getLogger(this.getClass().getPackage().getName());
        Connection conn = null;
        boolean succeeded = false;

        T object = null;

        try {
            // Get a connection to the DB
            
            conn = DBManager.getConnection(connType);
            // With auto-commit off, all statements run by execute share one transaction that is
            // ended in the finally block.
            conn.setAutoCommit(false);

            /********************************************************/
            // We allow subclasses to operate with a Connection or
            // with a ResultSet
            /********************************************************/
            object = execute(conn);
            succeeded = true;
        } catch (SQLException ex) {
            // The SQL details go only to the log; callers get a DATABASE_ERROR without the
            // original exception as cause.
            Utils.logException(_logger, CLS, METHOD_NAME, null, ex);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } catch (DAOException ex) {
            // This is caught before Exception so a subclass's own reason reaches the caller
            // unchanged.
            throw ex;
        } catch (Exception ex) {
            CFReason cfr = CFReason.UNKNOWN_ERROR;
            cfr.log(new Object[] {ex.getLocalizedMessage()}, ex, _logger, CLS, METHOD_NAME);
            throw new DAOException(cfr);
        } finally {
            DBManager.commitOrRollback(conn, succeeded);
            DBManager.returnConnection(conn);
        }

        // Null unless a subclass overrides execute(Connection).
        return object;
    }

    /**
     * Runs on a connection the caller owns: it is neither committed nor closed here. An
     * SQLException becomes UNKNOWN_ERROR, unlike in run(String).
     */
    public T run(String METHOD_NAME, Connection conn, String query) throws DAOException {
        final String CLS = this.getClass().getName();
        final CFMLogger _logger = CFMLogger.getLogger(this.getClass().getPackage().getName());
        T object = null;
        PreparedStatement prepStmt = null;
        ResultSet rs = null;

        try {
            // The full SQL text is logged at fine level.
            _logger.fine(query); 
            prepStmt = conn.prepareStatement(query);
            // If execute(PreparedStatement) is not overridden, rs is null and execute(conn, rs)
            // receives null.
            rs = execute(prepStmt);
            object = execute(conn, rs);
        } catch (DAOException ex) {
            throw ex;
        } catch (Exception ex) {
            CFReason cfr = CFReason.UNKNOWN_ERROR;
            cfr.log(new Object[] {ex.getLocalizedMessage()}, ex, _logger, CLS, METHOD_NAME);
            throw new DAOException(cfr);
        } finally {
            // The result set is closed before the statement. It must be fully read inside
            // execute(conn, rs), since it is closed on return.
            DBManager.close(rs);
            DBManager.close(prepStmt);
        }

        return object;
    }

    public T runUpdate(String METHOD_NAME, Connection conn, String query) throws DAOException {
        final String CLS = this.getClass().getName();
        final CFMLogger _logger = CFMLogger.getLogger(this.getClass().getPackage().getName());
        T object = null;
        PreparedStatement prepStmt = null;

        try {
            _logger.fine(query);
            // Generated keys are requested so executeUpdate can read them from the statement.
            prepStmt = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            object = executeUpdate(prepStmt);
        } catch (DAOException ex) {
            throw ex;
        } catch (Exception ex) {
            CFReason cfr = CFReason.UNKNOWN_ERROR;
            cfr.log(new Object[] {ex.getLocalizedMessage()}, ex, _logger, CLS, METHOD_NAME);
            throw new DAOException(cfr);
        } finally {
            DBManager.close(prepStmt);
        }

        return object;
    }

    /*****************************************************/
    // Sub-class should override the following
    // methods to implement the database operations
    /*****************************************************/
    protected T execute(Connection conn)
            throws DAOException {
            	// These defaults return null, so the matching run method returns null unless
            	// overridden.
            	return null;
            }

    protected T execute(Connection conn, ResultSet rs)
            throws DAOException, SQLException {
            	return null;
            }

    protected T executeUpdate(PreparedStatement ps)
            throws DAOException, SQLException {
            	return null;
            }
        

    /**
     * An override must execute the statement and return its ResultSet.
     */
    protected ResultSet execute(PreparedStatement prepStmt)
            throws DAOException, SQLException {
            	return null;
            }
}
