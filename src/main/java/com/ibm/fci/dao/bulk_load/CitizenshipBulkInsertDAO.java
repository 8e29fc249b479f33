/*
 * Inserts one CITIZENSHIP row per input row that carries a country code, mapping the code to its
 * numeric id through a static COUNTRY_REGION lookup map. getPreparedStatement fills the map when
 * the reload flag is set and prepares the insert. insertCitizenship then binds the rows and sends
 * them as a single batch. A code missing from the map sets the flag so the next
 * getPreparedStatement call reloads it. Every failure clears the pending batch and surfaces as a
 * BulkDAOException with the zero-based row.
 */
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

public final class CitizenshipBulkInsertDAO extends BulkDAOBase
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

    private static final String CLS = CitizenshipBulkInsertDAO.class.getName();
    private static final String PKG = CitizenshipBulkInsertDAO.class.getPackage().getName();
    private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

    /**
     * Static and shared by every caller; true at start and again after any lookup miss in
     * insertCitizenship.
     */
    private static boolean reloadStereotypes = true;

    // these are the stereotypes needed for the insert...
    private static HashMap<String, Long> mapStereotypeCountryId = null;

    private static void loadStereotypes(Connection conn) throws CFException
    {
        mapStereotypeCountryId = loadStereoTypeTableThrowOnFailure(conn, StereotypeLookupType.COUNTRY_REGION);

        reloadStereotypes = false;
    }

    public static final String SQL_CITIZENSHIP_INSERT =
        "INSERT INTO CFFACT.CITIZENSHIP (COUNTRY_ID, PARTY_ID) VALUES (?, ?)";

    public static PreparedStatement getPreparedStatement(Connection conn) throws CFException
    {
        if (reloadStereotypes) {
            loadStereotypes(conn);
        }

        return prepareStatement(conn, SQL_CITIZENSHIP_INSERT, false);
    }

    /**
     * A row with an empty country cell adds nothing, and a null or negative index skips every row
     * without error. partyIds must match rowList by position, so the row at index 2 is stored with
     * partyIds.get(2).
     */
    public static void insertCitizenship(PreparedStatement ps,
                                         List<String[]> rowList,
                                         List<Long> partyIds,
                                         Integer idxCountryId) throws BulkDAOException
    {
        final String method = "insertCitizenship";
        String valCountryId = null;
        int idxRowList = -1;

        boolean aborted = true;

        try {
            boolean shouldExecute = false;

            for (idxRowList = 0; idxRowList < rowList.size(); idxRowList++)
            {
                if ((idxCountryId != null) && (idxCountryId >= 0)) {
                    valCountryId = rowList.get(idxRowList)[idxCountryId];
                }

                if ((valCountryId != null) && (!valCountryId.isEmpty()))
                {
                    int pos = 1;
                    // The map is null until getPreparedStatement has loaded it, so that call must
                    // come first. A miss here fails the whole call even though the reload flag is
                    // set for next time.
                    Long countryId = mapStereotypeCountryId.get(valCountryId);

                    if (countryId != null) {
                        ps.setLong(pos++, countryId);
                    } else {
                        // stereotypes will be reloaded next time
                        reloadStereotypes = true;

                        String errMsg =
                            "Row " + idxRowList + " had invalid country stereotype value=" + valCountryId;
                        throw new BulkDAOException(idxRowList, errMsg);
                    }

                    ps.setLong(pos++, partyIds.get(idxRowList));
                    ps.addBatch();
                    shouldExecute = true;
                    valCountryId = null;
                }
            }

            // When no row had a country code the batch never runs, aborted stays true and finally
            // just clears an empty batch.
            if (shouldExecute) {
                ps.executeBatch();
                aborted = false;
                ps.clearBatch();
            }
        } catch (SQLException e) {
            // If executeBatch itself fails, idxRowList has already reached rowList.size(), so the
            // reported row is one past the last input row.
            String errMsg = "Row " + idxRowList + " threw SQL exception caught, erro msg=" + e.getLocalizedMessage();
            _logger.logp(Level.SEVERE, CLS, method, errMsg);
            dumpSqlExceptions(_logger, CLS, method, e);
            throw new BulkDAOException(idxRowList, errMsg);
        } catch (IllegalArgumentException e) {
            String errMsg = "Row " + idxRowList + " threw IllegalArgument ex, error msg=" + e.getLocalizedMessage();
            _logger.logp(Level.SEVERE, CLS, method, errMsg);
            throw new BulkDAOException(idxRowList, errMsg);
        } finally {
            if (aborted) {
                /* clear the accumulated batch */
                try {
                    // A failure to clear is swallowed so it cannot mask the exception being
                    // thrown.
                    ps.clearBatch();
                } catch (SQLException eign) {}
            }
        }
    }
}
