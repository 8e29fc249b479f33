/*
 * Queues one CITIZENSHIP insert per input row that has a country value and runs the queued rows as
 * one JDBC batch. The country value is turned into an id through a static lookup map.
 * getPreparedStatement must run before insertCitizenship, because it fills that map on first use
 * and again after an unknown value has set reloadStereotypes. The map and the flag are static, so
 * every caller of this class shares them.
 */
package com.ibm.fci.dao.bulk_load;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

/**
 * Batch insert operations for citizenship facts.
 */
public final class CitizenshipBulkInsertDAO extends BulkDAOBase {

	private static final String CLS = CitizenshipBulkInsertDAO.class.getName();
	private static final String PKG = CitizenshipBulkInsertDAO.class.getPackage().getName();
	
	private static final CFMLogger _logger = CFMLogger
			.getLogger(CitizenshipBulkInsertDAO.PKG);

	/**
	 * Starts true so the first getPreparedStatement loads the map, and is set back to true
	 * whenever a lookup misses.
	 */
	private static boolean reloadStereotypes = true;

	private static HashMap<String,Long> mapStereotypeCountryId = null;
	
	//Reusable SQL. public access	
	public static final String SQL_CITIZENSHIP_INSERT =
		"INSERT INTO CFFACT.CITIZENSHIP (COUNTRY_ID, PARTY_ID) VALUES (?, ?)";;
	

	private static void loadStereotypes (Connection conn)
	        throws CFException {
		mapStereotypeCountryId =
		        loadStereoTypeTableThrowOnFailure (conn, StereotypeLookupType.COUNTRY_REGION);
		reloadStereotypes = false;
	}
	
	public static PreparedStatement getPreparedStatement (Connection conn)
	        throws CFException {
		if (reloadStereotypes) {
			loadStereotypes (conn);
		}

		return prepareStatement (conn, SQL_CITIZENSHIP_INSERT, false);
	}

	/**
	 * Create the facts that represent citizenships.
	 */
	@SuppressWarnings ("boxing")
    public static void insertCitizenship (PreparedStatement ps,
	        List<String[]> rowList, List<Long> partyIds, Integer idxCountryId)
	        throws BulkDAOException {
		String method = "insertCitizenship";
		// reuse storage
		String valCountryId = null;
		int idxRowList = -1;
		// Becomes false only once executeBatch returns, so after any exception, including the
		// invalid-value throw, the finally block discards the rows already queued.
		boolean aborted = true;
		try {
			Long countryId;
			boolean shouldExecute = false;
			for (idxRowList = 0; idxRowList < rowList.size(); idxRowList++) {
				valCountryId =
				        extractValue (idxCountryId, idxRowList, rowList);
				// Rows with no country are skipped rather than rejected.
				if (isNullOrEmpty (valCountryId)) {
					continue;
				}
				int pos = 1;
				countryId = mapStereotypeCountryId.get(valCountryId);
				if (countryId == null) {
					// A miss forces the next getPreparedStatement to refetch the map, so country
					// values added to the lookup table since the last load are picked up on a
					// retry.
					reloadStereotypes = true;
					String errMsg = "Row " + idxRowList
					        + " had invalid country stereotype value="
					        + valCountryId;
					throw new BulkDAOException (idxRowList, errMsg);
				}

				// Parameter 1 is COUNTRY_ID and 2 is PARTY_ID, and partyIds must be parallel to
				// rowList; for example, row 3 inserts partyIds.get(3).
				ps.setLong (pos++, countryId);
				ps.setLong (pos++, partyIds.get (idxRowList));

				ps.addBatch ();
				shouldExecute = true;
				valCountryId = null;
			}
			if (shouldExecute) {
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
			if (aborted) {
				try {
					ps.clearBatch ();
				} catch (SQLException ignore) {
				}
			}
		}
	}
	
}
