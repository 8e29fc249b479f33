/*
 * Batch-inserts rows that link parties to addresses into PARTY_ADDRESS_REF. getPreparedStatement
 * loads the ADDRESS_TYPE stereotype map when needed and then prepares the insert, so it must run
 * before insertPartyAddressRefByType, which reads that map. The insert walks rowList, partyIds and
 * addressIds by the same row position, resolves each type name to an id, converts ISO dates, adds
 * one batch entry per row and executes them all together. The reload flag and the map are static,
 * so every caller shares them.
 */
package com.ibm.fci.dao.bulk_load;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

public final class PartyAddressRefBulkInsertDAO extends BulkDAOBase {

    public static final String COPYRIGHT = "\n\n" + 
           "Licensed Materials - Property of Example Corp\n\n" +
           "Example Corp Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
           "Example Corp Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
           "(C) Copyright Example Corp. 2017  All Rights Reserved\n\n" +
           "US Government Users Restricted Rights - Use, duplication or\n" +
           "disclosure restricted by GSA ADP Schedule Contract with\n" +
           "Example Corp.\n\n";

	private static final String CLS = PartyAddressRefBulkInsertDAO.class.getName();
	private static final String PKG = PartyAddressRefBulkInsertDAO.class.getPackage().getName();

	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);         

	private static boolean reloadStereotypes = true;								// reload stereotypes on 1st call, and again whenever this flag is set true. 

	/** mapping of strings (address type names) to int id for the ADDRESS_TYPE stereotype table. */
	private static HashMap<String,Long> mapStereotypeAddressType = null;

	/**
	 * If the load throws, the flag stays true, so the next getPreparedStatement call retries the
	 * load.
	 */
	private static void loadStereotypes( Connection conn ) throws CFException {
		mapStereotypeAddressType = BulkDAOBase.loadStereoTypeTableThrowOnFailure(conn,StereotypeLookupType.ADDRESS_TYPE);
		reloadStereotypes = false;
	}

	// INSERT statement for party address references.
	public static final String SQL_PARTY_ADDRESS_REF_INSERT = ""+
			"INSERT INTO CFFACT.PARTY_ADDRESS_REF "+
			"(PARTY_ID, ADDRESS_ID, ADDRESS_TYPE_ID, START_DATE, END_DATE, IS_PRIMARY) "+
			"VALUES (?,?,?,?,?,?)";

	/**
	 * Prepare the PS dedicated just for party address references, loading the stereotypes first if needed. This calls the super class prepare common.
	 * @param conn
	 * @return the prepared party address reference insert statement
	 */
	public static PreparedStatement getPreparedStatement(Connection conn) throws CFException {
		// The flag is true on first use and again after a row named an unknown address type.
		if (reloadStereotypes) {
			loadStereotypes(conn);			
		}
	    return BulkDAOBase.prepareStatement(conn,SQL_PARTY_ADDRESS_REF_INSERT, false);
	}

	/**
	 * An index that is null or negative means that column is absent. partyIds must have an entry
	 * for every row whose address id is not null. partyaddressType must be non-null whenever some
	 * row has no type name, because it is unboxed as the fallback.
	 */
	public static void insertPartyAddressRefByType(
			PreparedStatement ps, 
			List<String[]> rowList, List<Long> partyIds,
			List<Long> addressIds, 
			Long partyaddressType,	// address type used when the row has none. 
			Integer idxAddressType, 
			Integer idxStartDate,
			Integer idxEndDate,
			Integer idxIsPrimary) throws BulkDAOException, CFException {

		final String method = "insertPartyAddressRefByType"; 

		String valAddressType = null;
		String valStartDate = null;
		String valEndDate = null;
		String valIsPrimary = null;

		boolean aborted = true;
		try {

			boolean shouldExecute = false;

			// An empty addressIds list ends the loop at once, so nothing is batched or executed.
			for (int idxRowList = 0; !addressIds.isEmpty() && idxRowList < rowList.size(); idxRowList++) {

				// skip rows without an address id
				if (addressIds.get(idxRowList) == null) {
					continue;
				}

				if (idxAddressType != null && idxAddressType.intValue() >= 0) {
					valAddressType = rowList.get(idxRowList)[idxAddressType.intValue()];
				}
				if (idxStartDate != null && idxStartDate.intValue() >= 0) {
					valStartDate = rowList.get(idxRowList)[idxStartDate.intValue()];
				}
				if (idxEndDate != null && idxEndDate.intValue() >= 0) {
					valEndDate = rowList.get(idxRowList)[idxEndDate.intValue()];
				}
				if (idxIsPrimary != null && idxIsPrimary.intValue() >= 0) {
					valIsPrimary = rowList.get(idxRowList)[idxIsPrimary.intValue()];
				}

				int pos = 1;
				ps.setLong(pos++,partyIds.get(idxRowList).longValue());
				ps.setLong(pos++,addressIds.get(idxRowList).longValue());  

				// Example: a row type name found in the map binds its id. An unknown name sets the
				// reload flag and throws with the row index. A null or empty name binds
				// partyaddressType instead.
				if (valAddressType != null && !valAddressType.isEmpty()) {

					// lookup the numeric id from the stereostype map					
					Long typeId = mapStereotypeAddressType.get(valAddressType);							

					// reject invalid addressType stereotype names
					if (typeId == null) {
						// Forces a fresh map on the next getPreparedStatement call, so type names
						// added to the table after the last load can be found.
						reloadStereotypes = true;
						final String errMsg = "Row "+idxRowList+" had invalid addressTypeId stereotype value="+valAddressType;
						throw new BulkDAOException(idxRowList, errMsg);
					}
					ps.setLong(pos++, typeId.longValue());
				}
				else {
					ps.setLong(pos++,partyaddressType.longValue());
				}

				// a missing start date is stored as NULL.
				if (valStartDate == null || valStartDate.isEmpty()) {
					ps.setNull(pos++, Types.TIMESTAMP);			
				}
				else {
					try {
						// A parse failure is rethrown as BL_INPUT_INVALID_DATA_FIELD, carrying the
						// row index, the bad value, the expected format and the field name.
						Calendar startTS = StringUtils.convertFromISOFormat("StartDate", valStartDate);
						ps.setTimestamp(pos++,new Timestamp(startTS.getTimeInMillis()));
					}
					catch (CFException e) {
						CFException c = new CFException(CFReason.BL_INPUT_INVALID_DATA_FIELD,new Object[]{
								Integer.valueOf(idxRowList), valStartDate,"iso8601 time","StartDate"});
						throw c.log(_logger, CLS, method);
					}
				}

				if (valEndDate == null || valEndDate.isEmpty()) {
					ps.setNull(pos++, Types.TIMESTAMP);			
				}
				else {
					try {
						Calendar tmpTS = StringUtils.convertFromISOFormat("EndDate", valEndDate);
						ps.setTimestamp(pos++,new java.sql.Timestamp(tmpTS.getTimeInMillis()));
					}
					catch (CFException e) {
						CFException c = new CFException(CFReason.BL_INPUT_INVALID_DATA_FIELD,new Object[]{
								Integer.valueOf(idxRowList), valEndDate,"iso8601 time","EndDate"});
						throw c.log(_logger, CLS, method);
					}
				}

				// A missing flag is passed as a null string, so the column gets NULL.
				ps.setString(pos++, valIsPrimary);
				ps.addBatch();
				shouldExecute = true;

				// Clears per-row values so one row's dates or flag cannot be reused for a later
				// row.
				valIsPrimary = null;
				valEndDate = null;
				valStartDate = null;

			}

			// The batch runs only if at least one row was added. aborted is cleared only after
			// executeBatch succeeds.
			if (shouldExecute) {
				ps.executeBatch();
				aborted = false;	// marked successful completion
				ps.clearBatch();
			}
		}
		catch (SQLException e) {
			// The SQL error and its chained exceptions are logged, then rethrown as a
			// BulkDAOException holding only the message.
			final String errMsg = "SQL exception caught, erro msg="+e.getLocalizedMessage();
			_logger.logp(Level.SEVERE, CLS, method, errMsg);
			BulkDAOBase.dumpSqlExceptions(_logger,CLS,method,e);
			throw new BulkDAOException(errMsg);
		}
		finally {
			// On any early exit, including a bad-row exception, pending batch entries are dropped
			// so the reused statement does not carry partial rows into the next call.
			if (aborted) {
				try {
					ps.clearBatch();
				}
				catch(SQLException e) {
					// ignore, clearing the batch is best effort.
				}
			}
		}

	}

}
