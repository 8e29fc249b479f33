/*
 * Batch-inserts PARTY_NAME rows, one for each input row whose name column is non-empty, all with
 * the same name type. Each row is linked to the party key at the same index in partyIds. Rows are
 * queued on the caller's prepared statement and executed once. Any SQL failure is logged with its
 * chained details and rethrown, and the pending batch is cleared.
 */
package com.ibm.fci.dao.bulk_load;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;

public final class PartyNameBulkInsertDAO extends BulkDAOBase {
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
	 * The class and package name of PartyNameBulkInsertDAO.
	 */
	private final static String CLS = PartyNameBulkInsertDAO.class.getName();
	private final static String PKG = PartyNameBulkInsertDAO.class.getPackage().getName();
	/**
	 * Logger reference		
	 */
	private final static CFMLogger _logger = CFMLogger.getLogger( PKG );

	public final static String SQL_PARTY_NAME_INSERT = 
			"INSERT INTO CFFACT.PARTY_NAME (PARTY_ID, TEXT, PARTY_NAME_TYPE_ID) "
			+ "VALUES (?, ?, ?)";

	
	public static PreparedStatement getPreparedStatement(Connection conn) throws CFException{
		return prepareStatement(conn, SQL_PARTY_NAME_INSERT, false);
	}
	
	/**
	 * partyIds must hold an entry for every row index that has text, since it is read with the
	 * row's own index. For example, row 2 uses partyIds.get(2) even when rows 0 and 1 were
	 * skipped.
	 */
	public static void insertPartyNameByType(
			PreparedStatement ps,
			List<String[]> rowList,
			List<Long> partyIds,
			Integer idxText,
			Long partyNameType)
	throws BulkDAOException {
		
		final String method = "insertPartyNameByType";
	
		String valText = null;
		boolean aborted = true;
		boolean shouldExecute = false;
		
		try {
			for(int idxRowList = 0; idxRowList < rowList.size(); idxRowList++) {
				valText = 
						extractValue(
								idxText, 
								idxRowList, 
								rowList);
				// Blank names are skipped instead of stored as NULL; if every row is blank,
				// nothing executes.
				if (isNullOrEmpty(valText)) {
					continue;
				}
				int pos = 1;
				ps.setLong(pos++, partyIds.get(idxRowList));
				ps.setString(pos++, valText);
				ps.setLong(pos++, partyNameType);
				ps.addBatch();
				
				shouldExecute = true;
				valText = null;				
			}
			
			// Executes only when at least one row was queued, so an all-blank input makes no
			// database call.
			if (shouldExecute) {
				ps.executeBatch();
				aborted = false;
				
				ps.clearBatch();
			}
			
		} catch (SQLException e) {
			final String errMsg =  "SQL exception caught, erro msg="
					+ e.getLocalizedMessage();
			_logger.logp(Level.SEVERE, CLS, "insertPartyNameByType", errMsg);
			// Logs every exception chained to the SQLException before rethrowing, since batch
			// failures can report several.
			dumpSqlExceptions(
					_logger,
					CLS,
					"insertPartyNameByType",
					e);
			throw new BulkDAOException(errMsg);			
		} finally {
			// Drops queued rows after a failure so a reused statement starts empty; clearBatch
			// errors are ignored.
			if (aborted) {
				try {
					ps.clearBatch();
				} catch (SQLException e) {
				}
			}
		}
	}


}
