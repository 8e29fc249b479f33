/*
 * Stores and loads the identification documents recorded for a party, such as ID cards with their
 * image, dates and declared physical details. getAll selects a party's rows and
 * processMultipleResultSet maps each row to an Identification, running one EndorsementDAO query
 * per row to attach its endorsements. replace deletes all the party's rows, inserts the supplied
 * list, then replaces each new row's endorsements. It must insert before handling endorsements,
 * because insert writes each generated identification ID back into its object. The type and
 * issuing state/region travel as stereotype strings: reads take them from left-joined lookup
 * tables, and writes turn them back into lookup IDs.
 */
package com.ibm.fci.dao.party;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.G11NUtils;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.BaseDAO;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.party.pojo.Endorsement;
import com.ibm.fci.dao.party.pojo.Endorsements;
import com.ibm.fci.dao.party.pojo.Identification;
import com.ibm.fci.dao.party.pojo.Identifications;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;

public class IdentificationDAO extends BaseDAO {
    public static final String COPYRIGHT = "\n\n" +
            "Licensed Materials - Property of ExampleVendor\n\n" +
            "ExampleVendor Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
            "ExampleVendor Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
            "(C) Copyright ExampleVendor Corp. 2017, 2018  All Rights Reserved\n\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with\n" +
            "ExampleVendor Corp.\n\n";

    /**
     * Class name passed to the logger's entering, exiting and exception calls as the source class.
     */
    private static final String CLS = IdentificationDAO.class.getName();

    private static final String PKG = IdentificationDAO.class.getPackage().getName();

    private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

    /**
     * Message key that G11NUtils.getMessage resolves to a localized object name for the
     * input-too-large and constraint-violation errors.
     */
    private static final String OBJECT_TYPE_STRING = "OBJECT_TYPE_PARTY_IDENTIFICATION";

    /**
     * The order of these 17 columns is a contract with processMultipleResultSet, which reads them
     * by position; c2.STEREOTYPE is the identification type and c3.STEREOTYPE the issuing state
     * region.
     */
    private static final String BASE_SELECT = "SELECT c1.identification_id, "
            + "c1.name, "
            + "c1.description, "
            + "c1.image, "
            + "c1.issue_date, "
            + "c1.expiry_date, "
            + "c1.issuing_organization_id, "
            + "c1.timestamp, "
            + "c1.reference_number, "
            + "c1.DECLARED_DOB, "
            + "c1.DECLARED_HEIGHT, "
            + "c1.DECLARED_WEIGHT, "
            + "c1.DECLARED_EYE_COLOR, "
            + "c1.DECLARED_HAIR_COLOR, "
            + "c1.DECLARED_FEATURES, "
            + "c2.STEREOTYPE, "
            + "c3.STEREOTYPE  ";

    /**
     * Outer joins keep identifications that have no type or no state region, so those two
     * stereotype columns come back null rather than the row being dropped.
     */
    private static final String BASE_FROM = "FROM cffact.identification c1 "
	    + "LEFT OUTER JOIN cffact.identification_type c2 ON c1.identification_type_id = c2.identification_type_id "
	    + "LEFT OUTER JOIN cffact.STATE_REGION c3 on c1.ISSUING_STATE_REGION_ID = c3.STATE_ID ";

    private static final String BASE_WHERE = " WHERE ";

    /**
     * Returns null, not an empty Identifications, when the party has no identification rows;
     * callers must check for null.
     */
    public static Identifications getAll(Connection conn, long partyId) throws DAOException {
        final String methodName = "getAll";
        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(CLS, methodName, new Object[] { conn, partyId });
        }

        List<Identification> pilist = null;
        Identifications result = null;

        Identifications identifications = new Identifications();
        PreparedStatement st = null;
        ResultSet rs = null;
        String query = null;

        try {

            query = BASE_SELECT
                    + BASE_FROM
                    + BASE_WHERE
                    + " c1.party_id = ?";
            _logger.fine(query);

            st = conn.prepareStatement(query);
            st.setLong(1, partyId);
            rs = st.executeQuery();
            // The result set is still open while the mapper runs further endorsement queries on
            // the same connection.
            identifications.setIdentifications(processMultipleResultSet(conn, rs));
        } catch (java.sql.SQLException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            // Any SQL failure, including one raised while loading endorsements, is logged with the
            // query text and rethrown as a generic database error.
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.close(rs);
            DBManager.close(st);
        }

        pilist = identifications.getIdentifications();
        // An empty list leaves result null, so an existing party without identifications looks the
        // same as a missing party.
        if (pilist != null && pilist.size() > 0) {
            result = identifications;
        }

        _logger.exiting(CLS, methodName, result);
        return result;
    }

    /**
     * Walks the result set with a running column index, so adding or reordering a column in
     * BASE_SELECT means changing the reads here in the same order.
     */
    private static List<Identification> processMultipleResultSet(Connection conn, ResultSet rs) throws DAOException, SQLException {
        List<Identification> ids = new ArrayList<Identification>();
        while (rs.next()) {
            Identification piDB = new Identification();
            int pos = 1;

            piDB.setId(DBManager.getLong(rs, pos++));
            piDB.setName(DBManager.getString(rs, pos++));
            piDB.setDescription(DBManager.getString(rs, pos++));

            // The image is read in full into memory; JDBC blob offsets are 1-based, and the length
            // is cast to int for getBytes.
            Blob blob = rs.getBlob(pos++);
            if (blob != null)
                piDB.setImage(blob.getBytes(1, (int) blob.length()));
            piDB.setIssueTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
            piDB.setExpiryTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
            piDB.setIssuingOrganizationId(DBManager.getLong(rs, pos++));
            // The row timestamp is read through getGeneratedTimestamp, unlike the issue and expiry
            // dates, and is returned as an ISO string.
            piDB.setTimestamp(StringUtils.convertToISOFormat(DBManager.getGeneratedTimestamp(rs, pos++)));
            piDB.setReferenceNumber(DBManager.getString(rs, pos++));
            piDB.setDeclaredDateOfBirth(DBManager.getDate(rs, pos++));
            piDB.setDeclaredHeight(DBManager.getString(rs, pos++));
            piDB.setDeclaredWeight(DBManager.getString(rs, pos++));
            piDB.setDeclaredEyeColor(DBManager.getString(rs, pos++));
            piDB.setDeclaredHairColor(DBManager.getString(rs, pos++));
            piDB.setDeclaredFeatures(DBManager.getString(rs, pos++));
            piDB.setType(DBManager.getString(rs, pos++));
	    piDB.setIssuingStateRegion(DBManager.getString(rs, pos++));

            // One extra query per identification row; endorsements are attached only when the list
            // is non-empty, so an identification without endorsements keeps that field unset.
            Endorsements endorsements = EndorsementDAO.getAll(conn, piDB.getId());
            List<Endorsement> endsList = endorsements.getEndorsements();
            if (endsList != null && endsList.size() > 0) {
                piDB.setEndorsements(endorsements);
            }

            ids.add(piDB);
        }

        return ids;
    }

    /**
     * Inserts each non-null entry with one prepared statement reused across rows, and writes each
     * generated key back into its Identification. A null container or null list does nothing.
     */
    private static void insert(Connection conn, ULocale locale, Identifications identificationsList, Long id) throws DAOException, DAOInputException {
        final String methodName = "insert";
        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(CLS, methodName, new Object[] { conn, id, identificationsList });
        }

        if (identificationsList != null) {
            List<Identification> identifications = identificationsList.getIdentifications();
            if (identifications != null) {
                PreparedStatement st = null;

                String sql = "INSERT INTO CFFACT.IDENTIFICATION "
                        + "(PARTY_ID, "
                        + "NAME, "
                        + "DESCRIPTION, "
                        + "IMAGE, "
                        + "ISSUE_DATE, "
                        + "EXPIRY_DATE, "
                        + "ISSUING_ORGANIZATION_ID,   "
                        + "IDENTIFICATION_TYPE_ID, "
                        + "REFERENCE_NUMBER, "
                        + "DECLARED_DOB, "
                        + "DECLARED_HEIGHT, "
                        + "DECLARED_WEIGHT, "
                        + "DECLARED_EYE_COLOR, "
                        + "DECLARED_HAIR_COLOR, "
                        + "DECLARED_FEATURES, "
			+ "ISSUING_STATE_REGION_ID) "
                        + "VALUES "
                        + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

                try {
                    _logger.fine(sql);
                    // Generated keys are requested so the new identification IDs can be read after
                    // each executeUpdate.
                    st = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

                    for (Identification identification : identifications) {
                        if (identification != null) {
                            // Clears the previous row's bindings so no value leaks from one
                            // identification into the next.
                            st.clearParameters();

                            // convert the stereotypes to IDs
                            Long typeId = null;
                            // A null type binds a null type ID, but a type string with no matching
                            // stereotype fails the whole insert with the unknown value and the
                            // lookup table name.
                            if (identification.getType() != null) {
                                GenericTypePOJO pojo = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.IDENTIFICATION_TYPE, identification.getType());
                                if (pojo == null) {
                                    throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, new Object[] { identification.getType(), StereotypeLookupType.IDENTIFICATION_TYPE.getTable() });
                                }
                                typeId = pojo.getId();
                            }
			    
			    Long stateId = null;
			    // Same lookup for the issuing state region, against the STATE_REGION stereotype
			    // table.
			    if (identification.getIssuingStateRegion() != null) {
				GenericTypePOJO pojo = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.STATE_REGION, identification.getIssuingStateRegion());
				if (pojo == null) {
				    throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, new Object[] { identification.getIssuingStateRegion(), StereotypeLookupType.STATE_REGION.getTable() });
				}
				stateId = pojo.getId();
			    }

                            // Parse failures surface as CFException and are caught below, where
                            // they become DAOInputException with the same reason and arguments.
                            Calendar issueDate = StringUtils.convertFromISOFormat("issueTimestamp", identification.getIssueTimestamp());
                            Calendar expiryDate = StringUtils.convertFromISOFormat("expiryTimestamp", identification.getExpiryTimestamp());

                            // Bindings must follow the column order of the INSERT statement above,
                            // positions 1 to 16.
                            int pos = 1;
                            DBManager.setLong(st, pos++, id);
                            DBManager.setString(st, pos++, identification.getName());
                            DBManager.setString(st, pos++, identification.getDescription());

                            byte[] image = identification.getImage();
                            // An empty byte array is stored as SQL NULL, the same as a missing
                            // image.
                            if (image != null && image.length > 0) {
                                Blob blob = conn.createBlob();
                                blob.setBytes(1, image);
                                st.setBlob(pos++, blob);
                            } else {
                                st.setNull(pos++, Types.BLOB);
                            }

                            DBManager.setTimestamp(st, pos++, issueDate);
                            DBManager.setTimestamp(st, pos++, expiryDate);
                            DBManager.setLong(st, pos++, identification.getIssuingOrganizationId());
                            DBManager.setLong(st, pos++, typeId);
                            DBManager.setString(st, pos++, identification.getReferenceNumber());

                            // Declared values are cut to 10, 10, 30, 30 and 100 characters before
                            // binding; this changes the caller's objects, so they hold the
                            // truncated text after the call.
                            identification.setDeclaredHeight(StringUtils.truncate(identification.getDeclaredHeight(), 10));
                            identification.setDeclaredWeight(StringUtils.truncate(identification.getDeclaredWeight(), 10));
                            identification.setDeclaredEyeColor(StringUtils.truncate(identification.getDeclaredEyeColor(), 30));
                            identification.setDeclaredHairColor(StringUtils.truncate(identification.getDeclaredHairColor(), 30));
                            identification.setDeclaredFeatures(StringUtils.truncate(identification.getDeclaredFeatures(), 100));

                            DBManager.setDate(st, pos++, identification.getDeclaredDateOfBirth());
                            DBManager.setString(st, pos++, identification.getDeclaredHeight());
                            DBManager.setString(st, pos++, identification.getDeclaredWeight());
                            DBManager.setString(st, pos++, identification.getDeclaredEyeColor());
                            DBManager.setString(st, pos++, identification.getDeclaredHairColor());
                            DBManager.setString(st, pos++, identification.getDeclaredFeatures());
			    DBManager.setLong(st, pos++, stateId);
			    
                            st.executeUpdate();
                            ResultSet rs = null;
                            try {
                                // Only the first generated key column is used; if the driver
                                // returns no key row the ID stays unset and endorsement
                                // replacement gets that ID.
                                rs = st.getGeneratedKeys();
                                if (rs.next()) {
                                    identification.setId(Long.valueOf(rs.getLong(1)));
                                }
                            } finally {
                                DBManager.close(rs);
                            }
                        }
                    }
                } catch (CFException e) {
                    throw new DAOInputException(e.getReasonCode(), e.getArgs());
                } catch (java.sql.SQLDataException e) {
                    Utils.logException(_logger, CLS, methodName, sql, e);
                    throw new DAOInputException(CFReason.DATABASE_INPUT_TOO_LARGE_ERROR, new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
                } catch (java.sql.SQLIntegrityConstraintViolationException e) {
                    Utils.logException(_logger, CLS, methodName, sql, e);
                    throw new DAOInputException(CFReason.DATABASE_CONSTRAINT_VIOLATION, new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
                } catch (java.sql.SQLException e) {
                    Utils.logException(_logger, CLS, methodName, sql, e);
                    throw new DAOException(CFReason.DATABASE_ERROR);
                } finally {
                    // Runs on every path, including the input-error exceptions thrown inside the
                    // loop.
                    DBManager.close(st);
                }
            }
        }
        _logger.exiting(CLS, methodName);
    }

    /**
     * Deletes and rewrites all of a party's identifications, then their endorsements; a null
     * identifications argument clears the party's rows and inserts nothing.
     */
    public static void replace(Connection conn, ULocale locale, Identifications identifications, Long partyId) throws DAOInputException, DAOException {
        final String methodName = "replace";

        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(CLS, methodName, new Object[] { conn, locale, identifications, partyId });
        }

        // Done before any change, so the delete and the inserts are meant to run inside the
        // caller's transaction rather than committing one by one.
        DBManager.checkAutoCommitDisabled(conn);

        // The delete uses the base class helper with the table and key column, keyed on the party
        // ID.
        deleteAll(conn, "CFFACT.IDENTIFICATION", "PARTY_ID", partyId);

        insert(conn, locale, identifications, partyId);

        if (identifications != null) {
            List<Identification> identList = identifications.getIdentifications();

            if (identList != null) {
                for (Identification ident : identList) {
                    // null entries are skipped by insert, so skip them here too
                    if (ident != null) {
                        // Relies on the ID that insert just wrote into each object, so the
                        // endorsements attach to the new row, not a deleted one.
                        EndorsementDAO.replace(conn, locale, ident.getEndorsements(), ident.getId());
                    }
                }
            }
        }

        _logger.exiting(CLS, methodName);
    }
}
