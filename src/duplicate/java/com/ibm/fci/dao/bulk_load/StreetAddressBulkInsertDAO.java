/*
 * Batch-inserts street address rows parsed from string arrays into CFFACT.STREET_ADDRESS and
 * returns their generated keys in row order. getPreparedStatement must run first. It prepares the
 * insert and, on the first call or after a row named an unknown country, fills the shared static
 * country map. insertStreetAddressReturnKeys reads that map to turn a country stereotype value
 * into its numeric id. Once any row is inserted, rows with every field empty get a null key, so
 * the returned list stays aligned with the input rows.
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

public final class StreetAddressBulkInsertDAO extends BulkDAOBase {

	// ****************************************************************
	// Public Constants
	// ****************************************************************
	public static final String SQL_STREET_ADDRESS_INSERT = "INSERT INTO CFFACT.STREET_ADDRESS "
			+ "(NUMBER, CARE_OF, LINE1, LINE2, LINE3, CITY, CODE, COUNTY, STATE, COUNTRY_ID) VALUES "
			+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	private final static String CLS = StreetAddressBulkInsertDAO.class.getName();
	private final static String PKG = StreetAddressBulkInsertDAO.class
			.getPackage().getName();
	private final static CFMLogger _logger = CFMLogger
			.getLogger(PKG);
	
	/**
	 * Starts true so the first getPreparedStatement call loads the country map, and is set back to
	 * true when a row names an unknown country so the next call reloads it.
	 */
	private static boolean reloadStereotypes = true;
	/**
	 * Maps a country stereotype value to its country id and is shared by all calls; it is null
	 * until loadStereotypes runs.
	 */
	private static HashMap<String, Long> mapStereotypeCountry = null;
		
	private static void loadStereotypes(Connection conn) throws CFException {
		mapStereotypeCountry = loadStereoTypeTableThrowOnFailure(conn,StereotypeLookupType.COUNTRY_REGION);
		// Cleared only after the load returns, so a load that throws leaves the flag set and the
		// next call tries again.
		reloadStereotypes = false;
	}

	
	// ****************************************************************
	// Insert Prepare Statement
	// ****************************************************************
	public static PreparedStatement getPreparedStatement(Connection conn) throws CFException {
		
		if( reloadStereotypes ) loadStereotypes(conn);
		
		return prepareStatement(conn, SQL_STREET_ADDRESS_INSERT, true);
	}

	
	// ****************************************************************
	// Load Street Address Rows
	// ****************************************************************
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
	throws BulkDAOException, CFException {
			
		final String method = "insertStreetAddressReturnKeys";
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
		
		// Filled only after the batch runs, with one entry per input row; it stays empty if no row
		// had any field.
		ArrayList<Long> listAddressIds = new ArrayList<Long>(rowList.size());
		// Holds one flag per input row, true when the row was added to the batch, and is used
		// afterwards to match generated keys back to row positions.
		ArrayList<Boolean> listAddrsWithFields = new ArrayList<Boolean>(rowList.size());
		
		
		// Declared outside the loop so the catch blocks can name the row being processed; -1 means
		// the failure came before the first row.
		int idxRowList = -1;
		// Stays true unless the batch ran and its keys were read, so on every other exit finally
		// discards any rows left in the batch.
		boolean aborted = true;
		
		try {

			boolean shouldExecute = false;

			for(idxRowList=0; idxRowList<rowList.size(); ++idxRowList) {
				valNumber = extractValue(idxNumber, idxRowList, rowList);
				valCareOf = extractValue(idxCareOf, idxRowList, rowList);
				valLine1 = extractValue(idxLine1, idxRowList, rowList);
				valLine2 = extractValue(idxLine2, idxRowList, rowList);
				valLine3 = extractValue(idxLine3, idxRowList, rowList);
				valCity = extractValue(idxCity, idxRowList, rowList);
				valCode = extractValue(idxCode, idxRowList, rowList);
				valCounty = extractValue(idxCounty, idxRowList, rowList);
				valState = extractValue(idxState, idxRowList, rowList);
				valCountryId = extractValue(idxCountryId, idxRowList, rowList);	
				
				// Line3 is among the fields checked, so a row with only Line3 filled counts as
				// not empty and gets an address.
				if( !anyNotEmptyValues(valNumber, valCareOf, valLine1, valLine2, valLine3, valCity, valCode, valCounty, valState, valCountryId) ) {
					listAddrsWithFields.add(Boolean.valueOf(false));
					continue;
				}
				
				listAddrsWithFields.add(Boolean.valueOf(true));
				
				// Parameters are bound in the column order of SQL_STREET_ADDRESS_INSERT, and an
				// empty string is stored as SQL NULL rather than as an empty value.
				int pos = 1;
				if( isNullOrEmpty(valNumber) ) {
					ps.setNull(pos++, Types.VARCHAR);
				}
				else {
					ps.setString(pos++, valNumber);
				}
				
				if( isNullOrEmpty(valCareOf) ) {
					ps.setNull(pos++, Types.VARCHAR);
				}
				else {
					ps.setString(pos++, valCareOf);
				}
				
				if( isNullOrEmpty(valLine1) ) {
					ps.setNull(pos++, Types.VARCHAR);
				}
				else {
					ps.setString(pos++, valLine1);
				}

				if( isNullOrEmpty(valLine2) ) {
					ps.setNull(pos++, Types.VARCHAR);
				}
				else {
					ps.setString(pos++, valLine2);
				}

				if( isNullOrEmpty(valLine3) ) {
					ps.setNull(pos++, Types.VARCHAR);
				}
				else {
					ps.setString(pos++, valLine3);
				}

				if( isNullOrEmpty(valCity) ) {
					ps.setNull(pos++, Types.VARCHAR);
				}
				else {
					ps.setString(pos++, valCity);
				}

				if( isNullOrEmpty(valCode) ) {
					ps.setNull(pos++, Types.VARCHAR);
				}
				else {
					ps.setString(pos++, valCode);
				}

				if( isNullOrEmpty(valCounty) ) {
					ps.setNull(pos++, Types.VARCHAR);
				}
				else {
					ps.setString(pos++, valCounty);
				}

				if( isNullOrEmpty(valState) ) {
					ps.setNull(pos++, Types.VARCHAR);
				}
				else {
					ps.setString(pos++, valState);
				}

				if( isNullOrEmpty(valCountryId) ) {
					ps.setNull(pos++, Types.BIGINT);
				}
				else {
					// Looks up the numeric id in the map filled by loadStereotypes; the raw value
					// is a stereotype key, not an id.
					Long countryId = mapStereotypeCountry.get(valCountryId);					
					if( countryId == null ) {
						// Marks the map stale so the next getPreparedStatement reloads it; rows
						// batched so far are dropped by the finally block.
						reloadStereotypes = true;
						String errMsg = "Row " + idxRowList + " had invalid countryId stereotype value=" + valCountryId;
						throw new BulkDAOException(idxRowList, errMsg);
					}
					
					ps.setLong(pos++, countryId);
				}

				ps.addBatch();
				shouldExecute = true;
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
			
			if(shouldExecute) {

				ps.executeBatch();

				// Generated keys are read through the DB2 driver extension, which gives one result
				// set per batched row.
				DB2PreparedStatement db2ps = ps
						.unwrap(DB2PreparedStatement.class);

				ResultSet[] rsArray = db2ps.getDBGeneratedKeys();

				Long lTmp = null;
				// pos walks the result sets and advances only for rows that were batched, while
				// idxRs walks every input row; rows [filled, empty, filled] use result sets 0 and
				// 1 and give keys [k0, null, k1].
				int pos = 0;
				for (int idxRs = 0; idxRs < listAddrsWithFields.size(); ++idxRs) {
					
					if (listAddrsWithFields.get(idxRs)) {
					
						if (rsArray[pos].next()) {

							lTmp = rsArray[pos].getLong(1);
						} else {
							// should never happen
							throw new CFException(CFReason.BL_INTERNAL_ERR, new Object[] {""});
						}

						listAddressIds.add(lTmp);
						rsArray[pos].close();
						++pos;
					}
					else {
						listAddressIds.add(null);
					}

				}
			

				ps.clearBatch();
				db2ps.close();
				aborted = false;
			}
		}
		catch(SQLException e) {
			String errMsg = "Row " + idxRowList + " threw SQL exception caught, erro msg=" + e.getLocalizedMessage();
			_logger.logp(Level.SEVERE,CLS,method,errMsg);
			dumpSqlExceptions(_logger, CLS, method, e);
			// During binding idxRowList holds the failing row; after the loop it equals
			// rowList.size(), so failures in executeBatch or key reading report that value.
			throw new BulkDAOException(idxRowList, errMsg);
		}
		catch(IllegalArgumentException e) {
			String errMsg = "Row " + idxRowList + " threw IllegalArgument ex, error msg=" + e.getLocalizedMessage();
			_logger.logp(Level.SEVERE,CLS,method,errMsg);
			throw new BulkDAOException(idxRowList, errMsg);
		}
		finally {
			// Leaves ps with an empty batch for the caller's next use, and ignores errors from
			// clearing so they do not replace the exception already in flight.
			if(aborted) try {ps.clearBatch();} catch(SQLException e) {}
		}
		// Empty when no row was batched; otherwise it holds one entry per input row.
		return listAddressIds;
	}

}
