/*
 * Batch-inserts rows into SPATIAL.SPATIAL_LOCATION, each tying an object and its address to a
 * point built by the database's ST_PointFromText from latitude and longitude text.
 * getPreparedStatement completes the insert text with the default spatial reference system number.
 * insertSpatialLocation binds only rows that have an address id and both coordinates.
 */
package com.ibm.fci.dao.bulk_load;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.SystemPropertyConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public final class SpatialLocationBulkInsertDAO extends BulkDAOBase {

	// ****************************************************************
	// Public Constants
	// ****************************************************************
	public static final String SQL_SPATIAL_LOCATION_INSERT_PREFIX = 
			"INSERT INTO SPATIAL.SPATIAL_LOCATION (SPATIAL_LOCATION_TYPE_ID, OBJECT_TYPE_ID, OBJECT_ID, "
            + "ADDRESS_ID, LOCATION) VALUES (?,?,?,?, db2gse.ST_PointFromText( CAST(? as VARCHAR(128)), "
            ;
	
	public static final String SQL_SPATIAL_LOCATION_INSERT_SUFFIX = "))";
	
	private final static String CLS = SpatialLocationBulkInsertDAO.class.getName();
	private final static String PKG = SpatialLocationBulkInsertDAO.class
			.getPackage().getName();
	private final static CFMLogger _logger = CFMLogger
			.getLogger(PKG);
	
	
	// ****************************************************************
	// Get Prepared Statement
	// ****************************************************************
	public static PreparedStatement getPreparedStatement(Connection conn)
	throws CFException {
			
		// 1003 is the spatial reference system id passed to ST_PointFromText
		String sql = SQL_SPATIAL_LOCATION_INSERT_PREFIX + Integer.valueOf(SystemPropertyConstants.DEFAULT_DB_SRS).toString() + SQL_SPATIAL_LOCATION_INSERT_SUFFIX;
		// The reference system number is joined into the SQL text rather than bound, so it is
		// fixed when the statement is prepared.
		return prepareStatement(conn, sql, false);	
	}
	
	
	// ****************************************************************
	// Insert Spatial Location Rows
	// ****************************************************************
	public static void insertSpatialLocation(
			PreparedStatement ps,
			List<String[]> rowList,
			List<Long> objectIds,
			List<Long> addressIds,
			Integer idxLatitude,
			Integer idxLongitute,
			Long objectTypeId,
			Long spatialLocationTypeId,
			Map<String, Long> overrides
			) throws BulkDAOException {

		final String method = "insertSpatialLocation";
		String valLatitude = null;
		String valLongitute = null;
		boolean aborted = true;
		
		try {
			StringBuilder sbSpatial = new StringBuilder();
			boolean shouldExecute = false;

			// An empty addressIds stops the loop at once, which is what
			// insertStreetAddressReturnKeys returns when it batched no row; otherwise objectIds
			// and addressIds need an entry for every row index.
			for(int idxRowList=0; !addressIds.isEmpty() && idxRowList<rowList.size(); ++idxRowList) {
				
				if(addressIds.get(idxRowList) == null) {
					// no address, skip spacial location
					continue;
				}
				
				valLatitude = extractValue(idxLatitude, idxRowList, rowList);
				valLongitute = extractValue(idxLongitute, idxRowList, rowList);
				// Exactly one coordinate present is an input error naming the missing one, while
				// both absent just skips the row.
				if(isNullOrEmpty(valLatitude) || isNullOrEmpty(valLongitute)) {
					if(!isNullOrEmpty(valLatitude)) throw new BulkDAOException(CFReason.BL_INPUT_MISSING_FIELD, new Object[] {idxRowList, "Longitude"});
					if(!isNullOrEmpty(valLongitute)) throw new BulkDAOException(CFReason.BL_INPUT_MISSING_FIELD, new Object[] {idxRowList, "Latitude"});
					// skip if both blank
					continue;
				}
			
				int pos = 1;
				ps.setLong(pos++, spatialLocationTypeId);
				ps.setLong(pos++, objectTypeId);
				ps.setLong(pos++, objectIds.get(idxRowList));
				ps.setLong(pos++, addressIds.get(idxRowList));
				
				// Builds the point text with longitude first, then latitude, so latitude 40.7 and
				// longitude -74.0 give point(-74.0 40.7); the strings are passed as given, so only
				// the database checks their format.
				sbSpatial.setLength(0);
				sbSpatial.append("point(");
				sbSpatial.append(valLongitute);
				sbSpatial.append(" ");
				sbSpatial.append(valLatitude);
				sbSpatial.append(")");
				
				ps.setString(pos++, sbSpatial.toString());
				
				ps.addBatch();
				shouldExecute = true;
				valLongitute = null;
				valLatitude = null;
			}
			
			if(shouldExecute) {
				ps.executeBatch();
				// aborted is cleared before clearBatch, so finally skips its own clear after
				// success.
				aborted = false;
				ps.clearBatch();
			}
			
		}
		catch(SQLException e) {
			String errMsg = "SQL exception caught, erro msg=" + e.getLocalizedMessage();
			_logger.logp(Level.SEVERE,CLS,method,errMsg);
			dumpSqlExceptions(_logger, CLS, method, e);
			// The exception carries no row index because the loop counter is local to the loop.
			throw new BulkDAOException(errMsg);
		}
		finally {
			if(aborted) try {ps.clearBatch();} catch(SQLException e) {}
		}
	}

}
