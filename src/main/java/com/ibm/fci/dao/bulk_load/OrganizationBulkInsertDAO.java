package com.ibm.fci.dao.bulk_load;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * DAO to handle the bulk load operations for this complex type
 */
final public class OrganizationBulkInsertDAO extends BulkDAOBase
{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

    private static final String CLS = OrganizationBulkInsertDAO.class.getName();
    private static final String PKG = OrganizationBulkInsertDAO.class.getPackage().getName();
    private static final CFMLogger _logger = CFMLogger.getLogger(PKG);
    
    // stereotype caches
    private static boolean reloadStereotypes = true;
    private static HashMap<String,Long> mapOrganizationType  = null;
    
    /**
     * INSERT prepared statement
     */
    public final static String SQL_ORGANIZATION_INSERT = 
            "INSERT INTO CFFACT.ORGANIZATION "+
                   "(PARTY_ID, "+
                    "TAX_ID, "+
                    "ESTABLISHED_DATE, "+
                    // stereoype
                    "ORGANIZATION_TYPE_ID, "+
                    "DISSOLVED_DATE, "+
                    "DESCRIPTION, "+
                    "IS_ORG_UNIT"+
                    ") VALUES (?,?,?,?,?,?,?)";
    
    public static final String IS_INDIVIDUAL = "IS_INDIVIDUAL";

    /**
     * parse the input check map and create the cached entry
     * @param java.sql.Connection conn - connection to use - must have auto commit disabled
     * @throws CFException on any issue
     */
    private static void loadStereotypes (final Connection conn) throws CFException
    {
    	// Each reload replaces the whole map rather than merging into it.
    	mapOrganizationType = loadStereoTypeTableThrowOnFailure (conn, StereotypeLookupType.ORGANIZATION_TYPE); 
        reloadStereotypes = false;
    }
    
    /**
     * get a prepared statement for the specified type.
     * @param java.sql.Connection conn - connection to use - must have auto commit disabled
     * @throws CFException on any issue
     */
    public static PreparedStatement getPreparedStatement (final Connection conn) throws CFException
    {
    	// The type map is loaded on first use and after any lookup miss. insertOrganization uses
    	// it directly, so it relies on this call having run first.
    	if (reloadStereotypes)
    		loadStereotypes(conn);
		
		// obtain a preparedStatement 
		return prepareStatement(conn, SQL_ORGANIZATION_INSERT, false);
    }
    
    /**
     * perform a bulk insert of the set of this type
     * 
     * @param java.sql.PreparedStatement ps - PreparedStatement to insert with
     * @param java.util.List<String[]> rowList - input rows
     * @param java.util.List<Long> partyIds - matching partyIds system generated for each row prior
     * @param java.lang.Integer idxTaxId - column number in rowList of the TaxId
     * @param java.lang.Integer idxEstablishedDate - column number in rowList of the EstablishedDate
     * @param java.lang.Integer idxOrganizationTypeId - column number in rowList of the OrganizationTypeId
     * @param java.lang.Integer idxDissolvedDate - column number in rowList of the DissolvedDate
     * @param java.lang.Integer idxDescription - column number in rowList of the Descripotion
     * @param java.lang.Integer idxIsOrgUnit - column number in rowList of the Org unit Flag
     * @param java.util.Map overrideMap - not used
     * @throws BulkDAOException on fatal SQL issue, CFException on invalid input data
     */
    public static void insertOrganization (
            final PreparedStatement ps, 
            final List<String[]> rowList, 
            final List<Long> partyIds,
            final Integer idxTaxId,
            final Integer idxEstablishedDate,
            final Integer idxOrganizationTypeId,
            final Integer idxDissolvedDate,
            final Integer idxDescription,
            final Integer idxIsOrgUnit,
            Map<String, String> overrideMap
    ) throws BulkDAOException, CFException 
    {
        final String method = "insertOrganization";
        // Size is read once, so rowList must not change while the batch is built.
        final int rowListSize = rowList.size();
        String valTaxId = null;
        String valEstablishedDate = null;
        String valOrganizationTypeId = null;
        String valDissolvedDate = null;
        String valDescription = null;
        String valIsOrgUnit = null;
        int pos;
        int idxRowList;
        boolean aborted = true;
        
        try
        {
            // Stays false for an empty rowList, so executeBatch is never called with nothing
            // queued.
            boolean shouldExecute = false;
            
            // enumerate the list
            for (idxRowList = 0; idxRowList < rowListSize; ++idxRowList)
            {
                // get the values
                valTaxId = extractValue(idxTaxId, idxRowList, rowList);
                valEstablishedDate = extractValue(idxEstablishedDate, idxRowList, rowList);
                valDissolvedDate = extractValue(idxDissolvedDate, idxRowList, rowList);
                valDescription = extractValue(idxDescription, idxRowList, rowList);
                valIsOrgUnit = extractValue(idxIsOrgUnit, idxRowList, rowList);
                valOrganizationTypeId = extractValue(idxOrganizationTypeId, idxRowList, rowList);

                // stereotypes, translate to Ids
                Long orgTypeId = null;
                            
                // Organization type is optional. An empty value leaves orgTypeId null, and the
                // ORGANIZATION_TYPE_ID column is then bound to SQL NULL.
                if ( !isNullOrEmpty(valOrganizationTypeId) )
                {
                    orgTypeId = mapOrganizationType.get(valOrganizationTypeId);
                    if ( orgTypeId == null )
                    {
                        // Only a non-empty value that is missing from the cached table fails.
                        // Flagging a reload lets the next getPreparedStatement pick up types added
                        // since the last load. The CFException carries the row index, the bad
                        // value and the stereotype name.
                        reloadStereotypes = true;
                        throw new CFException (CFReason.BL_INPUT_INVALID_STEREOTYPE, new Object []
                                {
                                    Integer.valueOf(idxRowList),
                                    valOrganizationTypeId,
                                    "ORGANIZATION_TYPE"
                                });
                    }
                }

                // set the SQL parms
                pos = 1;
    
                // party Id
                ps.setLong(pos++, partyIds.get(idxRowList) ); // not null field 
            
                // tax id
                if ( isNullOrEmpty(valTaxId) )
                    ps.setNull(pos++, Types.VARCHAR); 
                else
                    ps.setString(pos++, valTaxId);

                // established date
                if ( isNullOrEmpty(valEstablishedDate) )
                    ps.setNull(pos++, Types.TIMESTAMP); 
                else
                {
                    try
                    {
                        // makeTimestamp's own CFException is replaced by one that names the row,
                        // the value, the expected ISO 8601 form and the field. It is logged before
                        // it is thrown.
                        ps.setTimestamp(pos++, makeTimestamp(idxRowList, valEstablishedDate, "EstablishedDate"));
                    }
                    catch ( CFException e )
                    {
                        CFException c = new CFException (CFReason.BL_INPUT_INVALID_DATA_FIELD, new Object [] 
                                        {
                                            Integer.valueOf(idxRowList),
                                            valEstablishedDate,
                                            "iso8601 time",
                                            "EstablishedDate"
                                        });
                        throw c.log(_logger, CLS, method);
                    }
                }

                // stereotype (long) 
                if (orgTypeId == null)
                    ps.setNull(pos++, Types.BIGINT);
                else
                    ps.setLong(pos++, orgTypeId);

                // dissolved date
                if ( isNullOrEmpty(valDissolvedDate) )
                    ps.setNull(pos++, Types.TIMESTAMP); 
                else
                {
                    try
                    {
                        // Same handling as EstablishedDate. A failure here leaves pos already
                        // advanced, but the row is never added because the exception ends the
                        // loop.
                        ps.setTimestamp(pos++, makeTimestamp(idxRowList, valDissolvedDate, "DissolvedDate"));
                    }
                    catch ( CFException e )
                    {
                        CFException c = new CFException (CFReason.BL_INPUT_INVALID_DATA_FIELD, new Object [] 
                                        {
                                            Integer.valueOf(idxRowList),
                                            valDissolvedDate,
                                            "iso8601 time",
                                            "DissolvedDate"
                                        });
                        throw c.log(_logger, CLS, method);
                    }
                }

                // description
                if ( isNullOrEmpty(valDescription) )
                    ps.setNull(pos++, Types.VARCHAR); 
                else
                    ps.setString(pos++, valDescription);
                
                // is organization unit
                if ( isNullOrEmpty(valIsOrgUnit) )
                    ps.setNull(pos++, Types.INTEGER); 
                else
                    ps.setString(pos++, valIsOrgUnit);
                

                // enqueue the statement for current row
                ps.addBatch();
                shouldExecute = true;

                // reset
                valTaxId = null;
                valEstablishedDate = null;
                valOrganizationTypeId = null;
                valDissolvedDate = null;
                valDescription = null;
                valIsOrgUnit = null;
            }
            
            if (shouldExecute)
            {
                ps.executeBatch();
                aborted = false;
                // The statement is reused across calls, so it is left with an empty batch after
                // success.
                ps.clearBatch();
            }
        }
        catch ( SQLException e )
        {
            // No row index is passed. The batch runs after the loop, so no single row is known at
            // this point.
            String errMsg = "SQL exception caught, erro msg=" + e.getLocalizedMessage();
            _logger.logp(Level.SEVERE, CLS, method, errMsg);
            dumpSqlExceptions(_logger, CLS, method, e);
            throw new BulkDAOException(errMsg);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // An index error while reading a row surfaces as BulkDAOException instead of escaping
            // unchecked. Like the SQL case, it carries no row number.
            String errMsg = "ArrayIndexOutOfBoundsException exception caught, erro msg=" + e.getLocalizedMessage();
            _logger.logp(Level.SEVERE, CLS, method, errMsg);
            throw new BulkDAOException(errMsg);
        }
        catch (IllegalArgumentException e)
        {
            String errMsg = "IllegalArgumentException exception caught, erro msg=" + e.getLocalizedMessage();
            _logger.logp(Level.SEVERE, CLS, method, errMsg);
            throw new BulkDAOException(errMsg);
        }
        finally
        {
            // Also reached when a CFException for bad input leaves the loop. Rows batched before
            // the bad row are then discarded, so one bad row means no row of this call is
            // inserted.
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
