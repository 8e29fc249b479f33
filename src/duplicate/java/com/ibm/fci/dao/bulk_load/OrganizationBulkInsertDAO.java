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
import java.util.Map;
import java.util.logging.Level;

/**
 * Builds one batched insert into CFFACT.ORGANIZATION per input row. The party id comes from
 * partyIds at the same index as the row in rowList.
 */
public final class OrganizationBulkInsertDAO extends BulkDAOBase {

    public static final String COPYRIGHT = "\n\n" + 
           "Licensed Materials - Property of Example Corp\n\n" +
           "Example Corp Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
           "Example Corp Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
           "(C) Copyright Example Corp. 2017  All Rights Reserved\n\n" +
           "US Government Users Restricted Rights - Use, duplication or\n" +
           "disclosure restricted by GSA ADP Schedule Contract with\n" +
           "Example Corp.\n\n";

	private static final String CLS = OrganizationBulkInsertDAO.class.getName();
	private static final String PKG = OrganizationBulkInsertDAO.class.getPackage().getName();

	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);         

	/**
	 * The flag is static and shared by all callers. It is set back to true when an unknown
	 * organization type name is seen, so the next getPreparedStatement reloads the lookup table.
	 */
	private static boolean reloadStereotypes = true;								// reload stereotypes on 1st call, and again whenever this flag is set true. 

	/** mapping of strings (from organizationType/name) to int id for the ORGANIZATION_TYPE table. */
	private static HashMap<String,Long> mapOrganizationType = null;

	/**
	 * The flag is cleared only after the load returns. If the load throws, the flag stays true and
	 * the next call tries again.
	 */
	private static void loadStereotypes( Connection conn ) throws CFException {

		mapOrganizationType = BulkDAOBase.loadStereoTypeTableThrowOnFailure(conn,StereotypeLookupType.ORGANIZATION_TYPE);
		reloadStereotypes = false; // when set in this method, we now have the values.
	}

	// INSERT statement for Organization.
	public static final String SQL_ORGANIZATION_INSERT = ""+
			"INSERT INTO CFFACT.ORGANIZATION "+
			"(PARTY_ID, TAX_ID, ESTABLISHED_DATE, ORGANIZATION_TYPE_ID, DISSOLVED_DATE, DESCRIPTION, IS_ORG_UNIT) "+
			"VALUES (?,?,?,?,?,?,?)";

	public static final String IS_INDIVIDUAL = "IS_INDIVIDUAL";

	/**
	 * Prepare the PS dedicated just for organizations, loading the stereotypes first if needed. This calls the super class prepare common.
	 * @param conn
	 * @return the prepared organization insert statement
	 */
	public static PreparedStatement getPreparedStatement(Connection conn) throws CFException {
		// insertOrganization reads mapOrganizationType without a null check, so this method must
		// run before the first insert.
		if (reloadStereotypes) {
			loadStereotypes(conn);			
		}
	    return BulkDAOBase.prepareStatement(conn,SQL_ORGANIZATION_INSERT, false);
	}

	/**
	 * the idx vars are either 0 to N for the index of the matching field in each row, or null/-1 which implies that the field should be left blank.
	 * @param ps
	 * @param rowList
	 * @param partyIds
	 * @param idxTaxId
	 * @param idxEstablishedDate
	 * @param idxOrganizationTypeId
	 * @param idxDissolvedDate
	 * @param idxDescription
	 * @param idxIsOrgUnit
	 * @param overrideMap not used
	 * @throws BulkDAOException
	 */
	public static void insertOrganization(PreparedStatement ps, List<String[]> rowList, List<Long> partyIds, 
			Integer idxTaxId, Integer idxEstablishedDate, Integer idxOrganizationTypeId, Integer idxDissolvedDate, Integer idxDescription,
			Integer idxIsOrgUnit, Map<String,String> overrideMap) throws BulkDAOException, CFException {

		final String method = "insertOrganization"; 
		
		final int rowListSize = rowList.size();
		
		// This stays true until executeBatch succeeds. Any exception leaves it true, and the
		// finally block then discards the pending batch.
		boolean aborted = true;
		try {
				
			String valTaxId =  null;
			String valEstablishedDate = null;
			String valOrganizationTypeId = null;
			String valDissolvedDate = null;
			String valDescription = null;
			String valIsOrgUnit = null;

			boolean shouldExecute = false;
			int idxRowList;

			// add a batch insert for each line passed in.
			for (idxRowList = 0; idxRowList < rowListSize; idxRowList++) {
				
				
				// A null or -1 index leaves the value null, and the column is bound as NULL. Any
				// other index beyond a short row raises ArrayIndexOutOfBoundsException, which is
				// reported as BulkDAOException.
				if (idxTaxId != null && idxTaxId.intValue() != -1) {
					  valTaxId =  rowList.get(idxRowList)[idxTaxId.intValue()];
				}
				if (idxEstablishedDate != null && idxEstablishedDate.intValue() != -1) {
					  valEstablishedDate =  rowList.get(idxRowList)[idxEstablishedDate.intValue()];
				}
				if (idxDissolvedDate != null && idxDissolvedDate.intValue() != -1) {
					  valDissolvedDate =  rowList.get(idxRowList)[idxDissolvedDate.intValue()];
				}
				if (idxDescription != null && idxDescription.intValue() != -1) {
					  valDescription =  rowList.get(idxRowList)[idxDescription.intValue()];
				}
				if (idxIsOrgUnit != null && idxIsOrgUnit.intValue() != -1) {
					  valIsOrgUnit =  rowList.get(idxRowList)[idxIsOrgUnit.intValue()];
				}
			    
			    // Declared inside the loop so that each row starts with no type id. An absent or
			    // empty type name binds ORGANIZATION_TYPE_ID as NULL.
			    Long orgTypeId = null;											// the id derived from the organizationType
				if (idxOrganizationTypeId != null && idxOrganizationTypeId.intValue() != -1) {
					valOrganizationTypeId =  rowList.get(idxRowList)[idxOrganizationTypeId.intValue()];

					// test the organizationType name and set a variable so that the null ref test works.
					if (valOrganizationTypeId != null && !valOrganizationTypeId.isEmpty()) {
						
						// The lookup is an exact HashMap key match, so case and spacing must equal
						// the stored names.
						orgTypeId = mapOrganizationType.get(valOrganizationTypeId);
						
						// reject invalid organizationType stereotype names
						if (orgTypeId == null) {
							// Set before throwing so the next prepare picks up types added to the
							// table since the last load. The CFException is not caught below, so
							// it reaches the caller and the batch built so far is cleared.
							reloadStereotypes = true;							
							CFException c = new CFException(CFReason.BL_INPUT_INVALID_STEREOTYPE,new Object[]{
									Integer.valueOf(idxRowList), valOrganizationTypeId,"ORGANIZATION_TYPE"});
							throw c;
						}

					}
				}
				
				// Binding order must match the column list in SQL_ORGANIZATION_INSERT. partyIds
				// needs a non-null id at every row index.
				int pos = 1;
				ps.setLong(pos++,partyIds.get(idxRowList).longValue());

				// set NULL for blank or unmapped input columns.
				if (valTaxId == null || valTaxId.isEmpty()) {
					ps.setNull(pos++, Types.VARCHAR);			
				}
				else {
					ps.setString(pos++, valTaxId);
				}  

				if (valEstablishedDate == null || valEstablishedDate.isEmpty()) {
					ps.setNull(pos++, Types.TIMESTAMP);			
				}
				else {
					// A date that cannot be parsed aborts the whole call. The error carries the
					// row index, the raw value and the field name.
					try {
						ps.setTimestamp(pos++,BulkDAOBase.makeTimestampFromDateOrTimestamp(idxRowList,valEstablishedDate,"EstablishedDate"));
					}
					catch (CFException e) {
						CFException c = new CFException(CFReason.BL_INPUT_INVALID_DATA_FIELD,new Object[]{
								Integer.valueOf(idxRowList), valEstablishedDate,"iso8601 time","EstablishedDate"});
						throw c.log(_logger, CLS, method);
					}
				}
				
				if (orgTypeId == null) {
					ps.setNull(pos++, Types.BIGINT);			
				}
				else {
					ps.setLong(pos++,orgTypeId.longValue());  
				}

				if (valDissolvedDate == null || valDissolvedDate.isEmpty()) {
					ps.setNull(pos++, Types.TIMESTAMP);			
				}
				else {
					try {
						ps.setTimestamp(pos++,BulkDAOBase.makeTimestampFromDateOrTimestamp(idxRowList,valDissolvedDate,"DissolvedDate"));
					}
					catch (CFException e) {
						CFException c = new CFException(CFReason.BL_INPUT_INVALID_DATA_FIELD,new Object[]{
								Integer.valueOf(idxRowList), valDissolvedDate,"iso8601 time","DissolvedDate"});
						throw c.log(_logger, CLS, method);
					}
				}

				// set NULL for blank or unmapped input columns.
				if (valDescription == null || valDescription.isEmpty()) {
					ps.setNull(pos++, Types.VARCHAR);			
				}
				else {
					ps.setString(pos++, valDescription);
				}  

				if (valIsOrgUnit == null || valIsOrgUnit.isEmpty()) {
					ps.setNull(pos++, Types.INTEGER);			
				}
				else {
					ps.setString(pos++, valIsOrgUnit);
				}  

				ps.addBatch();
				shouldExecute = true;
				
				valTaxId =  null;
				valEstablishedDate = null;
				valOrganizationTypeId = null;
				valDissolvedDate = null;
				valDescription = null;
				valIsOrgUnit = null;
			}

			// An empty rowList adds nothing and executes nothing, and the finally block still
			// clears the statement.
			if (shouldExecute) {
				ps.executeBatch();
				aborted = false;	// marked successful completion
				ps.clearBatch();
			}
		}
		catch (SQLException e) {

			String errMsg = "SQL exception caught, erro msg="+e.getLocalizedMessage();
			_logger.logp(Level.SEVERE, CLS, method, errMsg);
			BulkDAOBase.dumpSqlExceptions(_logger,CLS,method,e);
			throw new BulkDAOException(errMsg);
		}
		catch (ArrayIndexOutOfBoundsException e) {

			String errMsg = "ArrayIndexOutOfBoundsException exception caught, erro msg="+e.getLocalizedMessage();
			_logger.logp(Level.SEVERE, CLS, method, errMsg);
			throw new BulkDAOException(errMsg);
			
		}
		catch (IllegalArgumentException e) {

			String errMsg = "IllegalArgumentException exception caught, erro msg="+e.getLocalizedMessage();
			_logger.logp(Level.SEVERE, CLS, method, errMsg);
			throw new BulkDAOException(errMsg);
			
		}
		finally {
			// Clearing here keeps rows from a failed call from being executed by a later call on
			// the same statement.
			if (aborted) {
				try {
					ps.clearBatch();
				}
				catch(SQLException e) {
					// ignore, clearing the batch is best effort.
				}
			}
		}

	} // insertOrganization
	
}
