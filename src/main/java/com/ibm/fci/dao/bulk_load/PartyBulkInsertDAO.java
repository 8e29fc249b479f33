/*
 * Batch-inserts rows into the PARTY table from string-array input rows and returns the
 * database-generated party keys. getPreparedStatement loads the Geography stereotype lookup into
 * shared static state when reloadStereotypes is set, then prepares SQL_PARTY_INSERT.
 * insertPartyReturnKeys must run after that call, because it translates geography codes through
 * that map. It reads each column by its index and binds the thirteen parameters in column order,
 * queueing one batch entry per row. It then executes the batch once and collects the keys through
 * the DB2 driver interface.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public final class PartyBulkInsertDAO extends BulkDAOBase {
	public final static String COPYRIGHT =
		    "\n\n"
		  + "Licensed Materials - Property of IBM\n\n"
		  + "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
		  + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
		  + "(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n"
		  + "US Government Users Restricted Rights - Use, duplication or\n"
          + "disclosure restricted by GSA ADP Schedule Contract with\n"
          + "IBM Corp.\n\n";

	/**
	 * The class and package name of PartyBulkInsertDAO.
	 */
	private final static String CLS = PartyBulkInsertDAO.class.getName();
	private final static String PKG = PartyBulkInsertDAO.class.getPackage().getName();
	/**
	 * Logger reference		
	 */
	private final static CFMLogger _logger = CFMLogger.getLogger( PKG );
	
	/**
	 * If true, need to reload the Geography stereotype.  If false Geography stereotype is
	 * in synch with the stereotype table.
	 * This field is used to solve a potential problem in the bulkloading application  
	 * if during the bulk load operation a new Geography is inserted. If this happens,
	 * then this part of the bulk loader is not in synch
	 * with the Geography table.  
	 */
	private static boolean reloadStereotypes = true;
	
	/*
	 * Geography stereotype lookup, loaded when a prepared statement is requested
	 * and reloadStereotypes is set.
	 */
	private static HashMap<String, Long> mapStereotypeGeography = null;

	/**
	 * This is the SQL used to insert the data into the PARTY table.
	 */
	public final static String SQL_PARTY_INSERT =
			"INSERT INTO CFFACT.PARTY "
			+ "(IS_INDIVIDUAL, REGISTERED_NUMBER, REVIEWED_DATE, NEXT_REVIEW_DATE, "
			+ "FINANCIAL_STMTS_RECVD, PRIOR_DECLINES_COUNT, PREVIOUS_SAR_COUNT, "
			+ "PRIOR_TXN_ALERT_COUNT, BANK_REFERENCE_RECVD, LAW_ENFORCEMENT_ALERT_COUNT, "
			+ "PARTY_TYPE_ID, GEOGRAPHY_ID, TZ_OFFSET) VALUES "
			+ "(?,?,?,?,?,?,?,?,?,?,?,?,?)"
			;
	
	/**
	 * Key looked up in the override map; its value is passed to extractValue as the fallback for
	 * the is-individual column.
	 */
	public final static String IS_INDIVIDUAL = "IS_INDIVIDUAL";
    
    /**
     * The flag is cleared only after the load returns, so if the loader throws, the flag stays
     * true and the next getPreparedStatement call tries again.
     */
    private static void loadStereotypes(Connection conn) throws CFException {
    	mapStereotypeGeography = 
    			loadStereoTypeTableThrowOnFailure(conn, StereotypeLookupType.GEOGRAPHY);
    	reloadStereotypes = false;    	
    }
    
    /**
     * The lookup is reloaded only while the flag is true: it starts true, and the insert sets it
     * again whenever it meets an unknown geography code.
     */
    public static PreparedStatement getPreparedStatement(Connection conn) throws CFException {
    	if (reloadStereotypes) {
    		loadStereotypes(conn);
    	}		
    	return prepareStatement(conn, SQL_PARTY_INSERT, true);    		
    }
	
	/**
	 * Each idx argument is a column position in every String[] of rowList. The rows are bound in
	 * list order and sent as one batch. The result holds the first key of each generated-key
	 * result set, in the order the driver returns them.
	 */
	public static List<Long> insertPartyReturnKeys(
			PreparedStatement ps,
			List<String[]> rowList, 
			Integer idxIndividual,
			Integer idxRegisteredNumber,
			Integer idxReviewedDate,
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
			Map<String,String> overrideMap
			)
		throws  BulkDAOException, CFException {


		final String method = "insertPartyReturnPartyIds";
		
		int rowListSize = rowList.size();
	
		// Sized for one key per input row.
		List<Long> listPartyIds = new ArrayList<>(rowListSize);
		
		// Stays false for an empty rowList, so no batch is executed and an empty list is returned.
		boolean shouldExecute = false;
		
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
		// Starts true so that the finally block clears the queued batch if any exception escapes
		// before the batch has executed.
		boolean aborted = true;
	
		String defaultIsIndividual = null;
		// With no override map there is no fallback, and a missing is-individual value binds as
		// SQL NULL.
		if(overrideMap != null) {
			defaultIsIndividual = overrideMap.get( IS_INDIVIDUAL );
		}

		try {
			
			for(int idxRowList = 0; idxRowList < rowListSize; idxRowList++) {
				
				valRegisteredNumber = 
						extractValue(
								idxRegisteredNumber, 
								idxRowList, 
								rowList);

				valReviewedDate =
						extractValue(
							idxReviewedDate,
							idxRowList,
							rowList);
				
				valNextReviewDate = 
						extractValue(
							idxNextReviewDate,
							idxRowList,
							rowList);

				valFinancialStmtsRecvd = 
						extractValue(
								idxFinancialStmtsRecvd,
								idxRowList,
								rowList);

				valPriorDeclinesCount = 
						extractValue(
								idxPriorDeclinesCount,
								idxRowList,
								rowList);

				valPreviousSarCount = 
						extractValue(
								idxPreviousSarCount,
								idxRowList,
								rowList);

				valPriorTxnAlertCount = 
						extractValue(
								idxPriorTxnAlertCount,
								idxRowList,
								rowList);

				valBankReferenceRecvd = 
						extractValue(
								idxBankReferenceRecvd,
								idxRowList,
								rowList);

				valLawEnfAlertCount = 
						extractValue(
								idxLawEnfAlertCount,
								idxRowList,
								rowList);

				valPartyTypeId = 
						extractValue(
								idxPartyTypeId, 
								idxRowList, 
								rowList);

				valGeographyId = 
						extractValue(
								idxGeographyId, 
								idxRowList, 
								rowList);

				valTzOffset = 
						extractValue(
								idxTzOffset, 
								idxRowList, 
								rowList);

				valIsIndividual = 
						extractValue(
								idxIndividual,
								idxRowList, 
								rowList, 
								defaultIsIndividual);
					
				// pos walks parameters 1 to 13 in the column order of SQL_PARTY_INSERT.
				// IS_INDIVIDUAL is 1, REGISTERED_NUMBER is 2, and so on up to TZ_OFFSET at 13.
				// Every branch below advances it exactly once, so the blocks must stay in column
				// order.
				int pos = 1;
				// Null and empty strings both become typed SQL NULLs, so a blank cell never
				// reaches a numeric or timestamp parse.
				if (isNullOrEmpty( valIsIndividual)) {
					ps.setNull(pos++, java.sql.Types.CHAR);
				} else {
					ps.setString(pos++, valIsIndividual);
				}
				
				if (isNullOrEmpty(valRegisteredNumber)) {
					ps.setNull(pos++, java.sql.Types.VARCHAR);
				} else {
					ps.setString(pos++, valRegisteredNumber);			
				}
				
				if (isNullOrEmpty(valReviewedDate)) {
					ps.setNull(pos++, java.sql.Types.TIMESTAMP);			
				} else {
					// makeTimestamp signals a bad date with IllegalArgumentException, which is
					// rethrown as a BulkDAOException carrying the row index.
					try {
						ps.setTimestamp(
								pos++, 
								makeTimestamp(
										idxRowList, 
										valReviewedDate,
										"reviewedDate"));
					} catch (IllegalArgumentException e) {
						throw new BulkDAOException(
								idxRowList, 
								"Invalid reviewedDate value "
									+ valReviewedDate
									+ ", not an iso8601 time");
					}
				}

				if (isNullOrEmpty(valNextReviewDate)) {
					ps.setNull(pos++, java.sql.Types.TIMESTAMP);
				} else {
					try {
						ps.setTimestamp(
								pos++, 
								makeTimestamp(idxRowList,
										valNextReviewDate,
									"valNextReviewDate"));					
					} catch (IllegalArgumentException e) {
						throw new BulkDAOException(
								idxRowList, 
								"Invalid nextReview value "
									+ valNextReviewDate
									+ ", not an iso8601 time");
					}
				}

				if (isNullOrEmpty(valFinancialStmtsRecvd)) {
					ps.setNull(pos++, java.sql.Types.INTEGER);
				} else {
					// A non-numeric count throws NumberFormatException, which the SQLException
					// handler does not catch. It reaches the caller directly, after the finally
					// block clears the batch.
					ps.setInt(pos++, Integer.valueOf(valFinancialStmtsRecvd));
				}
				
				if (isNullOrEmpty(valPriorDeclinesCount)) { 
					ps.setNull(pos++, java.sql.Types.INTEGER);
				} else {
					ps.setInt(pos++, Integer.valueOf(valPriorDeclinesCount));
				}

				if (isNullOrEmpty(valPreviousSarCount)) {
					ps.setNull(pos++, java.sql.Types.INTEGER);
				} else {
					ps.setInt(pos++, Integer.valueOf(valPreviousSarCount));
				}
				
				if (isNullOrEmpty(valPriorTxnAlertCount)) {
					ps.setNull(pos++, java.sql.Types.INTEGER);
				} else {
					ps.setInt(pos++, Integer.valueOf(valPriorTxnAlertCount));
				}

				if (isNullOrEmpty(valBankReferenceRecvd)) {
					ps.setNull(pos++, java.sql.Types.INTEGER);
				} else {
					ps.setInt(pos++, Integer.valueOf(valBankReferenceRecvd));
				}
				
				if (isNullOrEmpty(valLawEnfAlertCount)) {
					ps.setNull(pos++, java.sql.Types.INTEGER);
				} else {
					ps.setInt(pos++, Integer.valueOf(valLawEnfAlertCount));
				}
				
				if (isNullOrEmpty(valPartyTypeId)) {
					ps.setNull(pos++, java.sql.Types.BIGINT);
				} else {
					// Long.valueOf fails the same way as the integer columns on non-numeric text.
					ps.setLong(pos++, Long.valueOf(valPartyTypeId));
				}
				if (isNullOrEmpty(valGeographyId)) {
					ps.setNull(pos++, java.sql.Types.BIGINT);
				} else {
					// The input holds a geography stereotype code, not a key; the map from
					// getPreparedStatement turns it into the GEOGRAPHY_ID key. An unknown code
					// sets the reload flag, so the next statement request refreshes the map, and
					// then fails the whole call at this row.
					Long geoId = mapStereotypeGeography.get(valGeographyId);
					if (geoId == null) {
						reloadStereotypes = true;
						final String errMsg = "Invalid Geography stereotype "
								+ valGeographyId + " on row " + idxRowList;
						throw new BulkDAOException(idxRowList, errMsg);
					}
					ps.setLong(pos++,  geoId);
				}
				
				if (isNullOrEmpty(valTzOffset)) {
					ps.setNull(pos++, java.sql.Types.BIGINT);				
				} else {
					ps.setLong(pos++, Long.valueOf(valTzOffset));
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
			} // end of for(rowList)
			
			if (shouldExecute) {
				
				// All queued rows go to the database in one round trip; only after it succeeds is
				// the batch treated as no longer pending.
				ps.executeBatch();
				aborted = false;
								
				// Generated keys for a batch are read through the DB2-specific interface. A result
				// set with no row adds nothing to the list.
				DB2PreparedStatement db2ps = ps.unwrap(DB2PreparedStatement.class);
				
				/*
				 * DB2PreparedStatement only knows the keys, not the rows they arise from.
				 */
				ResultSet[] rsArray = db2ps.getDBGeneratedKeys();

				for(int idxRs = 0; idxRs < rsArray.length; idxRs++) {
					if (rsArray[idxRs].next()) {
						listPartyIds.add(rsArray[idxRs]
			                              .getLong(1));
						rsArray[idxRs].close();
					}
				}
				
				ps.clearBatch();
				db2ps.close();
				
				aborted = false;
			}

		} catch (SQLException e) {
			// SQL failures are logged at SEVERE and rethrown without a row index, because a batch
			// failure is not tied to one row here.
			final String errMsg =  "SQL exception caught, erro msg="
					+ e.getLocalizedMessage();
			_logger.logp(Level.SEVERE, CLS, "insertPartyReturnPartyIds", errMsg);
			throw new BulkDAOException(errMsg);
		} finally {
			// On failure the pending batch is discarded so the caller's statement carries no
			// leftover rows. An error from clearBatch is ignored so it does not replace the
			// original exception.
			if (aborted) {
				try {
					ps.clearBatch();
				} catch (SQLException e) {
				}
			}
		}
			
		return listPartyIds;
	}
	

}
