/*
 * Writes one INDIVIDUAL row per input row as a single JDBC batch. Lookup codes for gender, marital
 * status and birth country are turned into numeric ids through static maps. A caller first calls
 * getPreparedStatement, which fills those maps from the database when the reload flag is set. It
 * then passes that statement to insertIndividual with the parsed rows, the party ids in the same
 * order, and the column index of each field within a row. A lookup miss sets the flag so the next
 * getPreparedStatement call reloads all three maps, and a failing row abandons the whole batch.
 */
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

public final class IndividualBulkInsertDAO extends BulkDAOBase
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

    private static final String CLS = IndividualBulkInsertDAO.class.getName();
    private static final String PKG = IndividualBulkInsertDAO.class.getPackage().getName();
    private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

    /**
     * Starts true so the first getPreparedStatement call loads the maps. Being static, it is
     * shared by every caller, and any lookup miss in insertIndividual sets it back to true.
     */
    private static boolean reloadStereotypes = true;

    // these are the stereotypes needed for the insert...
    private static HashMap<String, Long> mapStereotypeGender = null;
    /**
     * Each map goes from the code as written in the input to its numeric id. They stay null until
     * loadStereotypes runs, so insertIndividual needs getPreparedStatement to have been called
     * first.
     */
    private static HashMap<String, Long> mapStereotypeMaritalStatus = null;
    private static HashMap<String, Long> mapStereotypeCountryId = null;

    /**
     * Replaces the three maps in turn and clears the flag only after all three loads return. If
     * one load throws, the flag stays set and the next call starts again from the first map.
     */
    private static void loadStereotypes(Connection conn) throws CFException
    {
        mapStereotypeGender = loadStereoTypeTableThrowOnFailure(conn, StereotypeLookupType.GENDER);
        mapStereotypeMaritalStatus = loadStereoTypeTableThrowOnFailure(conn, StereotypeLookupType.MARITAL_STATUS);
        mapStereotypeCountryId = loadStereoTypeTableThrowOnFailure(conn, StereotypeLookupType.COUNTRY_REGION);

        reloadStereotypes = false;
    }

    /**
     * The eleven placeholders are bound by position in insertIndividual, in the same order as this
     * column list, so adding or moving a column means changing the binding order there as well.
     */
    public static final String SQL_INDIVIDUAL_INSERT =
        "INSERT INTO CFFACT.INDIVIDUAL (BIRTH_DATE, BIRTHPLACE_COUNTRY_ID, DEATH_DATE, GENDER_ID, "+
        "IS_POLITICALLY_EXPOSED, IS_SMOKER, MARITAL_STATUS_ID, "+
        "PARTY_ID, PEP_FAMILY_MEMBER, RCA, SIP) "+
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Refreshes the lookup maps only when the flag is set, then prepares the insert.
     * insertIndividual does not load the maps itself and relies on this call having run.
     */
    public static PreparedStatement getPreparedStatement(Connection conn) throws CFException
    {
        if (reloadStereotypes) {
            loadStereotypes(conn);
        }

        return prepareStatement(conn, SQL_INDIVIDUAL_INSERT, false);
    }

    /**
     * Binds each row of rowList to ps and adds it to the batch, then runs the batch once at the
     * end, so nothing is sent until every row has been bound. An index argument that is null or
     * negative marks the field as absent and leaves its column NULL; gender is the one field that
     * must be present. partyIds must hold one id per row at the same position. Row numbers in
     * errors are zero-based positions in rowList.
     */
    public static void insertIndividual(PreparedStatement ps,
                                        List<String[]>    rowList,
                                        List<Long>        partyIds,
                                        Integer           idxBirthDate,
                                        Integer           idxDeathDate,
                                        Integer           idxIsSmoker,
                                        Integer           idxMaritalStatus,
                                        Integer           idxGenderId,
                                        Integer           idxIsPep,
                                        Integer           idxPepFamilyMember,
                                        Integer           idxBirthPlaceId,
                                        Integer           idxSip,
                                        Integer           idxRca) throws CFException
    {
        final String method = "insertIndividual";
        String valBirthDate = null;
        String valDeathDate = null;
        String valIsSmoker = null;
        String valMaritalStatus = null;
        String valGenderId = null;
        String valIsPep = null;
        String valPepFamilyMember = null;
        String valBirthPlaceId = null;
        String valSip = null;
        String valRca = null;

        int idxRowList = -1;
        // Stays true until executeBatch returns. The finally block then clears any half-built
        // batch after a lookup error, a bad date or an SQL failure, so ps can be reused.
        boolean aborted = true;

        try {
            boolean shouldExecute = false;

            for (idxRowList = 0; idxRowList < rowList.size(); idxRowList++)
            {
                if ((idxGenderId != null) && (idxGenderId >= 0)) {
                    valGenderId = rowList.get(idxRowList)[idxGenderId];
                }

                // Gender is mandatory, so a null index, a negative index or an empty cell all stop
                // the whole call. For example, a third row with no gender throws with row 2.
                if ((valGenderId == null) || (valGenderId.isEmpty())) {
                    throw new CFException(CFReason.BL_INPUT_MISSING_FIELD,
                        new Object[]{idxRowList, "GenderId"} );
                }

                if ((idxBirthDate != null) && (idxBirthDate >= 0)) {
                    valBirthDate = rowList.get(idxRowList)[idxBirthDate];
                }
                if ((idxBirthPlaceId != null) && (idxBirthPlaceId >= 0)) {
                    valBirthPlaceId = rowList.get(idxRowList)[idxBirthPlaceId];
                }
                if ((idxDeathDate != null) && (idxDeathDate >= 0)) {
                    valDeathDate = rowList.get(idxRowList)[idxDeathDate];
                }
                if ((idxIsPep != null) && (idxIsPep >= 0)) {
                    valIsPep = rowList.get(idxRowList)[idxIsPep];
                }
                if ((idxIsSmoker != null) && (idxIsSmoker >= 0)) {
                    valIsSmoker = rowList.get(idxRowList)[idxIsSmoker];
                }
                if ((idxMaritalStatus != null) && (idxMaritalStatus >= 0)) {
                    valMaritalStatus = rowList.get(idxRowList)[idxMaritalStatus];
                }
                if ((idxPepFamilyMember != null) && (idxPepFamilyMember >= 0)) {
                    valPepFamilyMember = rowList.get(idxRowList)[idxPepFamilyMember];
                }
                if ((idxSip != null) && (idxSip >= 0)) {
                    valSip = rowList.get(idxRowList)[idxSip];
                }
                if ((idxRca != null) && (idxRca >= 0)) {
                    valRca = rowList.get(idxRowList)[idxRca];
                }

                Long genderId, maritalStatusId;

                // pos goes up by exactly one per column in every branch below and reaches 12 after
                // SIP. A branch that skipped its increment would shift every later value into the
                // wrong column.
                int pos = 1;

                // BIRTH_DATE
                if ((valBirthDate != null) && (!valBirthDate.isEmpty())) {
                    ps.setDate(pos++, BulkDAOBase.makeDate(idxRowList, valBirthDate));
                } else {
                    ps.setNull(pos++, Types.DATE);
                }

                // BIRTHPLACE_COUNTRY_ID
                if ((valBirthPlaceId != null) && (!valBirthPlaceId.isEmpty())) {

                    // An unknown code is an error rather than NULL. The flag makes the next
                    // getPreparedStatement refetch the lookups in case the code was added after
                    // they were loaded, but this call still fails.
                    Long countryId = mapStereotypeCountryId.get(valBirthPlaceId);
                    if (countryId != null) {
                        ps.setLong(pos++, countryId);
                    } else {
                        // stereotypes will be reloaded next time
                        reloadStereotypes = true;
                        throw new CFException(CFReason.BL_INPUT_INVALID_STEREOTYPE,
                            new Object[]{idxRowList, valBirthPlaceId, "COUNTRY"});
                    }
                } else {
                    ps.setNull(pos++, Types.BIGINT);
                }

                // DEATH_DATE
                if ((valDeathDate != null) && (!valDeathDate.isEmpty())) {

                    ps.setTimestamp(pos++,
                        BulkDAOBase.makeTimestampFromDateOrTimestamp(idxRowList, valDeathDate, "DEATH_DATE"));
                } else {
                    ps.setNull(pos++, Types.TIMESTAMP);
                }

                // GENDER_ID
                genderId = mapStereotypeGender.get(valGenderId);
                // Gender has no NULL branch, unlike the other lookups, because its presence was
                // already checked at the top of the loop.
                if (genderId != null) {
                    ps.setLong(pos++, genderId);
                } else {
                    // stereotypes will be reloaded next time
                    reloadStereotypes = true;
                    throw new CFException(CFReason.BL_INPUT_INVALID_STEREOTYPE,
                        new Object[]{idxRowList, valGenderId, "GENDER"});
                }

                // IS_POLITICALLY_EXPOSED
                if ((valIsPep != null) && (!valIsPep.isEmpty())) {
                    ps.setString(pos++, valIsPep);
                } else {
                    ps.setNull(pos++, Types.CHAR);
                }

                // IS_SMOKER
                if ((valIsSmoker != null) && (!valIsSmoker.isEmpty())) {
                    ps.setString(pos++, valIsSmoker);
                } else {
                    ps.setNull(pos++, Types.CHAR);
                }

                // MARITAL_STATUS_ID
                if ((valMaritalStatus != null) && (!valMaritalStatus.isEmpty())) {
                    maritalStatusId = mapStereotypeMaritalStatus.get(valMaritalStatus);
                    if (maritalStatusId != null) {
                        ps.setLong(pos++, maritalStatusId);
                    } else {
                        // stereotypes will be reloaded next time
                        reloadStereotypes = true;
                        throw new CFException(CFReason.BL_INPUT_INVALID_STEREOTYPE,
                            new Object[]{idxRowList, valMaritalStatus, "MaritalStaus"});
                    }
                } else {
                    ps.setNull(pos++, Types.BIGINT);
                }

                // PARTY_ID
                ps.setLong(pos++, partyIds.get(idxRowList));

                // PEP_FAMILY_MEMBER
                if ((valPepFamilyMember != null) && (!valPepFamilyMember.isEmpty())) {
                    ps.setString(pos++, valPepFamilyMember);
                } else {
                    ps.setNull(pos++, Types.CHAR);
                }

                // RCA
                if ((valRca != null) && (!valRca.isEmpty())) {
                    ps.setString(pos++, valRca);
                } else {
                    ps.setNull(pos++, Types.CHAR);
                }

                // SIP
                if ((valSip != null) && (!valSip.isEmpty())) {
                    ps.setString(pos++, valSip);
                } else {
                    ps.setNull(pos++, Types.CHAR);
                }

                ps.addBatch();
                shouldExecute = true;

                // initialize all parms
                valBirthDate = null;
                valDeathDate = null;
                valIsSmoker = null;
                valMaritalStatus = null;
                valGenderId = null;
                valIsPep = null;
                valPepFamilyMember = null;
                valBirthPlaceId = null;
                valSip = null;
                valRca = null;
            }
            // With an empty rowList nothing is added and the batch is not run. aborted then stays
            // true, so finally only clears an empty batch.
            if (shouldExecute) {
                ps.executeBatch();
                aborted = false;
                ps.clearBatch();
            }
        } catch (SQLException e) {
            dumpSqlExceptions(_logger, CLS, method, e);
            // The SQL error and its chain are logged, then rethrown as a CFException that carries
            // only the message. The finally block still clears the batch.
            throw new CFException(CFReason.BL_SQL_ERR, new Object[] {e.getLocalizedMessage()});
        } finally {
            if (aborted) {
                /* clear the accumulated batch */
                try {
                    // A failure while clearing is ignored so it cannot replace the exception
                    // already on its way out.
                    ps.clearBatch();
                } catch (SQLException eign) {}
            }
        }
    }
}
