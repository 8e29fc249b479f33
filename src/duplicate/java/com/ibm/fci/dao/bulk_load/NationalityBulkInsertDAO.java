/*
 * Inserts one INDIVIDUAL_NATIONALITY row per input row that has a nationality code, translating
 * the code to its numeric id through a static lookup map. getPreparedStatement loads that map when
 * the reload flag is set and prepares the insert. insertIndividualNationality then binds the rows
 * to that statement and runs them as one batch. An unknown code sets the flag so the next
 * getPreparedStatement call reloads the map. Any failure clears the pending batch and is reported
 * as a BulkDAOException naming the zero-based row.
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

public final class NationalityBulkInsertDAO extends BulkDAOBase
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

    private static final String CLS = NationalityBulkInsertDAO.class.getName();
    private static final String PKG = NationalityBulkInsertDAO.class.getPackage().getName();
    private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

    private static boolean reloadStereotypes = true;

    // these are the stereotypes needed for the insert...
    private static HashMap<String, Long> mapStereotypeNationality = null;

    /**
     * Clears the flag only after the load returns, so a failed load is retried on the next call.
     */
    private static void loadStereotypes(Connection conn) throws CFException
    {
        mapStereotypeNationality = loadStereoTypeTableThrowOnFailure(conn, StereotypeLookupType.NATIONALITY);

        reloadStereotypes = false;
    }

    public static final String SQL_INDIVIDUAL_NATIONALITY_INSERT =
        "INSERT INTO CFFACT.INDIVIDUAL_NATIONALITY (NATIONALITY_ID, PARTY_ID) VALUES (?, ?)";

    public static PreparedStatement getPreparedStatement(Connection conn) throws CFException
    {
        if (reloadStereotypes) {
            loadStereotypes(conn);
        }

        return prepareStatement(conn, SQL_INDIVIDUAL_NATIONALITY_INSERT, false);
    }

    /**
     * Rows whose nationality cell is empty are skipped without error, and so is every row when the
     * index is null or negative. The table can therefore receive fewer rows than rowList holds.
     * partyIds must line up with rowList by position; for example, row 4 uses partyIds.get(4).
     */
    public static void insertIndividualNationality(PreparedStatement ps,
                                         List<String[]> rowList,
                                         List<Long> partyIds,
                                         Integer idxNationalityId) throws BulkDAOException
    {
        final String method = "insertIndividualNationality";
        String valNationalityId = null;
        int idxRowList = -1;

        boolean aborted = true;

        try {
            boolean shouldExecute = false;

            for (idxRowList = 0; idxRowList < rowList.size(); idxRowList++)
            {
                if ((idxNationalityId != null) && (idxNationalityId >= 0)) {
                    valNationalityId = rowList.get(idxRowList)[idxNationalityId];
                }

                if ((valNationalityId != null) && (!valNationalityId.isEmpty()))
                {
                    int pos = 1;
                    Long nationalityId = mapStereotypeNationality.get(valNationalityId);

                    if (nationalityId != null) {
                        ps.setLong(pos++, nationalityId);
                    } else {
                        // stereotypes will be reloaded next time
                        reloadStereotypes = true;

                        String errMsg =
                            "Row " + idxRowList + " had invalid nationality stereotype value=" + valNationalityId;
                        throw new BulkDAOException(idxRowList, errMsg);
                    }

                    ps.setLong(pos++, partyIds.get(idxRowList));
                    ps.addBatch();
                    shouldExecute = true;
                    // Reset happens only after a row is added. A skipped row already holds null or
                    // an empty string, which the next row's read overwrites.
                    valNationalityId = null;
                }
            }

            // If every row was skipped, no batch runs and aborted stays true, so finally clears an
            // empty batch.
            if (shouldExecute) {
                ps.executeBatch();
                aborted = false;
                ps.clearBatch();
            }
        } catch (SQLException e) {
            // idxRowList is the row being bound when binding fails. After the loop it equals
            // rowList.size(), so an executeBatch failure reports one past the last row.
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
                    // Errors from clearing are dropped so the caller sees the original exception.
                    ps.clearBatch();
                } catch (SQLException eign) {}
            }
        }
    }
}
