/*
 * Batch-inserts PARTY_PROPERTY rows of one property type, one for each input row with a non-empty
 * value, linked to the party key at the same row index. Before binding, each value is checked
 * against the property's form. A boolean must be "1" or "0", and a datetime is normalised by
 * make8601Time. Floats and integers must parse but are stored as the original text, and strings
 * pass as they are. Any other form rejects the whole call. Rows are executed as one batch, and on
 * failure the pending batch is cleared.
 */
package com.ibm.fci.dao.bulk_load;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;

public final class PartyPropertyBulkInsertDAO extends BulkDAOBase {
	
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
	 * The class and package name of PartyPropertyBulkInsertDAO.
	 */
	private final static String CLS = PartyPropertyBulkInsertDAO.class.getName();
	private final static String PKG = PartyPropertyBulkInsertDAO.class.getPackage().getName();
	/**
	 * Logger reference		
	 */
	private final static CFMLogger _logger = CFMLogger.getLogger( PKG );

	public final static String SQL_PARTY_PROPERTY_INSERT =
			"INSERT INTO CFFACT.PARTY_PROPERTY (PARTY_ID, VALUE, PARTY_PROPERTY_TYPE_ID)"
			+ " VALUES (?,?,?)";
	
	public static PreparedStatement getPreparedStatement(Connection conn) throws CFException {
		return prepareStatement(conn, SQL_PARTY_PROPERTY_INSERT, false);
	}
	/**
	 * propertyTypeId and propForm apply to every row. fieldName is used only in validation error
	 * details.
	 */
	public static void insertPartyPropertyKnownStereotypeAndForm(
			PreparedStatement ps,
			List<String[]> rowList, 
			List<Long> partyIds,
			Integer idxValue,
			Long propertyTypeId,
			String propForm,
			String fieldName)
			throws BulkDAOException {
		
		final String method = "insertPartyPropertyKnownStereotypeAndForm";

		String valValue = null;
		boolean aborted = true;
		// Declared outside the loop so the catch blocks can report which row failed.
		int idxRowList =-1;
		
		try {
			boolean shouldExecute = false;
			
			for(idxRowList=0; idxRowList < rowList.size(); idxRowList++) {
				valValue = extractValue(idxValue, idxRowList, rowList);
				
				if (isNullOrEmpty( valValue )) {
					continue;
				}
				
				int pos=1;
				
				// partyIds is indexed by the input row position, so skipped blank rows leave their
				// keys unused.
				ps.setLong(pos++, partyIds.get(idxRowList));
				
				switch(propForm) {
				case "boolean" :
					// Only the exact strings "1" and "0" pass; for example "true" or "01" fails
					// validation.
					if ("1".equals(valValue) || "0".equals(valValue)  ) {
						;
					} else {
						throw new BulkDAOException(
								CFReason.PROPERTY_FORM_VALIDATION_ERROR,
								new Object[]{valValue, fieldName, "boolean"}); 
					}
					break;
				case "datetime" :
					try {
						// The normalised datetime string replaces the input and is what gets
						// stored.
						valValue = make8601Time(idxRowList, fieldName, valValue);
					} catch (CFException e) {
						BulkDAOException daoE =  new BulkDAOException(
								CFReason.PROPERTY_FORM_VALIDATION_ERROR,
								new Object[]{valValue, fieldName, "datetime"});
						daoE.initCause(e);
						throw daoE;
					}
					break;
				case "float":	
					try {
						// The parse only validates: "007" passes and is stored as "007", not "7".
						Float.parseFloat(valValue);
					} catch (NumberFormatException nfe) {
						BulkDAOException daoE =  new BulkDAOException(
								CFReason.PROPERTY_FORM_VALIDATION_ERROR,
								new Object[]{valValue, fieldName, "float"});
						daoE.initCause(nfe);
						throw daoE;
					}
					break;				
				case "integer":
					try {
						Integer.parseInt(valValue);
					} catch (NumberFormatException nfe) {
						BulkDAOException daoE =  new BulkDAOException(
								CFReason.PROPERTY_FORM_VALIDATION_ERROR,
								new Object[]{valValue, fieldName, "integer"});
						daoE.initCause(nfe);
						throw daoE;
					}
					break;
				case "string":
					break;
				case "enum" :
				case "binary":
				// Reached for the first non-blank row of an unsupported form, so nothing from this
				// call is inserted.
				default :
					throw new BulkDAOException("Property with form "
							+ propForm
							+ " is not supported(yet)");					
				}
							
				ps.setString(pos++, valValue);
				
				ps.setLong(pos++, propertyTypeId);
				
				ps.addBatch();
				
				shouldExecute = true;
			
				valValue = null;
			} 
						
			if (shouldExecute) {
				// Set to -1 before executing so a batch-level SQL failure reports row -1 and not
				// the last loop index.
				idxRowList = -1;
				ps.executeBatch();
				aborted = false;
								
				ps.clearBatch();
			}

		}catch (SQLException e) {
			final String errMsg =  "Row "
					+ idxRowList
					+ " threw SQL exception caught, erro msg="
					+ e.getLocalizedMessage();
			_logger.logp(Level.SEVERE, CLS, "insertPartyPropertyKnownStereotypeAndForm", errMsg);
			dumpSqlExceptions(
					_logger, 
					CLS, 
					"insertPartyPropertyKnownStereotypeAndForm", 
					e);
			throw new BulkDAOException(idxRowList, errMsg);			
		} catch (IllegalArgumentException e) {
			final String errMsg =  "Row "
					+ idxRowList
					+ " threw IllegalArgument ex, error msg="
					+ e.getLocalizedMessage();
			_logger.logp(Level.SEVERE, CLS, "insertPartyPropertyKnownStereotypeAndForm", errMsg);
			throw new BulkDAOException(idxRowList, errMsg);
		} finally {
			// Any failure, including a validation throw partway through, discards every row queued
			// so far; clearBatch errors are ignored.
			if (aborted) {
				try {
					ps.clearBatch();
				} catch (SQLException e) {
				}
			}
		}
	}
}
