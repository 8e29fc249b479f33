package com.ibm.fci.dao.watchlist;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOHandler;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.fci.dao.watchlist.pojo.Watchlist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Data Access Object for the watchlist resource
 *
 */
public class WatchlistDAO {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nExample Corp Financial Crimes Insight with Watson PID 5900-A0H\n\nExample Corp Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
	private static final String CLS = WatchlistDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(WatchlistDAO.class.getPackage().getName());

	/**
	 * Each fragment before the WHERE clauses ends with a space so the pieces can be concatenated
	 * directly. WHERE_ID and WHERE_STEREOTYPE end the statement.
	 */
	private static final String SELECT = "SELECT A.* ";

	private static final String FROM = "FROM CFFACT.WATCHLIST A ";

	private static final String WHERE_ID = "WHERE A.WATCHLIST_ID = ?";

	private static final String WHERE_STEREOTYPE = "WHERE A.IDENTIFIER = ?";

	/**
	 * Inner join, so only watchlists holding an item with this id and type are returned. A
	 * watchlist comes back once per matching item row. A stereotype with no OBJECT_TYPE row
	 * matches nothing and gives an empty list.
	 */
	private static final String JOIN_ITEM = "INNER JOIN CFFACT.WATCHLIST_ITEM B ON A.WATCHLIST_ID = B.WATCHLIST_ID AND B.OBJECT_ID = ? AND B.OBJECT_TYPE_ID = (SELECT OBJECT_TYPE_ID FROM CFFACT.OBJECT_TYPE WHERE STEREOTYPE = ?)";

	private static final String INSERT = "INSERT INTO CFFACT.WATCHLIST (IDENTIFIER, NAME, DESCRIPTION, RESOURCE, PUBLICATION_TIMESTAMP) " +
										 "VALUES (?, ?, ?, ?, ?)";

	/**
	 * Row-value SET form. The five values map in order to the five columns, and parameter 6 is the
	 * WATCHLIST_ID.
	 */
	private static final String UPDATE = "UPDATE CFFACT.WATCHLIST " +
										 "SET(IDENTIFIER, NAME, DESCRIPTION, RESOURCE, PUBLICATION_TIMESTAMP) = (?, ?, ?, ?, ?) " +
										 "WHERE WATCHLIST_ID = ?";

	private static final String DELETE = "DELETE ";

	/**
	 * Deletes every PARTY whose PARTY_ID appears as an OBJECT_ID among the watchlist's items, with
	 * no filter on OBJECT_TYPE_ID. Only the party rows are removed; the WATCHLIST_ITEM rows stay.
	 * The inner "=" needs the IDENTIFIER to match at most one watchlist.
	 */
	private static final String DELETE_PARTIES = "FROM CFFACT.PARTY A " +
												 "WHERE A.PARTY_ID IN (SELECT OBJECT_ID FROM CFFACT.WATCHLIST_ITEM B WHERE B.WATCHLIST_ID = (SELECT WATCHLIST_ID FROM CFFACT.WATCHLIST C WHERE C.IDENTIFIER = ?))";

	/**
	 * Get all WatchlistS
	 *
	 * @return List
	 * 			A list of WatchlistS
	 * @throws DAOException An
	 * 			error occurred obtaining WatchlistS
	 */
	public static List<Watchlist> get() throws DAOException {
		final String METHOD_NAME = "get";
		// The handler supplies the connection and passes it to the overload that takes a
		// Connection, which does the actual query.
		return new DAOHandler<WatchlistDAO, List<Watchlist>>() {
			@Override
			protected List<Watchlist> execute(Connection conn) throws DAOException {
				// No checking needed.  returning null or an empty array are
                // both valid options
                return WatchlistDAO.get(conn);
			}
		}.run(METHOD_NAME);
	}

	/**
	 * Given a connection, get all WatchlistS
	 *
	 * @param conn The Connection to use
	 * @return List
	 * 			A list of WatchlistS
	 * @throws DAOException An
	 * 			error occurred obtaining WatchlistS
	 */
	public static List<Watchlist> get(Connection conn) throws DAOException {
		final String METHOD_NAME = "get";
		// With no WHERE clause, this gives "SELECT A.* FROM CFFACT.WATCHLIST A ", which returns
		// every watchlist.
		final String query = SELECT + FROM;
		_logger.entering(CLS, METHOD_NAME, new Object [] {conn});

		List<Watchlist> watchlists = new DAOHandler<WatchlistDAO, List<Watchlist>>() {

			@Override
			protected ResultSet execute(PreparedStatement prepStmt) throws DAOException, SQLException {
				return prepStmt.executeQuery();
			}

			@Override
			protected List<Watchlist> execute(Connection conn, ResultSet rs) throws DAOException, SQLException {
				return processMultipleResultSet(conn, rs);
			}
		}.run(METHOD_NAME, conn, query);

		_logger.exiting(CLS, METHOD_NAME, watchlists);
		return watchlists;
	}

	/**
	 * Given a watchlist id, get the Watchlist with the id
	 *
	 * @param watchlistId
	 * 			The Id of the desired Watchlist
	 * @return Watchlist
	 * 			The desired Watchlist, if found.  Otherwise null
	 * @throws DAOException
	 * 			An error occurred obtaining the Watchlist
	 */
	public static Watchlist getById(final long watchlistId) throws DAOException {
        final String METHOD_NAME = "getById";
        return new DAOHandler<WatchlistDAO, Watchlist>() {
            @Override
            protected Watchlist execute(Connection conn) throws DAOException {
                // No checking needed.  returning null or an empty array are
                // both valid options
                return WatchlistDAO.getById(conn, watchlistId);
            }
        }.run(METHOD_NAME);
	}

	/**
	 * Given a connection and watchlist id, get the Watchlist with the id
	 *
	 * @param conn
	 *            The Connection to use
	 *
	 * @param watchlistId
	 * 			The Id of the desired Watchlist
	 * @return Watchlist
	 * 			The desired Watchlist, if found.  Otherwise null
	 * @throws DAOException
	 * 			An error occurred obtaining the Watchlist
	 */
	public static Watchlist getById(Connection conn, final long watchlistId) throws DAOException {
		final String METHOD_NAME = "getById";
		// This gives "SELECT A.* FROM CFFACT.WATCHLIST A WHERE A.WATCHLIST_ID = ?".
		final String query = SELECT + FROM + WHERE_ID;
        _logger.entering(CLS, METHOD_NAME, new Object [] {conn, watchlistId});

        Watchlist watchlist = new DAOHandler<WatchlistDAO, Watchlist>() {

			@Override
			protected ResultSet execute(PreparedStatement prepStmt) throws DAOException, SQLException {
                prepStmt.setLong(1, watchlistId);
				return prepStmt.executeQuery();
			}

			@Override
			protected Watchlist execute(Connection conn, ResultSet rs) throws DAOException, SQLException {
				return processSingleResultSet(conn, rs);
			}
		}.run(METHOD_NAME, conn, query);

		_logger.exiting(CLS, METHOD_NAME, watchlist);
		return watchlist;
	}


	/**
	 * Given a unique string identifier, get the Watchlist that the stereotype represents
	 *
	 * @param watchlistType
	 * 			The watchlist stereotype being requested
	 * @return Watchlist
	 * 			The Watchlist sought, or null if it doesn't exist
	 * @throws DAOException
	 * 			An error occurred obtaining the Watchlist
	 */
	public static Watchlist getByStereotype(final String watchlistType) throws DAOException {
		final String METHOD_NAME = "getByStereotype";
		return new DAOHandler<WatchlistDAO, Watchlist>() {
			@Override
			protected Watchlist execute(Connection conn) throws DAOException {
				// No checking needed.  returning null or an empty array are
                // both valid options
                return WatchlistDAO.getByStereotype(conn, watchlistType);
			}
		}.run(METHOD_NAME);
	}

	/**
	 * Given a unique string identifier, get the Watchlist that the stereotype represents
	 *
	 * @param conn
	 *            The Connection to use
	 *
	 * @param watchlistType
	 * 			The watchlist stereotype being requested
	 * @return Watchlist
	 * 			The Watchlist sought, or null if it doesn't exist
	 * @throws DAOException
	 * 			An error occurred obtaining the Watchlist
	 */
	public static Watchlist getByStereotype(Connection conn, final String watchlistType) throws DAOException {
		final String METHOD_NAME = "getByStereotype";
		// This gives "SELECT A.* FROM CFFACT.WATCHLIST A WHERE A.IDENTIFIER = ?"; the stereotype
		// is stored in the IDENTIFIER column.
		final String query = SELECT + FROM + WHERE_STEREOTYPE;
		_logger.entering(CLS, METHOD_NAME, new Object [] {conn, watchlistType});

        Watchlist watchlist = new DAOHandler<WatchlistDAO, Watchlist>() {

			@Override
			protected ResultSet execute(PreparedStatement prepStmt) throws DAOException, SQLException {
                prepStmt.setString(1, watchlistType);
				return prepStmt.executeQuery();
			}

			@Override
			protected Watchlist execute(Connection conn, ResultSet rs) throws DAOException, SQLException {
				return processSingleResultSet(conn, rs);
			}
		}.run(METHOD_NAME, conn, query);

		_logger.exiting(CLS, METHOD_NAME, watchlist);
		return watchlist;
	}

    /**
     * Given a unique object Id and object type, get the Watchlists that the item is referenced withing
     *
     * @param objectId
     *          The object Id declaring that it belongs in a Watchlist
     * @param objectType
     *          The object type that the object belongs to
     * @return List
     * 			The collection of Watchlist that the item is associated with
     * @throws DAOException
     * 			An error occurred obtaining the WatchlistS
     */
    public static List<Watchlist> getByObjectRef(final long objectId, final String objectType) throws DAOException {
        final String METHOD_NAME = "getByObjectRef";
        return new DAOHandler<WatchlistDAO, List<Watchlist>>() {
            @Override
            protected List<Watchlist> execute(Connection conn) throws DAOException {
                // No checking needed.  returning null or an empty array are
                // both valid options
                return WatchlistDAO.getByObjectRef(conn, objectId, objectType);
            }
        }.run(METHOD_NAME);
    }

    /**
     * Given a unique object Id and object type, get the Watchlists that the item is referenced withing
     *
     * @param conn
     *          The Connection to use
     * @param objectId
     *          The object Id declaring that it belongs in a Watchlist
     * @param objectType
     *          The object type that the object belongs to
     * @return List
     * 			The collection of Watchlist that the item is associated with
     * @throws DAOException
     * 			An error occurred obtaining the WatchlistS
     */
    public static List<Watchlist> getByObjectRef(Connection conn, final long objectId, final String objectType) throws DAOException {
        final String METHOD_NAME = "getByObjectRef";

        // The join takes the place of a WHERE clause. A.* keeps only the watchlist columns, so
        // rows map the same way as in get().
        final String query = SELECT + FROM + JOIN_ITEM;
        _logger.entering(CLS, METHOD_NAME, new Object [] {conn, objectId, objectType});

        List<Watchlist> watchlists = new DAOHandler<WatchlistDAO, List<Watchlist>>() {

			@Override
			protected ResultSet execute(PreparedStatement prepStmt) throws DAOException, SQLException {
                prepStmt.setLong(1, objectId);
                // Bind order follows JOIN_ITEM: 1 is OBJECT_ID and 2 is the object type
                // STEREOTYPE.
                prepStmt.setString(2, objectType);
				return prepStmt.executeQuery();
			}

			@Override
			protected List<Watchlist> execute(Connection conn, ResultSet rs) throws DAOException, SQLException {
				return processMultipleResultSet(conn, rs);
			}

        }.run(METHOD_NAME, conn, query);

        _logger.exiting(CLS, METHOD_NAME, watchlists);
		return watchlists;
    }

	/**
	 * Creates or updates a watchlist
	 *
	 * @param list
	 *            The watchlist to put
	 * @param clearOldData
	 *            Boolean whethter or not to clear out all items in the list and replace them with these being provided
	 * @return
	 * 			A Watchlist object
	 * @throws DAOException
	 *            An error occurred putting the Watchlist
	 */
	public static Watchlist put(final Watchlist list, final boolean clearOldData) throws DAOException {
		final String METHOD_NAME = "put";
		return new DAOHandler<WatchlistDAO, Watchlist>() {
			@Override
			protected Watchlist execute(Connection conn) throws DAOException {
				return WatchlistDAO.put(conn, list, clearOldData);
			}
		}.run(METHOD_NAME);
	}

	/**
	 * Creates or updates a watchlist
	 *
	 * @param conn
	 *            The Connection to use
	 *
	 * @param list
	 *            The watchlist to put
	 * @param clearOldData
	 *            Boolean whethter or not to clear out all items in the list and replace them with these being provided
	 * @return
	 * 			A Watchlist object
	 * @throws DAOException
	 *            An error occurred putting the Watchlist
	 */
	public static Watchlist put(Connection conn, final Watchlist list, final boolean clearOldData) throws DAOException {
		final String METHOD_NAME = "put";
		// A null id means a new row, so the INSERT is used; any other id rewrites the existing row
		// through the UPDATE. Both statements bind the same first five parameters in the same
		// order.
		final String stmt = (list.getId() == null ? INSERT : UPDATE);
		_logger.entering(CLS, METHOD_NAME, new Object [] {conn, list});

		Watchlist returnList = new DAOHandler<WatchlistItemDAO, Watchlist>() {
			@Override
			protected Watchlist executeUpdate(PreparedStatement prepStmt) throws DAOException, SQLException {
				prepStmt.setString(1, list.getStereotype());
				prepStmt.setString(2, list.getName());
				prepStmt.setString(3, list.getDescription());
				prepStmt.setString(4, list.getResource());
				// The publication timestamp is bound as a string, in the same form
				// processMultipleResultSet produces.
				prepStmt.setString(5, list.getPublicationTimestamp());

				// Parameter 6 exists only in the UPDATE, where it fills WATCHLIST_ID in the WHERE
				// clause, so it is bound only when an id is present.
				if(list.getId() != null) {
					// Items are cleared only on the update path, on the same connection and before
					// the UPDATE runs. They are matched by the stereotype in the incoming list,
					// not by the one already stored.
					if(clearOldData) {
						// Only delete if we're updating any list - check for ID
						WatchlistItemDAO.deleteAllItems(conn, list.getStereotype());
					}

					prepStmt.setLong(6, list.getId());
				}

				prepStmt.executeUpdate();

				// If a key row comes back, its first column is taken as the new id. Otherwise the
				// id passed in is kept.
				ResultSet rs = prepStmt.getGeneratedKeys();

				Long newId = list.getId();

				if(rs.next()) {
					newId = rs.getLong(1);
				}

				// getById takes a primitive long, so newId must not be null at this point. The row
				// is read back, so the caller gets the stored values rather than the object it
				// passed in.
				return getById(conn, newId);
			}
		}.runUpdate(METHOD_NAME, conn, stmt);

		_logger.exiting(CLS, METHOD_NAME, returnList);
		return returnList;
	}

	/**
	 * Deletes one watchlist
	 *
	 * @param list
	 * 			The watchlist to delete
	 * @throws DAOException
	 * 			An error occurred deleting the watchlist
	 */
	public static void delete(final Watchlist list) throws DAOException {
		final String METHOD_NAME = "delete";
		new DAOHandler<WatchlistDAO, Void>() {
			@Override
			protected Void execute(Connection conn) throws DAOException {
				WatchlistDAO.delete(conn, list);
				return null; // DELETE has no meaningful return value
			}
		}.run(METHOD_NAME);
	}

	/**
	 * Deletes one watchlist
	 *
	 * @param conn
	 * 			The connection to use
	 *
	 * @param list
	 * 			The watchlist to delete
	 * @throws DAOException
	 * 			An error occurred deleting the watchlist
	 */
	public static void delete(Connection conn, final Watchlist list) throws DAOException {
		final String METHOD_NAME = "delete";
		// This gives "DELETE FROM CFFACT.WATCHLIST A WHERE A.WATCHLIST_ID = ?".
		final String stmt = DELETE + FROM + WHERE_ID;
		_logger.entering(CLS, METHOD_NAME, new Object [] {conn, list});

		new DAOHandler<WatchlistItemDAO, Void>() {
			@Override
			protected Void executeUpdate(PreparedStatement prepStmt) throws DAOException, SQLException {
				// getId() is unboxed to long here, so the list must already carry an id.
				prepStmt.setLong(1, list.getId());
				prepStmt.executeUpdate();
				return null; // DELETE has no meaningful return value
			}
		}.runUpdate(METHOD_NAME, conn, stmt);

		_logger.exiting(CLS, METHOD_NAME);
    }

    /**
	 * Deletes all associated parties from the provided watchlist
	 *
	 * @param stereotype
	 * 			The stereotype of the list to delete items of
	 *
	 * @throws DAOException
	 * 			An error occurred deleting the parties
	 */
	public static void deleteAssociatedParties(final String stereotype) throws DAOException {
		final String METHOD_NAME = "deleteAssociatedParties";
		new DAOHandler<WatchlistDAO, Void>() {
			@Override
			protected Void execute(Connection conn) throws DAOException {
				WatchlistDAO.deleteAssociatedParties(conn, stereotype);
				return null; // DELETE has no meaningful return value
			}
		}.run(METHOD_NAME);
	}

	/**
	 * Deletes all associated parties from the provided watchlist
	 *
	 * @param conn
	 * 			The connection to use
	 *
	 * @param stereotype
	 * 			The stereotype of the list to delete items of
	 *
	 * @throws DAOException
	 * 			An error occurred deleting the parties
	 */
	public static void deleteAssociatedParties(Connection conn, final String stereotype) throws DAOException {
		final String METHOD_NAME = "deleteAssociatedParties";
		// This gives "DELETE FROM CFFACT.PARTY A WHERE A.PARTY_ID IN (...)", with the stereotype
		// as the only parameter.
		final String stmt = DELETE + DELETE_PARTIES;

		_logger.entering(CLS, METHOD_NAME, new Object [] {conn, stereotype});

		new DAOHandler<WatchlistItemDAO, Void>() {
			@Override
			protected Void executeUpdate(PreparedStatement prepStmt) throws DAOException, SQLException {
                prepStmt.setString(1, stereotype);
				prepStmt.executeUpdate();
				return null; // DELETE has no meaningful return value
			}
		}.runUpdate(METHOD_NAME, conn, stmt);

		_logger.exiting(CLS, METHOD_NAME);
	}

	/**
	 * Process a single result set with Watchlist
	 *
	 * @param conn
	 * 			The connection to use
	 *
	 * @param rs
	 *            The result set
	 * @return Watchlist
	 *            The Watchlist represented by the single result, or null if no record matches
	 * @throws SQLException
	 *             An error occurred obtaining the values
	 * @throws DAOException
	 *             An error occurred
	 */
	private static Watchlist processSingleResultSet(Connection conn, ResultSet rs) throws DAOException, SQLException {
		// All rows are read into the list before the first is picked.
		List<Watchlist> watchlists = processMultipleResultSet(conn, rs);

		// When several rows match, only the first is returned, in whatever order the query
		// produced. No rows gives null.
		if (watchlists.size() > 0) {
			return watchlists.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Process a result set with Watchlist[]
	 *
	 * @param conn
	 * 			The connection to use
	 *
	 * @param rs
	 *            The result set
	 * @return List<Watchlist>
	 *            The Watchlist[] represented by the result set
	 * @throws SQLException
	 *             An error occurred obtaining the values
	 * @throws DAOException
	 *             An error occurred
	 */
	private static List<Watchlist> processMultipleResultSet(Connection conn, ResultSet rs) throws DAOException, SQLException {
		DBManager.checkAutoCommitDisabled(conn);

		List<Watchlist> watchlists = new ArrayList<Watchlist>();

		// An empty result set yields an empty list, never null.
		while (rs.next()) {
			Watchlist watchlist = new Watchlist();
			// Columns are read by name, so the mapping does not depend on column order in SELECT
			// A.*.
			watchlist.setId(DBManager.getLong(rs, "WATCHLIST_ID"));
			watchlist.setName(DBManager.getString(rs, "NAME"));
			watchlist.setDescription(DBManager.getString(rs, "DESCRIPTION"));
			watchlist.setStereotype(DBManager.getString(rs, "IDENTIFIER"));
			watchlist.setResource(DBManager.getString(rs, "RESOURCE"));
			// The column is read as a timestamp and held in the pojo as an ISO string. This is why
			// put binds it back with setString.
			watchlist.setPublicationTimestamp(StringUtils.convertToISOFormat(DBManager.getGeneratedTimestamp(rs, "PUBLICATION_TIMESTAMP")));

			watchlists.add(watchlist);
		}

		return watchlists;
	}

}
