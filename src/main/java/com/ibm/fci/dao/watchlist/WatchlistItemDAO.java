package com.ibm.fci.dao.watchlist;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.PropertyDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.PropertyType;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOHandler;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.fci.dao.watchlist.pojo.WatchlistItem;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WatchlistItemDAO {

	static public final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n" + "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
			+ "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" + "(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with\n" + "IBM Corp.\n\n";

	/**
	 * Class name passed to the entering and exiting trace calls.
	 */
	private static final String CLS = WatchlistItemDAO.class.getName();
	/**
	 * The logger is shared at package level, so CLS is what tells this class's trace entries
	 * apart.
	 */
	private static final CFMLogger _logger = CFMLogger.getLogger(WatchlistItemDAO.class.getPackage().getName());

	/*
	 * STATIC & DYNAMIC SQL STATEMENTS
	 */

	// Select statements
	private static final String SELECT = "SELECT A.* ";
	private static final String FROM = "FROM CFFACT.WATCHLIST_ITEM A ";
	private static final String WHERE_ID = "WHERE A.WATCHLIST_ITEM_ID = ?";
	/**
	 * The stereotype is matched against the watchlist IDENTIFIER column. If no watchlist has that
	 * identifier, the subquery yields NULL and no items match. More than one match is an SQL error
	 * for this scalar subquery.
	 */
	private static final String WHERE_WATCHLIST = "WHERE A.WATCHLIST_ID = ( SELECT WATCHLIST_ID FROM CFFACT.WATCHLIST WHERE IDENTIFIER = ? )";
	/**
	 * Parameter 2 is an object type stereotype string, not an OBJECT_TYPE_ID.
	 */
	private static final String WHERE_OBJ = "WHERE A.OBJECT_ID = ? AND A.OBJECT_TYPE_ID = ( SELECT OBJECT_TYPE_ID FROM CFFACT.OBJECT_TYPE WHERE STEREOTYPE = ? )";
	/**
	 * Has no WHERE of its own. It only works after WHERE_OBJ joined with AND, where it takes
	 * parameter 3 after WHERE_OBJ's two.
	 */
	private static final String WATCHLIST_ID = "A.WATCHLIST_ID = ?";
	
	// Insert and update statements
	private static final String INSERT = "INSERT INTO CFFACT.WATCHLIST_ITEM (WATCHLIST_ID, OBJECT_TYPE_ID, OBJECT_ID, WATCHLIST_DISPOSITION_ID) VALUES (?, ?, ?, ?)";
	/**
	 * Rewrites all four columns, so every field of the item must be filled in, even for a change
	 * to the disposition alone.
	 */
	private static final String UPDATE = "UPDATE CFFACT.WATCHLIST_ITEM SET(WATCHLIST_ID, OBJECT_TYPE_ID, OBJECT_ID, WATCHLIST_DISPOSITION_ID) = (?, ?, ?, ?) WHERE WATCHLIST_ITEM_ID = ?";
	
	// Delete statement
	private static final String DELETE = "DELETE ";
	
	// Query syntax support
	private static final String AND = " AND ";
	
	/**
	 * Get the WatchlistItem information from the given {@code watchlistItemId}.
	 * 
	 * @param locale The locale to be used.
	 * @param watchlistItemId The WatchlistItem DB ID
	 * @param isSummary If {@code true}, the resulting WatchlistItem will not include properties. This is done
	 * to improve performance by restricting the number of lookup queries that are executed.
	 * @return The WatchlistItem, or {@code null} if no WatchlistItems exist for the given {@code id}.
	 * @throws DAOException
	 */
	public static WatchlistItem getById(final ULocale locale, final long watchlistItemId, final boolean isSummary) throws DAOException {

		final String METHOD_NAME = "getById";

		// Same pattern as the other connection-less overloads: DAOHandler supplies the connection
		// and the work is done by the Connection overload.
		return new DAOHandler<WatchlistItemDAO, WatchlistItem>() {
			@Override
			protected WatchlistItem execute(Connection conn) throws DAOException {
				return WatchlistItemDAO.getById(conn, locale, watchlistItemId, isSummary);
			}
		}.run(METHOD_NAME);
	}

	/**
	 * Get the WatchlistItem information from the given {@code watchlistItemId}.
	 * 
	 * @param conn - db connection.
	 * @param locale The locale to be used.
	 * @param watchlistItemId The WatchlistItem DB ID
	 * @param isSummary If {@code true}, the resulting WatchlistItem will not include properties. This is done
	 * to improve performance by restricting the number of lookup queries that are executed.
	 * @return The WatchlistItem, or {@code null} if no WatchlistItems exist for the given {@code id}.
	 * @throws DAOException
	 */
	public static WatchlistItem getById(Connection conn, final ULocale locale, final long watchlistItemId, final boolean isSummary) throws DAOException {

		final String METHOD_NAME = "getById";

		// SELECT A.* returns every column, which the mapping below reads by name.
		final String query = SELECT + FROM + WHERE_ID;

		_logger.entering(CLS, METHOD_NAME, new Object[] { conn, locale, watchlistItemId, isSummary });

		WatchlistItem watchlistItem = new DAOHandler<WatchlistItemDAO, WatchlistItem>() {

			@Override
			protected ResultSet execute(PreparedStatement prepStmt) throws DAOException, SQLException {
				// WHERE_ID has a single placeholder, the item ID.
				prepStmt.setLong(1, watchlistItemId);
				return prepStmt.executeQuery();
			}

			@Override
			protected WatchlistItem execute(Connection conn, ResultSet rs) throws DAOException, SQLException {
				return processSingleResultSet(conn, locale, rs, isSummary);
			}
		}.run(METHOD_NAME, conn, query);

		_logger.exiting(CLS, METHOD_NAME, watchlistItem);
		return watchlistItem;
	}

	/**
	 * Get all WatchlistItems from the Watchlist with the given stereotype.
	 * 
	 * @param locale The locale to be used.
	 * @param stereotype The Watchlist to search.
	 * @param isSummary If {@code true}, each resulting WatchlistItem will not include properties. This is done
	 * to improve performance by restricting the number of lookup queries that are executed.
	 * @return The list of WatchlistItems in the Watchlist.
	 * @throws DAOException
	 */
	@SuppressWarnings("unchecked")
	public static List<WatchlistItem> getByWatchlist(final ULocale locale, final String stereotype, final boolean isSummary) throws DAOException {

		final String METHOD_NAME = "getByWatchlist";

		return new DAOHandler<WatchlistItemDAO, List<WatchlistItem>>() {
			@Override
			protected List<WatchlistItem> execute(Connection conn) throws DAOException {
				return WatchlistItemDAO.getByWatchlist(conn, locale, stereotype, isSummary);
			}
		}.run(METHOD_NAME);
	}

	/**
	 * Get all WatchlistItems from the Watchlist with the given stereotype.
	 * 
	 * @param conn - db connection.
	 * @param locale The locale to be used.
	 * @param stereotype The Watchlist to search.
	 * @param isSummary If {@code true}, each resulting WatchlistItem will not include properties. This is done
	 * to improve performance by restricting the number of lookup queries that are executed.
	 * @return The list of WatchlistItems in the Watchlist.
	 * @throws DAOException
	 */
	@SuppressWarnings("unchecked")
	public static List<WatchlistItem> getByWatchlist(Connection conn, final ULocale locale, final String stereotype, final boolean isSummary) throws DAOException {

		final String METHOD_NAME = "getByWatchlist";

		final String query = SELECT + FROM + WHERE_WATCHLIST;

		_logger.entering(CLS, METHOD_NAME, new Object[] { conn, locale, stereotype, isSummary });

		List<WatchlistItem> watchlistItems = new DAOHandler<WatchlistItemDAO, List<WatchlistItem>>() {
			@Override
			protected ResultSet execute(PreparedStatement prepStmt) throws DAOException, SQLException {
				// The only placeholder is inside the watchlist subquery.
				prepStmt.setString(1, stereotype);
				return prepStmt.executeQuery();
			}

			@Override
			protected List<WatchlistItem> execute(Connection conn, ResultSet rs) throws DAOException, SQLException {
				// Returns an empty list when the watchlist has no items or does not exist.
				return processMultipleResultSet(conn, locale, rs, isSummary);
			}
		}.run(METHOD_NAME, conn, query);

		_logger.exiting(CLS, METHOD_NAME, watchlistItems);
		return watchlistItems;
	}

	/**
	 * Check for the existence of WatchlistItems associated with the given 
	 * objectId and objectType. 
	 * 
	 * @param locale The locale to be used.
	 * @param objectId The ID of the referenced object to search for.
	 * @param objectType The objectType to check. 
	 * @param isSummary If {@code true}, each resulting WatchlistItem will not include properties. This is done
	 * to improve performance by restricting the number of lookup queries that are executed.
	 * @return The list of WatchlistItems pointing to the referenced object.
	 * @throws DAOException
	 */ 
	@SuppressWarnings("unchecked")
	public static List<WatchlistItem> getByObjectRef(final ULocale locale, long objectId, String objectType, final boolean isSummary) throws DAOException {
		
		final String METHOD_NAME = "getByObjectRef";
		
		return new DAOHandler<WatchlistItemDAO, List<WatchlistItem>>() {
			@Override
			protected List<WatchlistItem> execute(Connection conn) throws DAOException {
				return WatchlistItemDAO.getByObjectRef(conn, locale, objectId, objectType, isSummary);
			}
		}.run(METHOD_NAME);
		
	}
	
	/**
	 * Check for the existence of WatchlistItems associated with the given 
	 * objectId and objectType. 
	 * 
	 * @param conn - db connection.
	 * @param locale The locale to be used.
	 * @param objectId The ID of the referenced object to search for.
	 * @param objectType The objectType to check. 
	 * @param isSummary If {@code true}, each resulting WatchlistItem will not include properties. This is done
	 * to improve performance by restricting the number of lookup queries that are executed.
	 * @return The list of WatchlistItems pointing to the referenced object.
	 * @throws DAOException
	 */ 
	@SuppressWarnings("unchecked")
	public static List<WatchlistItem> getByObjectRef(Connection conn, final ULocale locale, final long objectId, final String objectType, final boolean isSummary) throws DAOException {
		
		final String METHOD_NAME = "getByObjectRef";
		
		// WHERE_OBJ already carries its own WHERE keyword, so it is appended directly.
		final String query = SELECT + FROM + WHERE_OBJ;
		
		_logger.entering(CLS, METHOD_NAME, new Object[] { conn, locale, objectId, objectType, isSummary } ); 
		
		List<WatchlistItem> watchlistItems = new DAOHandler<WatchlistItemDAO, List<WatchlistItem>>() {
			@Override 
			protected ResultSet execute(PreparedStatement prepStmt) throws DAOException, SQLException {
				// Object ID first, then the type stereotype used by the subquery.
				prepStmt.setLong(1, objectId);
				prepStmt.setString(2, objectType); 
				return prepStmt.executeQuery();
			}
			
			@Override 
			protected List<WatchlistItem> execute(Connection conn, ResultSet rs) throws DAOException, SQLException {
				// Returns an empty list, not null, when no item references the object.
				return processMultipleResultSet(conn, locale, rs, isSummary);
			}
		}.run(METHOD_NAME, conn, query);
		
		_logger.exiting(CLS, METHOD_NAME, watchlistItems);
		
		return watchlistItems;
		
	}
	
	/**
	 * Get the WatchlistItem of the given Watchlist that references the given object.
	 * 
	 * @param locale The locale to be used.
	 * @param objectId The ID of the referenced object.
	 * @param objectType The type of the referenced object.
	 * @param watchlistId The Watchlist DB ID.
	 * @param isSummary If {@code true}, the resulting WatchlistItem will not include properties.
	 * @return The WatchlistItem, or {@code null} if none matches.
	 * @throws DAOException
	 */
	public static WatchlistItem getByObjectRefFiltered(final ULocale locale, final long objectId, final String objectType, final long watchlistId, final boolean isSummary) throws DAOException {
		
		final String METHOD_NAME = "getByObjectRefFiltered";
		
		return new DAOHandler<WatchlistItemDAO, WatchlistItem>() {
			@Override
			protected WatchlistItem execute(Connection conn) throws DAOException { 
				return WatchlistItemDAO.getByObjectRefFiltered(conn, locale, objectId, objectType, watchlistId, isSummary); 
			}
		}.run(METHOD_NAME);
	}
	
	/**
	 * Get the WatchlistItem of the given Watchlist that references the given object.
	 * 
	 * @param conn - db connection.
	 * @param locale The locale to be used.
	 * @param objectId The ID of the referenced object.
	 * @param objectType The type of the referenced object.
	 * @param watchlistId The Watchlist DB ID.
	 * @param isSummary If {@code true}, the resulting WatchlistItem will not include properties.
	 * @return The WatchlistItem, or {@code null} if none matches.
	 */
	@SuppressWarnings("unchecked")
	public static WatchlistItem getByObjectRefFiltered(Connection conn, final ULocale locale, final long objectId, final String objectType, final long watchlistId, final boolean isSummary) throws DAOException {
		
		final String METHOD_NAME = "getByObjectRefFiltered";
		
		// The AND separator is needed because WATCHLIST_ID is a bare condition.
		final String query = SELECT + FROM + WHERE_OBJ + AND + WATCHLIST_ID;
		
		_logger.entering(CLS, METHOD_NAME, new Object[] { conn, locale, objectId, objectType, watchlistId, isSummary } ); 
		
		// If several items in the watchlist reference the same object, the first row returned is
		// used.
		WatchlistItem watchlistItem = new DAOHandler<WatchlistItemDAO, WatchlistItem>() {
			@Override 
			protected ResultSet execute(PreparedStatement prepStmt) throws DAOException, SQLException {
				// Parameter order follows the query text: object ID, object type stereotype, then
				// watchlist ID.
				prepStmt.setLong(1, objectId);
				prepStmt.setString(2, objectType); 
				prepStmt.setLong(3, watchlistId);
				return prepStmt.executeQuery();
			}
			
			@Override 
			protected WatchlistItem execute(Connection conn, ResultSet rs) throws DAOException, SQLException {
				return processSingleResultSet(conn, locale, rs, isSummary);
			}
		}.run(METHOD_NAME, conn, query);
		
		_logger.exiting(CLS, METHOD_NAME, watchlistItem);
		
		return watchlistItem;
		
	}
	
	/**
	 * @param locale ULocale
	 * @param item WatchlistItem 
	 */ 
	public static WatchlistItem put(final ULocale locale, final WatchlistItem item) throws DAOException {
		
		final String METHOD_NAME = "put";
		
		// Gets a connection from DAOHandler and delegates to the overload that takes a Connection.
		// Callers that already hold a connection should call that overload directly.
		return new DAOHandler<WatchlistItemDAO, WatchlistItem>() {
			@Override 
			protected WatchlistItem execute(Connection conn) throws DAOException {
				return WatchlistItemDAO.put(conn, locale, item);
			}
		}.run(METHOD_NAME);
		
	}
	
	/**
	 * @param conn - db connection.
	 * @param locale ULocale
	 * @param item WatchlistItem 
	 */ 
	public static WatchlistItem put(Connection conn, final ULocale locale, final WatchlistItem item) throws DAOException {
		
		final String METHOD_NAME = "put";
		
		// A null ID means insert. Any other ID updates that row. The UPDATE has a fifth
		// placeholder for the ID; the INSERT has four.
		final String stmt = (item.getId() == null) ? INSERT : UPDATE;
		
		_logger.entering(CLS, METHOD_NAME, new Object[] { conn, locale, item } );
		
		WatchlistItem result = new DAOHandler<WatchlistItemDAO, WatchlistItem>() {
			@Override 
			protected WatchlistItem executeUpdate(PreparedStatement prepStmt) throws DAOException, SQLException {
				WatchlistItem result = null;
				
				// Get the objectType and disposition 
				GenericTypePOJO objectPOJO = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.OBJECT_TYPE, item.getFocalObject().getObjectType().value());
				GenericTypePOJO dispositionPOJO = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.WATCHLIST_DISPOSITION, item.getDisposition().getValue());  
				// If either stereotype lookup finds nothing, no statement runs and put returns
				// null instead of throwing.
				if (objectPOJO != null && dispositionPOJO != null) {
					// Set the parameters
					// (WATCHLIST_ID, OBJECT_TYPE_ID, OBJECT_ID, WATCHLIST_DISPOSITION_ID) 
					prepStmt.setLong(1, item.getWatchlist().getId());
					// Binds the looked-up type ID, not the stereotype string, since the table
					// stores IDs.
					prepStmt.setLong(2, objectPOJO.getId()); 
					// The object ID comes from the focal object, the same value used by the
					// re-read below.
					prepStmt.setLong(3, item.getFocalObject().getObjectID());
					// The disposition is stored as its looked-up ID.
					prepStmt.setLong(4, dispositionPOJO.getId());
					
					// Set the watchlistItemID for Update
					if (item.getId() != null) {
						prepStmt.setLong(5, item.getId());
					}
					
					// The affected row count is not checked. An UPDATE whose ID matches no row
					// changes nothing, and the re-read then returns whatever row matches the
					// watchlist and object.
					prepStmt.executeUpdate();
					
					// Re-reads by watchlist and focal object rather than by item ID, because an
					// insert leaves no ID on the item. It runs on the same connection, so it sees
					// the row just written. It returns the first matching row, with no properties
					// because isSummary is true.
					result = WatchlistItemDAO.getByObjectRefFiltered(conn, locale, item.getFocalObject().getObjectID(), item.getFocalObject().getObjectType().value(), item.getWatchlist().getId(), true);
				}
				return result; // Return the item associated with the insert/update
			}
		}.runUpdate(METHOD_NAME, conn, stmt);
		
		
		_logger.exiting(CLS, METHOD_NAME, result);
		return result;
	}
	
	/**
	 * @param locale ULocale
	 * @param item WatchlistItem 
	 */ 
	public static void delete(final ULocale locale, final WatchlistItem item) throws DAOException {
		
		final String METHOD_NAME = "delete";
		
		new DAOHandler<WatchlistItemDAO, Void>() {
			@Override 
			protected Void execute(Connection conn) throws DAOException {
				WatchlistItemDAO.delete(conn, locale, item);
				return null;
			}
		}.run(METHOD_NAME);	
	}
	
	/**
	 * @param conn - db connection.
	 * @param locale ULocale
	 * @param item WatchlistItem 
	 */ 
	public static void delete(Connection conn, final ULocale locale, final WatchlistItem item) throws DAOException {
		
		final String METHOD_NAME = "delete";
		
		// The alias A comes from FROM and is needed by WHERE_ID.
		final String stmt = DELETE + FROM + WHERE_ID;
		
		_logger.entering(CLS, METHOD_NAME, new Object[] { conn, locale, item } );
		
		new DAOHandler<WatchlistItemDAO, Void>() { 
			@Override 
			protected Void executeUpdate(PreparedStatement prepStmt) throws DAOException, SQLException {
				// The ID is unboxed, so the item must already have one. A null ID throws
				// NullPointerException before the delete runs.
				prepStmt.setLong(1, item.getId());
				prepStmt.executeUpdate();
				return null;
			}
		}.runUpdate(METHOD_NAME, conn, stmt);
		
		_logger.exiting(CLS, METHOD_NAME);
	}
	
	/**
	 * @param stereotype to delete WatchlistItems from 
	 */ 
	public static void deleteAllItems(final String stereotype) throws DAOException {
		
		final String METHOD_NAME = "deleteAllItems";
		
		new DAOHandler<WatchlistItemDAO, Void>() {
			@Override 
			protected Void execute(Connection conn) throws DAOException {
				WatchlistItemDAO.deleteAllItems(conn, stereotype);
				return null;
			}
		}.run(METHOD_NAME);
	}
	
	/**
	 * @param conn - db connection.
	 * @param stereotype to delete WatchlistItems from 
	 */ 
	public static void deleteAllItems(Connection conn, final String stereotype) throws DAOException {
		
		final String METHOD_NAME = "deleteAllItems";
		
		// Only the items are removed; the watchlist row itself stays. An unknown stereotype
		// deletes nothing.
		final String stmt = DELETE + FROM + WHERE_WATCHLIST;
		
		_logger.entering(CLS, METHOD_NAME, new Object[] { conn, stereotype } );
		
		new DAOHandler<WatchlistItemDAO, Void>() {
			@Override 
			protected Void executeUpdate(PreparedStatement prepStmt) throws DAOException, SQLException {
				prepStmt.setString(1, stereotype);
				prepStmt.executeUpdate();
				return null;
			}
		}.runUpdate(METHOD_NAME, conn, stmt);
		
		_logger.exiting(CLS, METHOD_NAME);
	}
	
	//
	// Utility Methods 
	//
	
	private static WatchlistItem processSingleResultSet(Connection conn, final ULocale locale, ResultSet rs, boolean isSummary) throws DAOException, SQLException {
		List<WatchlistItem> watchlistItems = processMultipleResultSet(conn, locale, rs, isSummary);
		// An empty list means no row matched.
		if (watchlistItems.size() > 0) {
			return watchlistItems.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Each row costs further lookups on the same connection: the watchlist, the object type and
	 * the disposition, plus properties when isSummary is false. For 10 rows with isSummary false
	 * that is 40 extra lookups. This is why summary mode exists.
	 */
	private static List<WatchlistItem> processMultipleResultSet(Connection conn, final ULocale locale, ResultSet rs, boolean isSummary) throws DAOException, SQLException {
		
		DBManager.checkAutoCommitDisabled(conn);
		List<WatchlistItem> watchlistItems = new ArrayList<WatchlistItem>();
		
		while(rs.next()) {
			WatchlistItem watchlistItem = new WatchlistItem();
			
			// The ID must be set before the property lookup below, which is keyed on it.
			watchlistItem.setId(DBManager.getLong(rs, "WATCHLIST_ITEM_ID"));
			// Unboxes the watchlist ID, so the column is expected to be non-null.
			watchlistItem.setWatchlist(WatchlistDAO.getById(conn, DBManager.getLong(rs, "WATCHLIST_ID").longValue()));
			
			// Resolved per row with the caller's locale.
			GenericTypePOJO objectType = GenericTypeDAO.getByID(conn, StereotypeLookupType.OBJECT_TYPE, locale, DBManager.getLong(rs, "OBJECT_TYPE_ID").longValue());
			// The type is stored by ID but rebuilt from its stereotype string, so the stored type
			// must map to an ObjectType value.
			final ObjectRef focalObject = new ObjectRef(DBManager.getLong(rs, "OBJECT_ID"), ObjectType.fromValue(objectType.getStereotype()));
			watchlistItem.setFocalObject(focalObject);
			
			GenericTypePOJO disposition = GenericTypeDAO.getByID(conn, StereotypeLookupType.WATCHLIST_DISPOSITION, locale, DBManager.getLong(rs, "WATCHLIST_DISPOSITION_ID").longValue());
			// The Stereotype must be attached before its value is set, because the value is
			// written through getDisposition().
			watchlistItem.setDisposition(new Stereotype(StereotypeLookupType.WATCHLIST_DISPOSITION));
			watchlistItem.getDisposition().setValue(disposition.getStereotype());
			
			// Add properties 
			if (!isSummary) {
				// Skipped in summary mode to save one query per row.
				watchlistItem.setProperties(PropertyDAO.getAll(conn, PropertyType.WATCHLIST_ITEM_PROPERTY, watchlistItem.getId()));
			}
			
			watchlistItems.add(watchlistItem); // Add the item to the result set
		}
		return watchlistItems;
	}
}
