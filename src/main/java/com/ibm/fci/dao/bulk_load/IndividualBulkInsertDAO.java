/*
 * Builds one INDIVIDUAL insert per input row and runs the rows as a single JDBC batch. Gender,
 * marital status and birthplace text are turned into ids through three static lookup maps.
 * getPreparedStatement must run before insertIndividual, because it loads all three maps on first
 * use and again after a row has set reloadStereotypes by naming an unknown value. Each idx
 * argument picks a field from the row arrays, and partyIds is read in parallel with rowList. Any
 * bad row fails the whole call with a CFException, and the queued rows are discarded.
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

/**
 * Batch insert operations for individual facts.
 */
@SuppressWarnings ("boxing")
public final class IndividualBulkInsertDAO extends BulkDAOBase {

	private static final String CLS = IndividualBulkInsertDAO.class.getName();
	private static final String PKG = IndividualBulkInsertDAO.class.getPackage().getName();

	private static final CFMLogger _logger = CFMLogger
			.getLogger(IndividualBulkInsertDAO.PKG);

	// Shared by all callers and set back to true whenever a lookup misses, so the next
	// getPreparedStatement refetches all three maps before more rows are bound.
	private static boolean reloadStereotypes = true;

	private static HashMap<String, Long> mapStereotypeGender = null;
	private static HashMap<String, Long> mapStereotypeMaritalStatus = null;
	private static HashMap<String, Long> mapStereotypeCountryId = null;

	// Reusable SQL. public access
	public static final String SQL_INDIVIDUAL_INSERT =
			"INSERT INTO CFFACT.INDIVIDUAL ("
					+ "BIRTH_DATE, BIRTHPLACE_COUNTRY_ID, DEATH_DATE, "
					+ "GENDER_ID, "
	        + "IS_POLITICALLY_EXPOSED, IS_SMOKER, MARITAL_STATUS_ID, PARTY_ID, "
			+ "PEP_FAMILY_MEMBER, RCA, SIP)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	// The flag is cleared only after all three loads return, so if any load throws, the flag stays
	// true and the next call tries again.
	private static void loadStereotypes (Connection conn)
	        throws CFException {
		mapStereotypeGender =
		        loadStereoTypeTableThrowOnFailure (conn, StereotypeLookupType.GENDER);
		mapStereotypeMaritalStatus =
		        loadStereoTypeTableThrowOnFailure (conn, StereotypeLookupType.MARITAL_STATUS);
		mapStereotypeCountryId =
		        loadStereoTypeTableThrowOnFailure (conn, StereotypeLookupType.COUNTRY_REGION);
		reloadStereotypes = false;
	}

	public static PreparedStatement getPreparedStatement (Connection conn)
	        throws CFException {
		if (reloadStereotypes) {
			loadStereotypes (conn);
		}

		return prepareStatement (conn, SQL_INDIVIDUAL_INSERT, false);
	}

	/**
	 * Create the individual facts that represent individuals and enhancement
	 * from the core party record.
	 */
	@SuppressWarnings ("boxing")
    public static void insertIndividual (PreparedStatement ps,
	        List<String[]> rowList, List<Long> partyIds, Integer idxBirthDate,
	        Integer idxDeathDate, Integer idxIsSmoker,
	        Integer idxMaritalStatus, Integer idxGenderId, Integer idxIsPep,
	        Integer idxPepFamilyMember, Integer idxBirthPlaceId,
	        Integer idxSip, Integer idxRca) throws CFException {
		String method = "insertIndividual";
		// reuse storage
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
		boolean aborted = true;
		try {
			Long genderId;
			Long mstatusId;
			boolean shouldExecute = false;
			for (idxRowList = 0; idxRowList < rowList.size (); idxRowList++) {
				valGenderId = extractValue (idxGenderId, idxRowList, rowList);
				// Gender is the only required field: an empty value fails the call with the row
				// index and field name, while the other empty fields are bound as SQL NULL.
				if (isNullOrEmpty (valGenderId)) {
					throw new CFException (CFReason.BL_INPUT_MISSING_FIELD,
							new Object[] {idxRowList, "GenderId"});
				}
				valBirthDate =
						extractValue (idxBirthDate, idxRowList, rowList);
				valBirthPlaceId =
				        extractValue (idxBirthPlaceId, idxRowList, rowList);
				valDeathDate =
						extractValue (idxDeathDate, idxRowList, rowList);
				valIsPep = extractValue (idxIsPep, idxRowList, rowList);
				valIsSmoker = extractValue (idxIsSmoker, idxRowList, rowList);
				valMaritalStatus =
				        extractValue (idxMaritalStatus, idxRowList, rowList);
				valPepFamilyMember =
				        extractValue (idxPepFamilyMember, idxRowList, rowList);
				valSip = extractValue (idxSip, idxRowList, rowList);
				valRca = extractValue (idxRca, idxRowList, rowList);

				// Parameters follow the INSERT column order: 1 birth date, 2 birthplace, 3 death
				// date, 4 gender, 5 politically exposed, 6 smoker, 7 marital status, 8 party, 9
				// PEP family member, 10 RCA, 11 SIP. Each branch advances pos once, so a missing
				// increment would shift every later value.
				int pos = 1;

				if (isNullOrEmpty (valBirthDate)) {
					ps.setNull (pos++, Types.DATE);
				}
				else {
					ps.setDate (pos++,
					        makeDate (idxRowList, valBirthDate));
				}
				if (isNullOrEmpty (valBirthPlaceId)) {
					ps.setNull (pos++, Types.BIGINT);
				}
				else {
					Long countryId;
					countryId = mapStereotypeCountryId.get (valBirthPlaceId);
					if (countryId == null) {
						// Flagging a reload before throwing lets a retry pick up country values
						// added to the lookup table after the maps were loaded.
						reloadStereotypes = true;
						throw new CFException (
						        CFReason.BL_INPUT_INVALID_STEREOTYPE,
						        new Object[] {idxRowList, valBirthPlaceId, "COUNTRY"});
					}
					ps.setLong (pos++, countryId);
				}
				if (isNullOrEmpty (valDeathDate)) {
					ps.setNull (pos++, Types.TIMESTAMP);
				}
				else {
					ps.setTimestamp (
					        pos++,
					        makeTimestamp (idxRowList,
					                valDeathDate, "DEATH_DATE"));
				}

				// A gender miss throws before addBatch, so the parameters already bound for this
				// row are never queued.
				genderId = mapStereotypeGender.get (valGenderId);
				if (genderId == null) {
					reloadStereotypes = true;
					throw new CFException (
					        CFReason.BL_INPUT_INVALID_STEREOTYPE, new Object[] {idxRowList,
					        valGenderId, "GENDER"});
				}
				ps.setLong (pos++, genderId);

				if (isNullOrEmpty (valIsPep)) {
					// The flag columns are passed through as text without any check of their
					// values.
					ps.setNull (pos++, Types.CHAR);
				}
				else {
					ps.setString (pos++, valIsPep);
				}
				if (isNullOrEmpty (valIsSmoker)) {
					ps.setNull (pos++, Types.CHAR);
				}
				else {
					ps.setString (pos++, valIsSmoker);
				}
				if (isNullOrEmpty (valMaritalStatus)) {
					ps.setNull (pos++, Types.BIGINT);
				}
				else {
					mstatusId =
					        mapStereotypeMaritalStatus.get (valMaritalStatus);
					if (mstatusId == null) {
						reloadStereotypes = true;
						throw new CFException (
						        CFReason.BL_INPUT_INVALID_STEREOTYPE,
						        new Object[] {idxRowList, valMaritalStatus, "MaritalStaus"});
					}
					ps.setLong (pos++, mstatusId);
				}
				ps.setLong (pos++, partyIds.get (idxRowList));
				if (isNullOrEmpty (valPepFamilyMember)) {
					ps.setNull (pos++, Types.CHAR);
				}
				else {
					ps.setString (pos++, valPepFamilyMember);
				}
				if (isNullOrEmpty (valRca)) {
					ps.setNull (pos++, Types.CHAR);
				}
				else {
					ps.setString (pos++, valRca);
				}
				if (isNullOrEmpty (valSip)) {
					ps.setNull (pos++, Types.CHAR);
				}
				else {
					ps.setString (pos++, valSip);
				}

				ps.addBatch ();
				shouldExecute = true;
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
			if (shouldExecute) {
				ps.executeBatch ();
				// aborted turns false only once executeBatch returns, so after a validation
				// CFException or a SQLException the finally block clears the batch and later use
				// of ps does not resend those rows.
				aborted = false;
				ps.clearBatch ();
			}
		} catch (SQLException e) {
			// SQL errors are logged with their whole chain and then raised as BL_SQL_ERR, which
			// carries only the message and no row index.
			dumpSqlExceptions (_logger, CLS, method, e);
			throw new CFException (CFReason.BL_SQL_ERR,
			        new Object[] {e.getLocalizedMessage ()});
		} finally {
			if (aborted) {
				try {
					ps.clearBatch ();
				} catch (SQLException ignore) {
				}
			}
		}
	}

}
