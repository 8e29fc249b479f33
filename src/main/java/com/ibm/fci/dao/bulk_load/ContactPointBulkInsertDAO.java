package com.ibm.fci.dao.bulk_load;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

/**
 * Batch operations for contact points.
 * <p>
 * 
 * Use the static functions directly.
 */
public final class ContactPointBulkInsertDAO extends BulkDAOBase {

	private static final String CLS = ContactPointBulkInsertDAO.class.getName();
	private static final String PKG = ContactPointBulkInsertDAO.class.getPackage().getName();
	
	private static final CFMLogger _logger = CFMLogger
			.getLogger(ContactPointBulkInsertDAO.PKG);

	//Reusable SQL. public access
	public static final String SQL_CONTACT_POINT_INSERT =
		"INSERT INTO CFFACT.CONTACT_POINT (PARTY_ID, NAME, DESCRIPTION, " +
		"TEXT, CONTACT_POINT_TYPE_ID) VALUES (?, ?, ?, ?, ?)";


	/**
	 * Get a Prepared Statement that can be used to insert contact
	 * points of a given type.
	 */
	public static PreparedStatement getPreparedStatement (Connection conn)
			throws CFException {
		return prepareStatement (conn, SQL_CONTACT_POINT_INSERT, false);
	}
	

	/**
	 * Create the contact point facts of a given type.
	 * This function is called on a prepared statement for a given
	 * type of contact point (email, mobile etc)
	 * This ASSMUES that the table coulmns are in order pid,name,desc,text
	 * <p>
	 * Rows without text are skipped; NOOPs on empty lists
	 */
	@SuppressWarnings ("boxing")
    public static void xinsertContactPointByType (PreparedStatement ps,
	        List<String[]> rowList, List<Long> partyIds, Integer idxName, Integer idxDesc, Integer idxText, Long contactPointType)
	        throws BulkDAOException {
		// Name, description and text are read through the given column indexes. Parameters are
		// bound in the order PARTY_ID, NAME, DESCRIPTION, TEXT, CONTACT_POINT_TYPE_ID.
		String method = "xinsertContactPointByType";
		// reuse storage
		String valName = null;
		String valDesc = null;
		String valText = null;
		boolean aborted = true;
		try {
			boolean shouldExecute = false;
			for (int idxRowList = 0; idxRowList < rowList.size(); idxRowList++) {
				valName = extractValue (idxName,idxRowList, rowList);
				valDesc = extractValue (idxDesc,idxRowList, rowList);
				valText = extractValue (idxText,idxRowList, rowList);
				// Text is the only required value. Name and description become SQL NULL when
				// missing or empty.
				if (isNullOrEmpty (valText)) {
					continue;
				}
				int pos = 1;
				ps.setLong (pos++, partyIds.get (idxRowList));
				if (isNullOrEmpty (valName)) {
					ps.setNull(pos++, Types.VARCHAR);
				}
				else {
					ps.setString (pos++, valName);
				}
				if (isNullOrEmpty (valDesc)) {
					ps.setNull(pos++, Types.VARCHAR);
				}
				else {
					ps.setString (pos++, valDesc);
				}
				if (isNullOrEmpty (valText)) {
					ps.setNull(pos++, Types.VARCHAR);
				}
				else {
					ps.setString (pos++, valText);
				}
				// The same type id goes on every row. A null contactPointType fails when setLong
				// unboxes it.
				ps.setLong (pos++, contactPointType);
				
				ps.addBatch ();
				shouldExecute = true;
				valText = null;
				valDesc = null;
				valName = null;
			}
			if (shouldExecute) {
				ps.executeBatch ();
				aborted = false;
				ps.clearBatch ();
			}
		} catch (SQLException e) {
			// The message carries no row index, unlike the citizenship and identification inserts.
			String errMsg =
			        "SQL exception caught, erro msg="
			                + e.getLocalizedMessage ();
			_logger.logp (Level.SEVERE, CLS, method, errMsg);
			throw new BulkDAOException (errMsg);
		} finally {
			// Clears the rows already added when the batch did not execute, so a failed call
			// leaves nothing queued on the statement.
			if (aborted) {
				try {
					ps.clearBatch ();
				} catch (SQLException ignore) {
				}
			}
		}
	}
	
	/**
	 * getIndex gives the parameter position in SQL_CONTACT_POINT_INSERT (1 to 5). The column in
	 * each input row comes from the colSet map passed to insertContactPointByType.
	 */
	public enum ContactPointColumnEnumx implements BulkDAOBaseColumnIndex {
		PARTY_ID (1),
		NAME (2),
		DESCRIPTION (3),
		TEXT (4),
		CONTACT_POINT_TYPE (5);
		private int colIdx;
		ContactPointColumnEnumx (int idx) {
			this.colIdx = idx;
		}
		/* (non-Javadoc)
		 * @see com.ibm.fci.dao.bulk_load.BulkDAOBaseColumnIndex#getIndex()
		 */
		@Override
        public int getIndex() {
			return colIdx;
		}
	};

	/**
	 * Create the contact point facts of a given type.
	 * This function is called on a prepared statement for a given
	 * type of contact point (email, mobile etc)
	 * The column positions of each row are taken from the provided column set.
	 * <p>
	 * Rows without text are skipped; NOOPs on empty lists.
	 */
	@SuppressWarnings ("boxing")
    public static void insertContactPointByType (PreparedStatement ps,
	        List<String[]> rowList, List<Long> partyIds
	         ,HashMap<ContactPointColumnEnumx,Integer> colSet
	         ,Long contactPointType
	 ) 
	        throws BulkDAOException {
		String method = "insertContactPointByType";
		// reuse storage
		String valName = null;
		String valDesc = null;
		String valText = null;
		Integer idxName = null;
		Integer idxDesc = null;
		Integer idxText = null;
		boolean aborted = true;
		try {
			boolean shouldExecute = false;
			for (int idxRowList = 0; idxRowList < rowList.size(); idxRowList++) {
				// A key missing from colSet leaves that value unread. Without TEXT every row is
				// skipped and nothing executes.
				idxText = colSet.get(ContactPointColumnEnumx.TEXT);
				if (idxText != null) {
					// The row array is indexed directly. An index past the row length throws
					// ArrayIndexOutOfBoundsException, which this method does not catch; the
					// finally block still clears the batch.
					valText = rowList.get (idxRowList)[idxText];
				}
				if (valText == null || valText.isEmpty() ) {
					continue;
				}
				// Name and description are read only after the text check, so skipped rows cost no
				// further lookups.
				idxName = colSet.get(ContactPointColumnEnumx.NAME);
				if (idxName != null) {
					valName = rowList.get (idxRowList)[idxName];
				}
				idxDesc = colSet.get(ContactPointColumnEnumx.DESCRIPTION);
				if (idxDesc != null) {
					valDesc = rowList.get (idxRowList)[idxDesc];
				}
				int pos = 1;
				ps.setLong (pos++, partyIds.get (idxRowList));
				if (valName == null || valName.isEmpty() ) {
					ps.setNull(pos++, Types.VARCHAR);
				}
				else {
					ps.setString (pos++, valName);
				}
				if (valDesc == null || valDesc.isEmpty() ) {
					ps.setNull(pos++, Types.VARCHAR);
				}
				else {
					ps.setString (pos++, valDesc);
				}
				if (valText == null || valText.isEmpty() ) {
					ps.setNull(pos++, Types.VARCHAR);
				}
				else {
					ps.setString (pos++, valText);
				}
				ps.setLong (pos++, contactPointType);
				
				ps.addBatch ();
				shouldExecute = true;
				// These resets keep a previous row's values from carrying over. A column absent
				// from colSet therefore binds NULL, not the last row's value.
				valText = null;
				valDesc = null;
				valName = null;
			}
			if (shouldExecute) {
				ps.executeBatch ();
				aborted = false;
				ps.clearBatch ();
			}
		} catch (SQLException e) {
			String errMsg =
			        "SQL exception caught, erro msg="
			                + e.getLocalizedMessage ();
			_logger.logp (Level.SEVERE, CLS, method, errMsg);
			throw new BulkDAOException (errMsg);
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
