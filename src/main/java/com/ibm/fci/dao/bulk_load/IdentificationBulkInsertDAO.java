/*
 * Queues one IDENTIFICATION insert per input row that has a reference number, all with the single
 * identification type the caller passes, and sends them as one JDBC batch. getPreparedStatement
 * supplies the statement that insertIdentification binds. No lookup tables are involved, so
 * identType is stored as given. Errors are logged and rethrown as BulkDAOException carrying the
 * row index, and the queued batch is cleared unless it ran.
 */
package com.ibm.fci.dao.bulk_load;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;

/**
 * Batch insert operations for identification facts.
 */
public final class IdentificationBulkInsertDAO extends BulkDAOBase {

	private static final String CLS = IdentificationBulkInsertDAO.class.getName();
	private static final String PKG = IdentificationBulkInsertDAO.class.getPackage().getName();
	
	private static final CFMLogger _logger = CFMLogger
			.getLogger(IdentificationBulkInsertDAO.PKG);

	public static final String SQL_IDENTIFICATION_INSERT =
			"INSERT INTO CFFACT.IDENTIFICATION "
	        + "(PARTY_ID, IDENTIFICATION_TYPE_ID, REFERENCE_NUMBER) "
			+ "VALUES (?, ?, ?)";

	public static PreparedStatement getPreparedStatement (Connection conn)
	        throws CFException {
		return prepareStatement (conn, SQL_IDENTIFICATION_INSERT, false);
	}

	@SuppressWarnings ("boxing")
    public static void insertIdentification (PreparedStatement ps,
	        List<String[]> rowList, List<Long> partyIds,
	        Integer idxReferenceNumber, Long identType)
	        throws BulkDAOException {
		String method = "insertIdentification";
		// reuse storage
		String valReferenceNumber = null;
		boolean aborted = true;
		// Kept outside the loop so the catch blocks can report the row being processed; -1 means
		// no single row (before the first row, or while the batch executes).
		int idxRowList = -1;
		try {
			boolean shouldExecute = false;
			for (idxRowList = 0; idxRowList < rowList.size (); idxRowList++) {
				valReferenceNumber =
						extractValue (idxReferenceNumber, idxRowList, rowList);
				// Rows without a reference number are skipped with only a FINEST trace, and the
				// isLoggable check avoids building that message when the level is off.
				if (isNullOrEmpty (valReferenceNumber)) {
					if (_logger.isLoggable (Level.FINEST)) {
						_logger.logp (Level.FINEST, CLS, method,
						        "Skipping Identification of type " + identType
						                + " for Party "
						                + partyIds.get (idxRowList));
					}
				} else {
					int pos = 1;
					// Binds PARTY_ID, IDENTIFICATION_TYPE_ID and REFERENCE_NUMBER at 1, 2 and 3;
					// for example, row 4 uses partyIds.get(4), so partyIds must be parallel to
					// rowList.
					ps.setLong (pos++, partyIds.get (idxRowList));
					ps.setLong (pos++, identType);
					ps.setString (pos++, valReferenceNumber);

					ps.addBatch ();
					shouldExecute = true;
					valReferenceNumber = null;
				}
			}
			// If every row was skipped, nothing executes and the method returns with an empty
			// batch.
			if (shouldExecute) {
				idxRowList = -1;
				ps.executeBatch ();
				aborted = false;
				ps.clearBatch ();
			}
		} catch (SQLException e) {
			String errMsg =
					"Row " + idxRowList + " threw SQL exception caught, erro msg="
							+ e.getLocalizedMessage ();
			_logger.logp (Level.SEVERE, CLS, method, errMsg);
			dumpSqlExceptions (_logger, CLS, method, e);
			throw new BulkDAOException (idxRowList, errMsg);
		} catch (IllegalArgumentException e) {
			String errMsg =
					"Row " + idxRowList + " threw IllegalArgument ex, error msg="
							+ e.getLocalizedMessage ();
			_logger.logp (Level.SEVERE, CLS, method, errMsg);
			throw new BulkDAOException (idxRowList, errMsg);
		} finally {
			// aborted is still true after any exception or when nothing was queued, and clearing
			// in that case drops a half-built batch so later use of ps starts empty.
			if (aborted) {
				try {
					ps.clearBatch ();
				} catch (SQLException ignore) {
				}
			}
		}
	}
	
}
