/*
 * Bulk-inserts one property value per input row into CFFACT.PARTY_PROPERTY and attaches it to the
 * party id at the same position in a caller-supplied id list. Each non-empty value is checked
 * against the property's declared form, then bound with the party id and the property type id. The
 * row is added to a batch that is executed once, after all rows are bound. On any failure the
 * pending batch is cleared.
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

/**
 *  This class provides methods for inserting party properties
 *
 */
public final class PartyPropertyBulkInsertDAO extends BulkDAOBase {
	public static final String COPYRIGHT =
			"\n\nLicensed Materials - Property of Acme\n\n"+
					"Acme Financial Crimes Insight PID 5900-A0H\n\n"+
					"Acme Financial Crimes Insight, Private PID 5737-E41\n\n" +
					"(C) Copyright Acme Corp. 2017  All Rights Reserved\n\n" +
					"US Government Users Restricted Rights - Use, duplication or\n"+
					"disclosure restricted by GSA ADP Schedule Contract with\n"+
					"Acme Corp.\n\n";


	//Standard logger setup
	private static final String CLS = PartyPropertyBulkInsertDAO.class.getName();
	private static final String PKG = PartyPropertyBulkInsertDAO.class.getPackage().getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

	public static final String SQL_PARTY_PROPERTY_INSERT =
              "INSERT INTO CFFACT.PARTY_PROPERTY " +
              "(PARTY_ID, VALUE, PARTY_PROPERTY_TYPE_ID) " + 
	          "VALUES (?,?,?)";


	/*
	 * Get a prepared statement to load party property data.
	 * 
	 * @param  conn connection to the DB
	 * @return the PreparedStatement to be updated with data on particular rows
	 * @throws CFException
	 */
	public static PreparedStatement getPreparedStatement(Connection conn) throws CFException { 
		return prepareStatement(conn, SQL_PARTY_PROPERTY_INSERT, false);
	}
	

	/**
	 * Rows whose value is missing or empty are skipped, but partyIds is still indexed by row
	 * position, so it must hold one id per row of rowList in the same order. propertyTypeId and
	 * propForm apply to every row, and fieldName appears only in validation messages.
	 */
	public static void insertPartyPropertyKnownStereotypeAndForm(final PreparedStatement ps, 
			final List<String []> rowList,
			final List<Long> partyIds,
			Integer idxValue,
			Long propertyTypeId,
			String propForm,
			String fieldName)
	throws BulkDAOException {
		final String method = "insertPartyPropertyKnownStereotypeAndForm";
		String valValue = null;
		// Kept outside the loop so the catch blocks can report the row; if executeBatch fails
		// after the loop has finished, i equals rowList.size().
		int i = -1;
		boolean aborted = true;
		try {
			boolean shouldExecute = false;
			for (i = 0; i < rowList.size(); i++) {
				if (idxValue != null && idxValue >= 0) {
					valValue = rowList.get(i)[idxValue];
				}
				if (valValue != null && !(valValue.isEmpty())) {
					int pos = 1;
					ps.setLong(pos++, partyIds.get(i));
					// Most forms are only checked, not converted. "boolean" accepts only "1" or
					// "0", "integer" rejects "12.5", and "float" accepts "12.5" but stores the
					// original text. "string" needs no check, while "binary", "enum" and any other
					// form throw.
					switch (propForm) {
					case "boolean":
						if ("1".equals(valValue) || "0".equals(valValue)) {
							//OK;
						} else {
							throw new BulkDAOException(CFReason.PROPERTY_FORM_VALIDATION_ERROR,
									new Object[] {valValue, fieldName, "boolean"});
						}
						break;
					case "float":
					{
						try {
							Float.parseFloat(valValue);
						} catch (NumberFormatException nfe) {
							BulkDAOException daoE = new BulkDAOException(CFReason.PROPERTY_FORM_VALIDATION_ERROR,
									new Object[] {valValue, fieldName, "float"});
							daoE.initCause(nfe);
							throw daoE;
						}
					}
					break;						
					case "integer":
					{
						try {
							Integer.parseInt(valValue);
						} catch (NumberFormatException nfe) {
							BulkDAOException daoE = new BulkDAOException(CFReason.PROPERTY_FORM_VALIDATION_ERROR,
									new Object[] {valValue, fieldName, "integer"});
							daoE.initCause(nfe);
							throw daoE;
						}
					}
					break;
					case "datetime":
						{	
							try {
								// The converted text, not the input, is what gets bound below; on
								// failure the message shows the original input, because the
								// assignment never happened.
								valValue = make8601Time(i, valValue);
						    } catch (CFException e) {
							BulkDAOException daoE = new BulkDAOException(CFReason.PROPERTY_FORM_VALIDATION_ERROR,
									new Object[] {valValue, fieldName, "datetime"});
							daoE.initCause(e);
							throw daoE;
						    }
						}
						break;
					case "binary":
					case "enum":
					default:
						throw new BulkDAOException("Property with form " + propForm + " is not supported(yet)");
					case "string":
						break;
					}
					ps.setString(pos++, valValue);
					ps.setLong(pos++, propertyTypeId);

					ps.addBatch();
					shouldExecute = true;
					valValue = null;
				}
			}
			if (shouldExecute) {
				ps.executeBatch();
				aborted = false;
				ps.clearBatch();
			}
		} catch (SQLException e) {
			final String errMsg = "Row " + i + " threw SQL exception caught, erro msg=" +e.getLocalizedMessage();
			_logger.logp(Level.SEVERE, CLS, method, errMsg);
			dumpSqlExceptions(_logger, CLS, method, e);
			throw new BulkDAOException(i, errMsg);
		} catch (IllegalArgumentException e) {
			final String errMsg = "Row " + i + " threw IllegalArgument ex, error msg=" +e.getLocalizedMessage();
			_logger.logp(Level.SEVERE, CLS, method, errMsg);
			throw new BulkDAOException(i, errMsg);
		} finally {
			// aborted becomes false only after executeBatch succeeds, so any validation or SQL
			// error thrown earlier discards the rows already batched.
			if (aborted) {
				try {
					ps.clearBatch();
				} catch (SQLException e) {
					//ignore
				}			
			}
		}
	}
}
