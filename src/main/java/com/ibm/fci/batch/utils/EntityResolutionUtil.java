/*
 * Runs the party-resolution stored procedure CFFACT.CF_RESOLVE_PARTIES with thresholds and match
 * methods read from MatchDAO, and lets a caller cancel that call while it runs. runStoredProcedure
 * keeps its connection and CallableStatement in static fields, and cancelStoredProcedure reads the
 * same statement field, so the two methods share state across every caller of the class. Each run
 * commits or rolls back, returns the connection in its finally block and then clears the
 * connection field.
 */
package com.ibm.fci.batch.utils;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.match.MatchDAO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for the EntityResolution process. Encapsulates the call to the stored procedure.
 */
public class EntityResolutionUtil
{
    /**
     * Copyright statement for this Class
     */
    public static final String COPYRIGHT =
            "\n\nLicensed Materials - Property of ExampleCo\n\nExampleCo Financial Crimes Insight with Watson PID 5900-A0H\n\nExampleCo Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
            "(C) Copyright ExampleCo Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with\nExampleCo Corp.\n\n";

    private static final String CLS = EntityResolutionUtil.class.getName();

    private static Logger _logger = Logger.getLogger(EntityResolutionUtil.class.getPackage().getName());

    /**
     * Static so that cancelStoredProcedure can reach the statement runStoredProcedure is
     * executing; each run overwrites it.
     */
    private static CallableStatement callableStatement;

    /**
     * The connection of the running call. It is cleared once the run hands it back, so a later run
     * that fails to get one does not end or return it again.
     */
    private static Connection connection = null;

    /**
     * Calls the EntityResolution process stored procedure.
     */
    public static void runStoredProcedure(Timestamp lastrun) throws Exception
    {
        final String METHOD_NAME = "runStoredProcedure";

        _logger.entering(CLS, METHOD_NAME);

        boolean success = true;

        try
        {
            StringBuffer statement = new StringBuffer();
            statement.append("CALL ");
            statement.append("CFFACT.CF_RESOLVE_PARTIES");
            statement.append("(?,?,?,?,?)"); //$NON-NLS-1$

            _logger.logp(Level.FINE, CLS, METHOD_NAME, "Created statement {0}", statement.toString());

            connection = DBManager.getConnection("java:comp/env/jdbc/cfdb");

            callableStatement = connection.prepareCall(statement.toString());

            // Match properties are loaded and checked before any parameter value is read from
            // MatchDAO below.
            MatchDAO.loadMatchProps();
            MatchDAO.validateConfiguration();

            // Soundex similarity falls back to 5 unless the match methods contain SOUNDEX and a
            // similarity is configured. For example, methods "EXACT,SOUNDEX" with similarity 3
            // pass 3, while methods "EXACT" pass 5 whatever similarity is set.
            Integer soundexSimilarity = Integer.valueOf(5);
            if (MatchDAO.getMatchMethods().contains("SOUNDEX") && MatchDAO.getSoundexSimilarity() != null)
            {
                soundexSimilarity = Integer.valueOf(MatchDAO.getSoundexSimilarity());
            }

            // The five parameters follow the placeholder order: score threshold, last run time,
            // string threshold, soundex similarity, match methods.
            callableStatement.setInt(1, Integer.valueOf(MatchDAO.getMatchScoreThreshold()).intValue());
            callableStatement.setTimestamp(2, lastrun);
            callableStatement.setInt(3, Integer.valueOf(MatchDAO.getMatchStringThreshold()).intValue());
            callableStatement.setInt(4, Integer.valueOf(soundexSimilarity.intValue()).intValue());
            callableStatement.setString(5, MatchDAO.getMatchMethods());

            // execute blocks until the procedure finishes or is cancelled through
            // cancelStoredProcedure.
            callableStatement.execute();

            // Once the statement is closed, cancelStoredProcedure sees isClosed and does nothing.
            callableStatement.close();
        }
        catch (SQLException | DAOException e)
        {
            // Clearing success makes the finally block pass false to commitOrRollback, and the
            // original exception is rethrown unchanged.
            success = false;
            throw e;
        }
        catch (Exception e)
        {
            // Any other exception is replaced by the missing-configuration message naming
            // CF.MATCH.SoundexThreshold, and success stays true for the commit step.
            throw new Exception(CFReason.MATCH_MISSING_CONFIG.getLocalizedMessage(Locale.getDefault(), new Object[]{"CF.MATCH.SoundexThreshold"}));
        }
        finally
        {
            try
            {
                // A failure to commit or roll back is only logged. It neither replaces the
                // exception already in flight nor stops the connection from being returned.
                DBManager.commitOrRollback(connection, success);
            }
            catch (DAOException e)
            {
                _logger.logp(Level.SEVERE, CLS, METHOD_NAME, e.getLocalizedMessage(), e);
            }
            DBManager.returnConnection(connection);
            connection = null;
        }

        _logger.exiting(CLS, METHOD_NAME);
    }

    /**
     * Cancels (stops) the EntityResolution process stored procedure.
     */
    public static boolean cancelStoredProcedure() throws SQLException
    {
        final String METHOD_NAME = "cancelStoredProcedure";

        boolean success = true;

        _logger.entering(CLS, METHOD_NAME);

        // If there is a reference to a CallableStatement opened then cancel it
        if (callableStatement != null && !callableStatement.isClosed())
        {
            try
            {
                // Cancel only affects a call in progress, so it has effect when made from a thread
                // other than the one blocked in runStoredProcedure's execute.
                callableStatement.cancel();
            }
            catch (SQLException e)
            {
                success = false;
                throw e;
            }
        }

        _logger.exiting(CLS, METHOD_NAME);
        return true;
    }
}
