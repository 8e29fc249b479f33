/*
 * Bulk-inserts party rows given as string arrays into CFFACT.PARTY and returns the ids the
 * database generates for them. Callers first call getPreparedStatement, which loads the static
 * geography stereotype map when the reload flag is set, and then pass that statement to
 * insertPartyReturnKeys. That method binds every row by caller-supplied column indexes, runs all
 * rows as one batch and reads the generated keys. An unknown geography code sets the reload flag
 * so the next getPreparedStatement refreshes the map, and any failure clears the pending batch.
 */
package com.ibm.fci.dao.bulk_load;

import com.ibm.db2.jcc.DB2PreparedStatement;
import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 *  This class provides methods for inserting parties
 *
 */

public final class PartyBulkInsertDAO extends BulkDAOBase {

	public static final String COPYRIGHT =
			"\n\nLicensed Materials - Property of Acme\n\n"+
					"Acme Financial Crimes Insight PID 5900-A0H\n\n"+
					"Acme Financial Crimes Insight, Private PID 5737-E41\n\n" +
					"(C) Copyright Acme Corp. 2017  All Rights Reserved\n\n" +
					"US Government Users Restricted Rights - Use, duplication or\n"+
					"disclosure restricted by GSA ADP Schedule Contract with\n"+
					"Acme Corp.\n\n";

	//Standard logger setup
	private static final String CLS = PartyBulkInsertDAO.class.getName();
	private static final String PKG = PartyBulkInsertDAO.class.getPackage().getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

	/**
	 * Static and shared by all callers; it starts true so the first getPreparedStatement loads the
	 * map, and it is set back to true when a row names a geography code missing from the map.
	 */
	private static boolean reloadStereotypes = true;

	/**
	 * Maps a geography code as it appears in input rows to the id stored in GEOGRAPHY_ID; it is
	 * null until loadStereotypes runs, so getPreparedStatement must be called before inserting.
	 */
	private static HashMap<String, Long> mapStereotypeGeography = null;

	/**
	 * The flag is cleared only after the load returns, so a failed load leaves it true and the
	 * next call tries again.
	 */
	private static void loadStereotypes(final Connection conn) throws CFException {
		mapStereotypeGeography = loadStereoTypeTableThrowOnFailure(conn, StereotypeLookupType.GEOGRAPHY);
		reloadStereotypes = false;
	}

	/**
	 * The thirteen placeholders are bound by position in insertPartyReturnKeys in exactly this
	 * column order, so reordering a column here means reordering the binding steps too.
	 */
	public static final String SQL_PARTY_INSERT =
              "INSERT INTO CFFACT.PARTY " +
              "(IS_INDIVIDUAL, REGISTERED_NUMBER, REVIEWED_DATE, NEXT_REVIEW_DATE, " +
              "FINANCIAL_STMTS_RECVD, PRIOR_DECLINES_COUNT, PREVIOUS_SAR_COUNT, PRIOR_TXN_ALERT_COUNT, " +
              "BANK_REFERENCE_RECVD, LAW_ENFORCEMENT_ALERT_COUNT, PARTY_TYPE_ID, GEOGRAPHY_ID, TZ_OFFSET) " +
	          "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
	public static final String IS_INDIVIDUAL = "IS_INDIVIDUAL";
	/*
	 * Get a prepared statement to load party data.  Even the prepare may validate the SQL and some params,
	 * so the stereotype data may be used before loading rows of data.  If there is a failure to get the 
	 * stereotype data an exception will be thrown out of the method to avoid doing a prepare
	 * statement without success of the data load.
	 * 
	 * @param  conn connection to the DB
	 * @return the PreparedStatement to be updated with data on particular rows
	 * @throws CFException
	 */
	public static PreparedStatement getPreparedStatement(final Connection conn) throws CFException { 
		if (reloadStereotypes) {
			loadStereotypes(conn);
		}
		// This call passes true where the property DAO passes false, and this is the statement
		// whose generated keys insertPartyReturnKeys reads after the batch runs.
		return prepareStatement(conn, SQL_PARTY_INSERT, true);
	}
	
	/**
	 * An index that is null or -1 means the column is absent, and an absent or empty-string value
	 * is bound as SQL NULL. Rows are only queued while binding, so a bad value in any row throws
	 * before anything is sent, and the validation errors carry that row's index. An empty rowList
	 * executes nothing and returns an empty list. overrideMap only supplies the default for
	 * IS_INDIVIDUAL.
	 */
	public static List<Long> insertPartyReturnKeys(final PreparedStatement ps, 
			final List<String []> rowList,
			Integer idxIndividual,
			Integer idxRegisteredNumber,
			Integer idxReviewedData,
			Integer idxNextReviewDate, 
			Integer idxFinancialStmtsRecvd, 
			Integer idxPriorDeclinesCount, 
			Integer idxPreviousSarCount, 
			Integer idxPriorTxnAlertCount, 
			Integer idxBankReferenceRecvd, 
			Integer idxLawEnfAlertCount, 
			Integer idxPartyTypeId, 
			Integer idxGeographyId, 
			Integer idxTzOffset,
			Map<String, String> overrideMap) 
	throws BulkDAOException {
		final String method = "insertPartyReturnPartyIds";
		final int rowListSize = rowList.size();
		List<Long> listPartyIds = new ArrayList<Long>(rowListSize);
		final ResultSet [] rsArray;
		String valIsIndividual = null;
		String valRegisteredNumber = null;
		String valReviewedDate = null;
		String valNextReviewDate = null; 
		String valFinancialStmtsRecvd = null; 
		String valPriorDeclinesCount = null; 
		String valPreviousSarCount = null; 
		String valPriorTxnAlertCount = null; 
		String valBankReferenceRecvd = null; 
		String valLawEnfAlertCount = null; 
		String valPartyTypeId = null; 
		String valGeographyId = null; 
		String valTzOffset = null; 

		// Stays true on every path that throws, so the finally block discards any rows already
		// added to the batch.
		boolean aborted = true;

		String defaultIsIndividual = null;

		if (overrideMap != null) {
			defaultIsIndividual = overrideMap.get(IS_INDIVIDUAL);
		}
		try {
			boolean shouldExecute = false;
			for (int idxRowList = 0; idxRowList < rowListSize; idxRowList++) {

				if (idxRegisteredNumber != null && idxRegisteredNumber != -1) {
					valRegisteredNumber = rowList.get(idxRowList)[idxRegisteredNumber];
				}
				if (idxReviewedData != null && idxReviewedData != -1) {
					valReviewedDate = rowList.get(idxRowList)[idxReviewedData];
				}
				if (idxNextReviewDate != null && idxNextReviewDate != -1) {
					valNextReviewDate = rowList.get(idxRowList)[idxNextReviewDate]; 
				}
				if (idxFinancialStmtsRecvd != null && idxFinancialStmtsRecvd != -1) {
					valFinancialStmtsRecvd = rowList.get(idxRowList)[idxFinancialStmtsRecvd]; 
				}
				if (idxPriorDeclinesCount != null && idxPriorDeclinesCount != -1) {
					valPriorDeclinesCount = rowList.get(idxRowList)[idxPriorDeclinesCount]; 
				}
				if (idxPreviousSarCount != null && idxPreviousSarCount != -1) {
					valPreviousSarCount = rowList.get(idxRowList)[idxPreviousSarCount]; 
				}
				if (idxPriorTxnAlertCount != null && idxPriorTxnAlertCount != -1) {
					valPriorTxnAlertCount = rowList.get(idxRowList)[idxPriorTxnAlertCount];
				}
				if (idxBankReferenceRecvd != null && idxBankReferenceRecvd != -1) {
					valBankReferenceRecvd = rowList.get(idxRowList)[idxBankReferenceRecvd]; 
				}
				if (idxLawEnfAlertCount != null && idxLawEnfAlertCount != -1) {
					valLawEnfAlertCount = rowList.get(idxRowList)[idxLawEnfAlertCount]; 
				}
				if (idxPartyTypeId != null && idxPartyTypeId != -1) {
					valPartyTypeId = rowList.get(idxRowList)[idxPartyTypeId]; 
				}
				if (idxGeographyId != null && idxGeographyId != -1) {
					valGeographyId = rowList.get(idxRowList)[idxGeographyId]; 
				}
				if (idxTzOffset != null && idxTzOffset != -1) {
					valTzOffset = rowList.get(idxRowList)[idxTzOffset]; 
				}
				// IS_INDIVIDUAL alone goes through extractValue with the override default instead
				// of direct indexing; because it is reassigned on every row, it is not reset with
				// the other values after addBatch.
				valIsIndividual = extractValue(idxIndividual, idxRowList, rowList, defaultIsIndividual);
				// Each branch below advances pos exactly once, so the positions always line up
				// with the column order of SQL_PARTY_INSERT.
				int pos = 1;
				if (valIsIndividual != null && !(valIsIndividual.isEmpty())) {
					ps.setString(pos++, valIsIndividual);
				} else {
					ps.setNull(pos++, Types.CHAR);
				}
				if (valRegisteredNumber != null && !(valRegisteredNumber.isEmpty())) {
					ps.setString(pos++, valRegisteredNumber);
				} else {
					ps.setNull(pos++, Types.VARCHAR);
				}
				// Timestamp.valueOf accepts only the form yyyy-[m]m-[d]d hh:mm:ss[.f...], so a
				// value with a T between the date and the time throws IllegalArgumentException and
				// is reported as a BulkDAOException for this row.
				if (valReviewedDate != null && !(valReviewedDate.isEmpty())) {
					try {
						ps.setTimestamp(pos++, Timestamp.valueOf(valReviewedDate));
					} catch (IllegalArgumentException e) {
						throw new BulkDAOException(idxRowList, 
								"Invalid reviewedDate value " + valReviewedDate +", not an iso8601 time");
					}
				} else {
					ps.setNull(pos++, Types.TIMESTAMP);
				}
				if (valNextReviewDate != null && !(valNextReviewDate.isEmpty())) {
					try {
						ps.setTimestamp(pos++, Timestamp.valueOf(valNextReviewDate));
					} catch (IllegalArgumentException e) {
						throw new BulkDAOException(idxRowList, 
								"Invalid nextReview value " + valNextReviewDate +", not an iso8601 time");
					}
				} else {
					ps.setNull(pos++, Types.TIMESTAMP);
				}
				// Counts are parsed with Integer.valueOf, so "3" binds as 3, while a non-numeric
				// value throws NumberFormatException out of the method; the finally block still
				// clears the batch.
				if (valFinancialStmtsRecvd != null && !(valFinancialStmtsRecvd.isEmpty())) {
					ps.setInt(pos++, Integer.valueOf(valFinancialStmtsRecvd));
				} else {
					ps.setNull(pos++, Types.INTEGER);
				}
				if (valPriorDeclinesCount != null && !(valPriorDeclinesCount.isEmpty())) {
					ps.setInt(pos++, Integer.valueOf(valPriorDeclinesCount));
				} else {
					ps.setNull(pos++, Types.INTEGER);
				}
				if (valPreviousSarCount != null && !(valPreviousSarCount.isEmpty())) {
					ps.setInt(pos++, Integer.valueOf(valPreviousSarCount));
				} else {
					ps.setNull(pos++, Types.INTEGER);
				}
				if (valPriorTxnAlertCount != null && !(valPriorTxnAlertCount.isEmpty())) {
					ps.setInt(pos++, Integer.valueOf(valPriorTxnAlertCount));
				} else {
					ps.setNull(pos++, Types.INTEGER);
				}
				if (valBankReferenceRecvd != null && !(valBankReferenceRecvd.isEmpty())) {
					ps.setInt(pos++, Integer.valueOf(valBankReferenceRecvd));
				} else {
					ps.setNull(pos++, Types.INTEGER);
				}
				if (valLawEnfAlertCount != null && !(valLawEnfAlertCount.isEmpty())) {
					ps.setInt(pos++, Integer.valueOf(valLawEnfAlertCount));
				} else {
					ps.setNull(pos++, Types.INTEGER);
				}
				if (valPartyTypeId != null && !(valPartyTypeId.isEmpty())) {
					ps.setLong(pos++, Long.valueOf(valPartyTypeId));
				} else {
					ps.setNull(pos++, Types.BIGINT);
				}
				// The row holds a geography code, not an id, and the code is translated through
				// the cached map, so a code mapped to 7 binds 7. An unknown code marks the map for
				// reload before throwing, so the next getPreparedStatement fetches the map again.
				if (valGeographyId != null && !(valGeographyId.isEmpty())) {
					Long geoId = mapStereotypeGeography.get(valGeographyId);
					if (geoId == null) {
						reloadStereotypes = true;
						final String errMsg = "Invalid Geography stereotype " + valGeographyId + " on row " + idxRowList;
						throw new BulkDAOException(idxRowList, errMsg);
					}
					ps.setLong(pos++, geoId);
				} else {
					ps.setNull(pos++, Types.BIGINT);
				}
				if (valTzOffset != null && !(valTzOffset.isEmpty())) {
					ps.setLong(pos++, Long.valueOf(valTzOffset));
				} else {
					ps.setNull(pos++, Types.BIGINT);
				}

				ps.addBatch();
				shouldExecute = true;
				valRegisteredNumber = null;
				valReviewedDate = null;
				valNextReviewDate = null; 
				valFinancialStmtsRecvd = null; 
				valPriorDeclinesCount = null; 
				valPreviousSarCount = null; 
				valPriorTxnAlertCount = null; 
				valBankReferenceRecvd = null; 
				valLawEnfAlertCount = null; 
				valPartyTypeId = null; 
				valGeographyId = null; 
				valTzOffset = null; 
			} // end for all parties in the list
			// Skipped when no row was added; aborted then stays true and the finally block clears
			// the empty batch.
			if (shouldExecute) {
				ps.executeBatch();
				aborted = false;
				// Generated keys come from the driver's DB2PreparedStatement as an array of result
				// sets. The first column of each non-empty set is appended, so the returned ids
				// follow the array order, and an empty set adds nothing.
				final DB2PreparedStatement db2ps = ps.unwrap(DB2PreparedStatement.class);
				rsArray = db2ps.getDBGeneratedKeys();
				for (int idxRs = 0; idxRs < rsArray.length; idxRs++) {
					if (rsArray[idxRs].next()) {
						listPartyIds.add(rsArray[idxRs].getLong(1));
						rsArray[idxRs].close();
					}
				}
				ps.clearBatch();
				db2ps.close();
				aborted = false;
			}
		} catch (SQLException e) {
			// Unlike the validation errors thrown inside the loop, a SQL failure is logged at
			// SEVERE and rethrown without a row index.
			String errMsg = "SQL exception caught, erro msg=" +e.getLocalizedMessage();
			_logger.logp(Level.SEVERE, CLS, method, errMsg);
			throw new BulkDAOException(errMsg);
		} finally {
			if (aborted) {
				try {
					ps.clearBatch();
				} catch (SQLException e) {
					//ignore
				}
			}

		}
		return listPartyIds;
	}
}
