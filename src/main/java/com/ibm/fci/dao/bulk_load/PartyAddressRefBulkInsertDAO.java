package com.ibm.fci.dao.bulk_load;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

/**
 * DAO to handle the bulk load operations for this complex type
 */
final public class PartyAddressRefBulkInsertDAO extends BulkDAOBase
{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

    private static final String CLS = PartyAddressRefBulkInsertDAO.class.getName();
    private static final String PKG = PartyAddressRefBulkInsertDAO.class.getPackage().getName();
    private static final CFMLogger _logger = CFMLogger.getLogger(PKG);
    
    // stereotype caches
    private static boolean reloadStereotypes = true;
    private static HashMap<String,Long> mapStereotypeAddressType  = null;
    
    /**
     * INSERT prepared statement
     */
    public final static String SQL_PARTY_ADDRESS_REF_INSERT = 
            "INSERT INTO CFFACT.PARTY_ADDRESS_REF (PARTY_ID, ADDRESS_ID, ADDRESS_TYPE_ID, START_DATE, END_DATE, IS_PRIMARY) "+
            "VALUES (?,?,?,?,?,?)";

    /**
     * parse the input check map and create the cached entry
     * @param java.sql.Connection conn - connection to use - must have auto commit disabled
     * @throws CFException on any issue
     */
    private static void loadStereotypes (final Connection conn) throws CFException
    {
    	mapStereotypeAddressType = loadStereoTypeTableThrowOnFailure (conn, StereotypeLookupType.ADDRESS_TYPE);
        reloadStereotypes = false;
    }
    
    /**
     * get a prepared statement for the specified type.
     * @param java.sql.Connection conn - connection to use - must have auto commit disabled
     * @throws CFException on any issue
     */
    public static PreparedStatement getPreparedStatement (final Connection conn) throws CFException
    {
    	// The address type map is loaded on first use and after any lookup miss. The insert method
    	// reads it directly.
    	if (reloadStereotypes)
    		loadStereotypes(conn);
		
		// obtain a preparedStatement 
		return prepareStatement(conn, SQL_PARTY_ADDRESS_REF_INSERT, false);
    }
    
   /**
     * perform a bulk insert of the set of this type for address by party
     * @param java.sql.PreparedStatement ps - PreparedStatement to insert with
     * @param java.util.List<String[]> rowList - input rows
     * @param java.util.List<Long> partyIds - matching partyIds system generated for each row prior
     * @param java.util.List<Long> addressIds - matching addressIds for each row, null where a row has none
     * @param java.lang.Long partyaddressType - default address type used when the row has none
     * @param java.lang.Integer idxAddressType - column number in rowList of the AddressType - override default
     * @param java.lang.Integer idxStartDate - column number in rowList of the StartDate
     * @param java.lang.Integer idxEndDate - column number in rowList of the EndDate
     * @param java.lang.Integer idxIsPrimary - column number in rowList of the Primary Flag
     * @throws BulkDAOException, CFException on fatal SQL issue
     */
    public static void insertPartyAddressRefByType (
            final PreparedStatement ps, 
            final List<String[]> rowList, 
            final List<Long> partyIds,
            final List<Long> addressIds,
            final Long partyaddressType,
            final Integer idxAddressType,
            final Integer idxStartDate,
            final Integer idxEndDate,
            final Integer idxIsPrimary
    ) throws BulkDAOException, CFException
    {
        final String method = "insertPartyAddressRefByType";
        String valAddressType = null;
        String valStartDate = null;
        String valEndDate = null;
        String valIsPrimary = null;
        int pos;
        int idxRowList;

        boolean aborted = true;
        
        try
        {
            // Stays false when addressIds is empty, because the loop guard skips every row. It
            // also stays false when every row's address id is null. Otherwise addressIds must hold
            // one entry per row, since it is read with the row index.
            boolean shouldExecute = false;
            // enumerate the address/party list
            for (idxRowList = 0; !addressIds.isEmpty() && idxRowList < rowList.size(); ++idxRowList)
            {
                // it's possible to get no address, if stopping at party level, skip those
                if (addressIds.get(idxRowList) == null)
                    continue;
                
                // get the values
                valAddressType = extractValue(idxAddressType, idxRowList, rowList);
                // Only rows that have an address id reach here. Rows with a null id are skipped
                // before any value is read.
                valStartDate = extractValue(idxStartDate, idxRowList, rowList);
                valEndDate = extractValue(idxEndDate, idxRowList, rowList);
                valIsPrimary = extractValue(idxIsPrimary, idxRowList, rowList);
                
                // set the SQL parms
                pos = 1;

                // NOT NULL partyId
                ps.setLong(pos++, partyIds.get(idxRowList) );
                
                // NOT NULL addressId
                ps.setLong(pos++, addressIds.get(idxRowList) );
                
                // NO-NULL  setting for this STEREOTYPE addressType
                if ( isNullOrEmpty(valAddressType) )
                {
                    // use the default non-null type passed in
                    ps.setLong(pos++, partyaddressType );
                }
                else
                {
                    // stereotype, (long)
                    Long typeId = mapStereotypeAddressType.get(valAddressType);
                    // A non-empty type must be in the cached table. An empty one falls back to
                    // partyaddressType, which must be non-null because setLong unboxes it.
                    if(typeId == null)
                    {
                        // Forces the address type table to be reloaded by the next
                        // getPreparedStatement. The BulkDAOException keeps the row index so the
                        // caller can report the bad row.
                        reloadStereotypes = true;
                        String errMsg = "Row " + idxRowList + " had invalid addressTypeId stereotype value="+valAddressType;
                        throw new BulkDAOException(idxRowList, errMsg);
                    }
                    ps.setLong(pos++, typeId);
                }
                               
        
                // StartDate
                if ( isNullOrEmpty(valStartDate) )
                    ps.setNull(pos++, Types.TIMESTAMP); 
                else
                {
                    try
                    {
                        // StringUtils.convertFromISOFormat returns a Calendar, and its epoch
                        // milliseconds become the Timestamp. A parse failure is rethrown as
                        // BL_INPUT_INVALID_DATA_FIELD with the row, the value, the expected format
                        // and the field name.
                        Calendar startTS = StringUtils.convertFromISOFormat("StartDate", valStartDate);
                        ps.setTimestamp(pos++, new Timestamp(startTS.getTimeInMillis()));
                    }
                    catch ( CFException e )
                    {
                        CFException c = new CFException (CFReason.BL_INPUT_INVALID_DATA_FIELD, new Object [] 
                        {
                            Integer.valueOf(idxRowList),
                            valStartDate,
                            "iso8601 time",
                            "StartDate"
                        });
                        throw c.log(_logger, CLS, method);
                    }
                }

                // EndDate            
                if ( isNullOrEmpty(valEndDate) )
                    ps.setNull(pos++, Types.TIMESTAMP); 
                else
                {
                    try
                    {
                        // Same conversion as StartDate. No ordering between StartDate and EndDate
                        // is checked here.
                        Calendar endTS = StringUtils.convertFromISOFormat("EndDate", valEndDate);
                        ps.setTimestamp(pos++, new Timestamp(endTS.getTimeInMillis()));
                    }
                    catch ( CFException e )
                    {
                        
                        CFException c = new CFException (CFReason.BL_INPUT_INVALID_DATA_FIELD, new Object [] 
                        {
                            Integer.valueOf(idxRowList),
                            valEndDate,
                            "iso8601 time",
                            "EndDate"
                        });
                        throw c.log(_logger, CLS, method);
                    }
                }
                        
        
                // isPrimary
                ps.setString(pos++, valIsPrimary);

                
                // enqueue the statement for current row
                ps.addBatch();
                shouldExecute = true;
                
                // reset
                valIsPrimary = null;
                valEndDate = null;
                valStartDate = null;
            }
            
            if ( shouldExecute )
            {
                ps.executeBatch();
                // Set only after the batch succeeds, so finally clears the batch only on failure.
                aborted = false;
                // The statement is reused across calls, so it is left with an empty batch.
                ps.clearBatch();
            }
        }
        catch ( SQLException e )
        {
            // No row index is passed. executeBatch runs after the loop, so no single row is known.
            String errMsg = "SQL exception caught, erro msg=" + e.getLocalizedMessage();
            _logger.logp(Level.SEVERE, CLS, method, errMsg);
            dumpSqlExceptions(_logger, CLS, method, e);
            throw new BulkDAOException(errMsg);
        }
        finally
        {
            // Covers every early exit: an unknown type, an unparsable date, or a failed batch.
            // Rows already queued by this call are discarded rather than left for the next call's
            // executeBatch.
            if ( aborted )
            {
                try
                {
                    ps.clearBatch();
                }
                catch (SQLException e)
                {
                    // swallow
                }
            }
        }
    }
}
