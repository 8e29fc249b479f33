package com.ibm.fci.dao.bulk_load;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

/**
 * DAO to handle the bulk load operations for this complex type
 */
final public class NationalityBulkInsertDAO extends BulkDAOBase
{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

    private static final String CLS = NationalityBulkInsertDAO.class.getName();
    private static final String PKG = NationalityBulkInsertDAO.class.getPackage().getName();
    private static final CFMLogger _logger = CFMLogger.getLogger(PKG);
    
    // stereotype caches
    private static boolean reloadStereotypes = true;
    private static HashMap<String,Long> mapStereotypeNationality  = null;
    
    /**
     * INSERT prepared statement
     */
    public final static String SQL_INDIVIDUAL_NATIONALITY_INSERT = 
            "INSERT INTO CFFACT.INDIVIDUAL_NATIONALITY (NATIONALITY_ID, PARTY_ID) VALUES (?, ?)";
    
    // we need to translate the actual string value in the row to the long id used for inserting

    /**
     * parse the input check map and create the cached entry
     * @param java.sql.Connection conn - connection to use - must have auto commit disabled
     * @throws CFException on any issue
     */
    private static void loadStereotypes (final Connection conn) throws CFException
    {
    	// If loading throws, the flag stays true and the next call tries again.
    	mapStereotypeNationality = loadStereoTypeTableThrowOnFailure (conn, StereotypeLookupType.NATIONALITY);
        reloadStereotypes = false;
    }
    
    /**
     * get a prepared statement for the specified type.
     * @param java.sql.Connection conn - connection to use - must have auto commit disabled
     * @throws CFException on any issue
     */
    public static PreparedStatement getPreparedStatement (final Connection conn) throws CFException
    {
    	// The stereotype map is loaded on first use and again after any lookup miss.
    	// insertIndividualNationality reads the map directly, so it relies on this call having run
    	// first.
    	if (reloadStereotypes)
    		loadStereotypes(conn);
		
		// obtain a preparedStatement 
		return prepareStatement(conn, SQL_INDIVIDUAL_NATIONALITY_INSERT, false);
    }
    
    /**
     * perform a bulk insert of the set of this type
     * 
     * @param java.sql.PreparedStatement ps - PreparedStatement to insert with
     * @param java.util.List<String[]> rowList - input rows
     * @param java.util.List<Long> partyIds - matching partyIds system generated for each row prior
     * @param java.lang.Integer idxNationalityId - column number in rowList of the NationalityId
     * @throws BulkDAOException on invalid stereotype or fatal SQL issue
     */
    public static void insertIndividualNationality (
            final PreparedStatement ps, 
            final List<String[]> rowList, 
            final List<Long> partyIds,
            final Integer idxNationalityId
    ) throws BulkDAOException
    {
        final String method = "insertIndividualNationality";
        String valNationalityId = null;
        // Starts at -1 so an error raised before the loop reports row -1.
        int idxRowList = -1;
        int pos;
        // Stays true until executeBatch returns. Any earlier exit, including an unknown
        // stereotype, makes finally clear the rows already added so they are not run with the next
        // call's batch.
        boolean aborted = true;
        
        try
        {
            boolean shouldExecute = false;
            
            // enumerate the list
            for (idxRowList = 0; idxRowList < rowList.size(); ++idxRowList)
            {   
                // get the nationalityId field
                valNationalityId = extractValue(idxNationalityId, idxRowList, rowList);

                // Rows without a nationality add no row. If every row is empty, nothing is
                // executed and finally only clears an empty batch.
                if ( isNullOrEmpty(valNationalityId) )
                    // if the value is empty OR NULL, skip it.
                    continue;

                pos = 1;
                Long nationalityIdObj = mapStereotypeNationality.get(valNationalityId);
                if(nationalityIdObj == null)
                {
                    // An unknown value marks the cache stale so the next getPreparedStatement
                    // reloads the nationality table before a retry. The batch already queued is
                    // dropped in finally, because aborted is still true.
                    reloadStereotypes = true;
                    String errMsg = "Row " + idxRowList + " had invalid nationality stereotype value="+valNationalityId;
                    throw new BulkDAOException(idxRowList, errMsg);
                }
                
                ps.setLong(pos++, nationalityIdObj.longValue());
                
                // party Id
                ps.setLong(pos++, partyIds.get(idxRowList) );
                
                // enqueue the statement for current row
                ps.addBatch();
                shouldExecute = true;
                
                // reset
                valNationalityId = null;
            }
            
            if (shouldExecute)
            {
                // The batch spans all queued rows, so a failure here names no single row.
                idxRowList = -1;
                ps.executeBatch();
                aborted = false;
                // The statement is reused across calls, so it is left with an empty batch.
                ps.clearBatch();
            }
        }
        catch ( SQLException e )
        {
            // A batch failure happens after the loop, when idxRowList has been set to -1, so
            // the reported row is -1 because no single row can be named.
            String errMsg = "Row " + idxRowList + " threw SQL exception caught, erro msg=" + e.getLocalizedMessage();
            _logger.logp(Level.SEVERE, CLS, method, errMsg);
            dumpSqlExceptions(_logger, CLS, method, e);
            throw new BulkDAOException(idxRowList, errMsg);
        }
        catch ( IllegalArgumentException e )
        {
            String errMsg = "Row " + idxRowList + " threw IllegalArgument ex, error msg=" + e.getLocalizedMessage();
            _logger.logp(Level.SEVERE, CLS, method, errMsg);
            throw new BulkDAOException(idxRowList, errMsg);
        }
        finally
        {
            if ( aborted )
            {
                try
                {
                    ps.clearBatch();
                }
                catch (SQLException se)
                {
                    // swallow
                }
            }
        }
    }
}
