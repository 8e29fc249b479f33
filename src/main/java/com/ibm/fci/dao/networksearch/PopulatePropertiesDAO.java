/*
 * Builds, for the network search, a JSON list of every link in NetworkSearchResultsDAO.LINKS with
 * its two object types and the stereotypes read from that link's lookup table. One connection
 * serves all the lookups and is committed and returned in the finally block. Each entry has the
 * shape {"sourcetype", "targettype", "linktypes"}, and an empty LINKS list gives an empty array.
 */
package com.ibm.fci.dao.networksearch;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The metadata a network search is built from: for each pair of object types that can be linked,
 * the link types (stereotypes) they can be linked by.
 */
public class PopulatePropertiesDAO {

	private static final String CLS = PopulatePropertiesDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PopulatePropertiesDAO.class.getPackage().getName());

	/**
	 * One entry per link table: {"sourcetype", "targettype", "linktypes": [stereotypes]}.
	 */
	@SuppressWarnings("unchecked")
	public static JSONArray getLinkMetaData() throws DAOException, DAOInputException {
		String methodName = "getLinkMetaData";
		_logger.entering(CLS, methodName);

		JSONArray result = new JSONArray();
		Connection conn = null;
		// Declared outside the try so that the catch block can log the query that failed, which is
		// the last one built.
		String query = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			for (NetworkSearchResultsDAO.Link link : NetworkSearchResultsDAO.LINKS) {
				JSONObject entry = new JSONObject();
				entry.put("sourcetype", link.typeA);
				entry.put("targettype", link.typeB);
				JSONArray linkTypes = new JSONArray();
				// A link without a lookup table still gets an entry, with an empty linktypes
				// array.
				if (link.lookupTable != null) {
					// The table name is concatenated into the SQL because table names cannot be
					// bound as parameters. ORDER is quoted because it is an SQL reserved word.
					// Rows sort by that column first and then by stereotype name.
					query = "SELECT L.STEREOTYPE FROM " + link.lookupTable + " L ORDER BY L.\"ORDER\", L.STEREOTYPE";
					PreparedStatement st = null;
					ResultSet rs = null;
					try {
						_logger.fine(query);
						st = conn.prepareStatement(query);
						rs = st.executeQuery();
						while (rs.next()) {
							linkTypes.add(DBManager.getString(rs, 1));
						}
					} finally {
						// The statement and result set are closed on each pass so that only one of
						// each is open at a time.
						DBManager.close(rs);
						DBManager.close(st);
					}
				}
				entry.put("linktypes", linkTypes);
				result.add(entry);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}
}
