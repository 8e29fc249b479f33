/*
 * Batch-inserts street addresses into CFFACT.STREET_ADDRESS and returns the database-generated ids
 * in input row order. A caller first calls getPreparedStatement, which reloads the shared country
 * stereotype map when the static reload flag is set, then passes that statement to
 * insertStreetAddressReturnKeys with the rows and the column index of each address field. Each
 * country value is translated to an id through the map. An unknown country value sets the flag
 * again, so the next preparation reloads the map before the next batch. The flag and the map are
 * static, so all callers share them.
 */
package com.ibm.fci.dao.bulk_load;

import com.ibm.db2.jcc.DB2PreparedStatement;
import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

/**
 * The unqualified helpers used here (loadStereoTypeTableThrowOnFailure, prepareStatement,
 * anyNotEmptyValues, dumpSqlExceptions) are inherited rather than defined in this class.
 */
public final class StreetAddressBulkInsertDAO extends BulkDAOBase
{
    public static final String COPYRIGHT =
        "\n\nLicensed Materials - Property of Acme\n\nAcme Financial Crimes Insight with Watson PID 5900-A0H\n\nAcme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Acme Inc. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Inc.\n\n";


    private static final String CLS =
        StreetAddressBulkInsertDAO.class.getName();
    private static final String PKG =
        StreetAddressBulkInsertDAO.class.getPackage().getName();
    private static final CFMLogger _logger =
        CFMLogger.getLogger(PKG);

    // Set when the country stereotype map has to be reloaded before the
    // next statement is prepared, e.g. after an unknown country value.
    private static boolean reloadStereotypes = true;
    /**
     * Maps a country stereotype value to its id; it stays null until the first load, and
     * insertStreetAddressReturnKeys dereferences it, so getPreparedStatement must have run at
     * least once before any row with a country value is inserted.
     */
    private static HashMap<String, Long> mapStereotypeCountry = null;
 
    /**
     * The flag is cleared only after the load returns; if the load throws, the next line is not
     * reached, the flag stays true and the next getPreparedStatement call retries the load.
     */
    private static void loadStereotypes(final Connection conn)
        throws CFException
    {
        mapStereotypeCountry = loadStereoTypeTableThrowOnFailure(conn,
            StereotypeLookupType.COUNTRY_REGION);

        // Good to go check and reload the next time there are stereotype problems
        reloadStereotypes = false;
    }

    /**
     * Prepares the street address insert, reloading the country
     * stereotypes first when needed.
     */
    public static PreparedStatement getPreparedStatement(final Connection conn)
        throws CFException
    {
        // The reload happens here and not per row, so a map refreshed after a bad country value
        // only takes effect for statements prepared later.
        if (reloadStereotypes)
            loadStereotypes(conn);

        // The ten placeholders of SQL_STREET_ADDRESS_INSERT are filled positionally by
        // insertStreetAddressReturnKeys, so column order there and here must match.
        return prepareStatement(conn, SQL_STREET_ADDRESS_INSERT, true);
    }

    /**
    * Batch inserts one street address per row that has address data and
    * returns the generated ids in row order, null for rows without data.
    * A null or negative column index means the column is not supplied.
    */
   public static List<Long> insertStreetAddressReturnKeys(
       PreparedStatement ps,
       List<String[]> rowList,
       Integer idxNumber,
       Integer idxCareOf,
       Integer idxLine1,
       Integer idxLine2,
       Integer idxLine3,
       Integer idxCity,
       Integer idxCode,
       Integer idxCounty,
       Integer idxState,
       Integer idxCountryId)
       throws BulkDAOException, CFException
   {
       final String METHOD = "insertStreetAddressReturnKeys";
       String valNumber = null;
       String valCareOf = null;
       String valLine1 = null;
       String valLine2 = null;
       String valLine3 = null;
       String valCity = null;
       String valCode = null;
       String valCounty = null;
       String valState = null;
       String valCountryId = null;
       // Receives one entry per row once keys are read: a generated id, or null for a row that was
       // not batched.
       final List<Long> listAddressIds = 
           new ArrayList<Long>(rowList.size());
       // Parallel flag per row, true when that row was batched; it is used after execution to pair
       // each generated key result set with its row.
       final List<Boolean> listAddrsWithFields = 
           new ArrayList<Boolean>(rowList.size());


       // Declared outside the loop so the catch blocks can report the row being processed; a
       // failure in executeBatch reports rowList.size(), e.g. row 5 for a five-row list.
       int idxRowList = -1;
       String errMsg;
       // Stays true unless every generated key was read, so the finally block discards the batch
       // on any exception and also when no row was batched.
       boolean aborted = true;

       try
       {
           // The prior method already handled reload of the stereotypes
           boolean shouldExecute = false;

           for (idxRowList = 0; idxRowList < rowList.size(); idxRowList++)
           {
               // Pick each supplied column from the current row
               if (idxNumber != null && idxNumber.intValue() >= 0)
                   valNumber = rowList.get(idxRowList)[idxNumber.intValue()];

               // A column with a null or negative index is never read, so its value stays null
               // from initialisation or from the reset after the last batched row.
               if (idxCareOf != null && idxCareOf.intValue() >= 0)
                   valCareOf = rowList.get(idxRowList)[idxCareOf.intValue()];

               if (idxLine1 != null && idxLine1.intValue() >= 0)
                   valLine1 = rowList.get(idxRowList)[idxLine1.intValue()];

               if (idxLine2 != null && idxLine2.intValue() >= 0)
                   valLine2 = rowList.get(idxRowList)[idxLine2.intValue()];

               if (idxLine3 != null && idxLine3.intValue() >= 0)
                   valLine3 = rowList.get(idxRowList)[idxLine3.intValue()];

               if (idxCity != null && idxCity.intValue() >= 0)
                   valCity = rowList.get(idxRowList)[idxCity.intValue()];

               if (idxCode != null && idxCode.intValue() >= 0)
                   valCode = rowList.get(idxRowList)[idxCode.intValue()];

               if (idxCounty != null && idxCounty.intValue() >= 0)
                   valCounty = rowList.get(idxRowList)[idxCounty.intValue()];

               if (idxState != null && idxState.intValue() >= 0)
                   valState = rowList.get(idxRowList)[idxState.intValue()];

               if (idxCountryId != null && idxCountryId.intValue() >= 0)
                   valCountryId = rowList.get(idxRowList)[idxCountryId.intValue()];


               // Rows for which anyNotEmptyValues is false get no insert and are marked false,
               // which later yields a null id for that row.
               if (anyNotEmptyValues(
                   valNumber,
                   valCareOf,
                   valLine1,
                   valLine2,
                   valLine3,
                   valCity,
                   valCode,
                   valCounty,
                   valState,
                   valCountryId))
               {
                   // Keep track of addresses that have data to use when handling results

                   listAddrsWithFields.add(Boolean.valueOf(true));
                   // pos is the JDBC parameter index, running 1 to 10 in the column order of the
                   // INSERT; a null or empty string is bound as SQL NULL.
                   int pos = 1;

                   if (valNumber != null && !valNumber.isEmpty())
                       ps.setString(pos++, valNumber);
                   else ps.setNull(pos++, Types.VARCHAR);

                   if (valCareOf != null && !valCareOf.isEmpty())
                       ps.setString(pos++, valCareOf);
                   else ps.setNull(pos++, Types.VARCHAR);

                   if (valLine1 != null && !valLine1.isEmpty())
                       ps.setString(pos++, valLine1);
                   else ps.setNull(pos++, Types.VARCHAR);

                   if (valLine2 != null && !valLine2.isEmpty())
                       ps.setString(pos++, valLine2);
                   else ps.setNull(pos++, Types.VARCHAR);

                   if (valLine3 != null && !valLine3.isEmpty())
                       ps.setString(pos++, valLine3);
                   else ps.setNull(pos++, Types.VARCHAR);

                   if (valCity != null && !valCity.isEmpty())
                       ps.setString(pos++, valCity);
                   else ps.setNull(pos++, Types.VARCHAR);

                   if (valCode != null && !valCode.isEmpty())
                       ps.setString(pos++, valCode);
                   else ps.setNull(pos++, Types.VARCHAR);

                   if (valCounty != null && !valCounty.isEmpty())
                       ps.setString(pos++, valCounty);
                   else ps.setNull(pos++, Types.VARCHAR);

                   if (valState != null && !valState.isEmpty())
                       ps.setString(pos++, valState);
                   else ps.setNull(pos++, Types.VARCHAR);

                   if (valCountryId != null && !valCountryId.isEmpty())
                   {
                       // The country text must be a key of the stereotype map; for example a row 3
                       // with an unmapped value sets the reload flag and throws
                       // BulkDAOException(3, ...), and the finally block then clears everything
                       // batched so far.
                       Long countryId = mapStereotypeCountry.get(valCountryId);

                       if (countryId == null)
                       {
                           reloadStereotypes = true;
                           errMsg = "Row " + idxRowList +
                               " had invalid countryId stereotype value=" +
                               valCountryId;
                           throw new BulkDAOException(idxRowList, errMsg);
                       }

                       ps.setLong(pos++, countryId);
                   }
                   else ps.setNull(pos++, Types.BIGINT);


                   // Only after all ten parameters are bound is the row added, so a row rejected
                   // for its country value never enters the batch.
                   ps.addBatch();
                   
                   // Tells the code after the loop that at least one insert exists, so
                   // executeBatch is skipped when every row was empty.
                   shouldExecute = true;

                   // Vital to reusing the code block
                   valNumber = null;
                   valCareOf = null;
                   valLine1 = null;
                   valLine2 = null;
                   valLine3 = null;
                   valCity = null;
                   valCode = null;
                   valCounty = null;
                   valState = null;
                   valCountryId = null;
               }
               else
               {
                   // Capture we need a null id when due upon result processing
                   // of the generated keys
                   listAddrsWithFields.add(Boolean.valueOf(false));
               }
           }

           // Now in prepared state and return one addressId for each address insert

           if (shouldExecute)
           {
               // Execute all the batches of street address inserts
               ps.executeBatch();

               // Use the DB2 specific API to get the autogenerated keys from
               // all batch execution statement inserts in the order they occurred.

                DB2PreparedStatement db2ps =
                        ps.unwrap(DB2PreparedStatement.class);

                // The DB2 driver returns one result set per batched insert in batch order; pos
                // walks these separately from idxRs, e.g. flags true,false,true give ids
                // rsArray[0], null, rsArray[1].
                ResultSet[] rsArray = db2ps.getDBGeneratedKeys();
                int pos = 0;

                for (int idxRs = 0; idxRs < listAddrsWithFields.size(); idxRs++)
                {
                    if (listAddrsWithFields.get(idxRs).booleanValue() == true)
                    {
                        // A batched insert with no generated key row is reported as an internal
                        // error instead of a misaligned id list.
                        if (rsArray[pos].next() == false)
                        {
                            throw new CFException(CFReason.BL_INTERNAL_ERR, new Object[] { "" });
                        }

                        // Each key result set holds a single generated id in its first column and
                        // is closed once read.
                        listAddressIds.add(Long.valueOf(rsArray[pos].getLong(1)));
                        rsArray[pos].close();
                        pos++;
                    }
                    else
                    {
                        // Indicate this address was empty on insert and was not batched
                        listAddressIds.add(null);
                    } 
                }

                // Release the executed batch and the statement
                ps.clearBatch();
                // aborted is cleared only after this point, so an error while reading keys still
                // leads to the batch being cleared in finally.
                db2ps.close();
                aborted = false;
            }
        }
        catch (SQLException e)
        {
            // The SQL exception chain is logged in full before being rethrown as BulkDAOException
            // carrying the row index.
            errMsg = "Row " + idxRowList + " threw SQL exception caught, erro msg=" +
                e.getLocalizedMessage();

            _logger.logp(Level.SEVERE, CLS, METHOD, errMsg);

            dumpSqlExceptions(_logger, CLS, METHOD, e);

            throw new BulkDAOException(idxRowList, errMsg);
        }
        catch (IllegalArgumentException e)
        {
            // IllegalArgumentException is also converted to BulkDAOException with the row index,
            // so callers handle one failure type per row.
            errMsg = "Row " + idxRowList + " threw IllegalArgument ex, error msg=" +
                e.getLocalizedMessage();
            _logger.logp(Level.SEVERE, CLS, METHOD, errMsg);

            throw new BulkDAOException(idxRowList, errMsg);
        }
        finally
        {
            // Throw out all remaining addresses
            if (aborted)
            {
                // A failure while clearing the batch is ignored so that the exception already in
                // flight is the one that reaches the caller.
                try
                {
                    ps.clearBatch();
                }
                catch (SQLException e)
                {
                    ;
                }
            }
        }

        // When no row had data, the batch never ran and this list is empty rather than holding one
        // null per row.
        return listAddressIds;
    }

    /**
     * Ten placeholders, bound in this column order; COUNTRY_ID takes the id looked up from the
     * stereotype map, or NULL.
     */
    public final static String SQL_STREET_ADDRESS_INSERT =
        "INSERT INTO CFFACT.STREET_ADDRESS (NUMBER, CARE_OF, LINE1, LINE2, LINE3, CITY, CODE, COUNTY, STATE, COUNTRY_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
}
