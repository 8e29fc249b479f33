/*
 * Links remote keys from a source system to internal object ids in CFFACT.REFERENCE_KEY.
 * extractExistingFromRowList finds which remote keys of a batch already exist for a system and
 * object type. It moves those rows out of the caller's rowList into listExistingRows and records
 * their object ids, so only rows without a stored key remain. It needs a statement from
 * getPreparedStatementPullExist built for exactly that many rows. insertReferenceKeyByObjectType
 * batch-inserts a key row for each row it is given, pairing it with the object id at the same
 * position in partyIds.
 */
package com.ibm.fci.dao.bulk_load;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

public final class ReferenceKeyBulkInsertDAO extends BulkDAOBase {

	// ****************************************************************
	// Public Constants
	// ****************************************************************
	public static final String SQL_REFERENCE_KEY_INSERT = "INSERT INTO CFFACT.REFERENCE_KEY (REMOTE_KEY, "
			+ "OBJECT_TYPE_ID, OBJECT_ID, SYSTEM_ID) VALUES (?,?,?,?)";
	
	
	private final static String CLS = ReferenceKeyBulkInsertDAO.class.getName();
	private final static String PKG = ReferenceKeyBulkInsertDAO.class
			.getPackage().getName();
	private final static CFMLogger _logger = CFMLogger
			.getLogger(PKG);
	
	
	// ****************************************************************
	// Insert Prepare Statement
	// ****************************************************************
	public static PreparedStatement getPreparedStatement(Connection conn) throws CFException {
		
		return prepareStatement(conn, SQL_REFERENCE_KEY_INSERT, false);
	}

	// ****************************************************************
	// Pull Existing ReferenceKeySystemId Prepare Statement
	// ****************************************************************
	private static HashMap<Integer,PreparedStatement> mapPrevPrepared = null;
	
	public static PreparedStatement getPreparedStatementPullExist(
			Connection conn, int rowSize) 
	throws BulkDAOException {
		
		final String method = "getPreparedStatementPullExist";
		PreparedStatement ps = null;
				
		try {

			String sql = "SELECT REMOTE_KEY, OBJECT_ID FROM CFFACT.REFERENCE_KEY WHERE SYSTEM_ID=? AND OBJECT_TYPE_ID=? AND REMOTE_KEY IN (";
			StringBuilder sb = new StringBuilder(sql);
			String comma = "";
			// Appends one placeholder per row, so rowSize 3 yields REMOTE_KEY IN (?,?,?) and the
			// statement takes rowSize + 2 parameters.
			for (int idx = 0; idx < rowSize; ++idx) {
				sb.append(comma);
				sb.append("?");
				comma = ",";
			}
			sb.append(")");
			ps = conn.prepareStatement(sb.toString());
			
			if(mapPrevPrepared == null)
				mapPrevPrepared = new HashMap<Integer, PreparedStatement>();
			
			mapPrevPrepared.put(rowSize, ps);
		}
		catch(SQLException e) {
			throw new BulkDAOException("prepare, msg=" + e.getLocalizedMessage());
		}
		
		
		if(_logger.isLoggable(Level.FINER)) {
			_logger.exiting(CLS, "getPreparedStatementPullExist", "created stmt");
		}
		return ps;
	}

	public static void extractExistingFromRowList(
			PreparedStatement ps,
			List<String[]> rowList,
			Integer idxRemoteKey,
			Integer idxSystemId,
			Long objectType,
			List<Long> listObjectIds,
			List<String[]> listExistingRows)
	throws BulkDAOException {
		
		final String method = "extractExistingFromRowList";
		if(_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, method, new Object[] {rowList.size(), idxRemoteKey, idxSystemId});
		}
		
		ResultSet rs = null;
		// The system id is read from the first row only and used for all keys, so rowList must be
		// non-empty and every row is expected to share that system.
		String valSystemId = rowList.get(0)[idxSystemId];
		HashMap<String, Long> mapDbRkObjId = new HashMap<String, Long>();
		String rk = null;
		Long objId = null;
		String errMsg = null;
		int pos = 1;
		
		try {
			// Non-numeric system id text throws NumberFormatException here, which is reported
			// below against row 0.
			ps.setLong(pos++, Long.valueOf(valSystemId));
			ps.setLong(pos++, objectType);
				
									
			// Binds every row's remote key after the two fixed parameters, so ps must have been
			// prepared with rowSize equal to rowList.size().
			for(int idx=0; idx<rowList.size(); ++idx) {
				rk = rowList.get(idx)[idxRemoteKey];
				ps.setString(pos++, rk);
			}
			
			rs = ps.executeQuery();
			
			// If the table holds the same remote key more than once for this system and type, the
			// last row read wins.
			while(rs.next()) {
				rk = rs.getString(1);
				objId = rs.getLong(2);
				mapDbRkObjId.put(rk, objId);
			}
				
			
			// idx counts original row positions and offset is minus the number of rows removed so
			// far, so idx+offset finds the same row in the shrinking list; with rows [A,B,C] and
			// only B stored, A at 0 stays, B at 1 is removed, and idx 2 then reads position 1, now
			// C.
			int offset = 0;
			for(int idx=0, rowListSize=rowList.size(); idx<rowListSize; ++idx) {
				
				rk = rowList.get(idx+offset)[idxRemoteKey];
				objId = mapDbRkObjId.get(rk);
				if(objId != null) {
					// Moves the row out of the caller's list; listObjectIds and listExistingRows
					// grow together, so their entries pair by position, and rows repeating a
					// stored key are all moved.
					listExistingRows.add(rowList.remove(idx+offset));
					listObjectIds.add(objId);
					--offset;
				}
			}
		}
		catch(SQLException e) {
			errMsg = "SQL exception caught, erro msg=" + e.getLocalizedMessage();
			_logger.logp(Level.SEVERE,CLS,method,errMsg);
			dumpSqlExceptions(_logger, CLS, method, e);
			throw new BulkDAOException(errMsg);
		}
		catch(NumberFormatException e) {
			errMsg = "Row 0 threw NumberFormat Exception on \"" + valSystemId + "\"" 
				+ ", errorMsg=" + e.getLocalizedMessage(); 
			_logger.logp(Level.SEVERE,CLS,method,errMsg);
			throw new BulkDAOException(0, errMsg);
		}
		finally {
			if(rs != null) try {rs.close();} catch(SQLException e) {}
		}
		
		if(_logger.isLoggable(Level.FINER)) {
			_logger.exiting(CLS, method, listObjectIds.size());
		}
	}
	
	
	public static void insertReferenceKeyByObjectType(
			PreparedStatement ps,
			List<String[]> rowList,
			List<Long> partyIds,
			Integer idxRemoteKey,
			Integer idxSystemId,
			Long objectTypeId)
			throws BulkDAOException {
		
		final String method = "insertReferenceKeyByObjectType";
		String valRemoteKey = null;;
		String valSystemId = null;
		int idxRowList = -1;
		boolean aborted = true;
		
		try {
			boolean shouldExecute = false;
			
			for(idxRowList=0; idxRowList<rowList.size(); ++idxRowList) {
									
				valRemoteKey = extractValue(idxRemoteKey, idxRowList, rowList);
				valSystemId = extractValue(idxSystemId, idxRowList, rowList);
				// Rows without a remote key or system id get no reference key, but partyIds is
				// still read by the row's index, so it must align with rowList position for
				// position.
				if(isNullOrEmpty(valRemoteKey) || isNullOrEmpty(valSystemId)) {
					continue;
				}
			
				int pos = 1;
				ps.setString(pos++, valRemoteKey);
				ps.setLong(pos++, objectTypeId);
				ps.setLong(pos++, partyIds.get(idxRowList));
				// A non-numeric system id throws NumberFormatException, which is reported with the
				// current row index.
				ps.setLong(pos++, Long.valueOf(valSystemId));
				
				ps.addBatch();
				shouldExecute = true;
				valSystemId = null;
				valRemoteKey = null;
			}
			
			if(shouldExecute) {
				ps.executeBatch();
				// aborted is cleared before clearBatch, so finally does not clear again after a
				// successful run.
				aborted = false;
				ps.clearBatch();
			}
			
		}
		catch(SQLException e) {
			String errMsg = "SQL exception caught, erro msg=" + e.getLocalizedMessage();
			_logger.logp(Level.SEVERE,CLS,method,errMsg);
			dumpSqlExceptions(_logger, CLS, method, e);
			// Unlike the NumberFormatException path, SQL failures are reported without a row
			// index.
			throw new BulkDAOException(errMsg);
		}
		catch(NumberFormatException e) {
			String errMsg = "Row " + idxRowList + " threw NumberFormat Exception on \"" + valSystemId + "\"" 
				+ ", errorMsg=" + e.getLocalizedMessage(); 
			_logger.logp(Level.SEVERE,CLS,method,errMsg);
			throw new BulkDAOException(idxRowList, errMsg);
		}
		finally {
			if(aborted) try {ps.clearBatch();} catch(SQLException e) {}
		}
	}

}
