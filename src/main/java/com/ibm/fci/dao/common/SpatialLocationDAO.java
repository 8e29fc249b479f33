/*
 * Reads and writes the spatial locations attached to one object, identified by its object type
 * stereotype and object id. getAll selects the location rows and then, for each one, loads its
 * street address through StreetAddressDAO and its properties through PropertyDAO. upsert reads the
 * currently stored ids through getAll, inserts or updates each given location along with its
 * address and properties, and finally deletes the stored locations that were not given, together
 * with their properties. Every method works on the caller's connection and never commits.
 */
package com.ibm.fci.dao.common;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.Locations;
import com.ibm.fci.dao.common.pojo.PropertyType;
import com.ibm.fci.dao.common.pojo.SpatialLocation;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Spatial locations of fact objects (SPATIAL.SPATIAL_LOCATION, keyed by object type and object
 * id): a location type, a geometry as well-known text, an optional street address, validity period
 * and properties.
 */
public class SpatialLocationDAO extends BaseDAO {

	private static final String CLS = SpatialLocationDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(SpatialLocationDAO.class.getPackage().getName());

	/**
	 * The locations of the object; null when it has none.
	 */
	public static Locations getAll(Connection conn, ULocale locale, ObjectType type, Long id) throws DAOException {
		String methodName = "getAll";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, type, id });
		}

		List<SpatialLocation> list = new ArrayList<SpatialLocation>();
		// Address ids are kept in a list parallel to the locations, matched by index. The
		// addresses are fetched only after this result set and statement are closed, so the nested
		// queries do not run while this one is still open on the same connection.
		List<Long> addressIds = new ArrayList<Long>();
		String query = "SELECT L.SPATIAL_LOCATION_ID, T.STEREOTYPE, L.NAME, L.DESCRIPTION, L.LOCATION, L.PARENT_LOCATION_ID, "
				+ "L.START_TIMESTAMP, L.END_TIMESTAMP, L.ADDRESS_ID FROM SPATIAL.SPATIAL_LOCATION L "
				+ "INNER JOIN CFFACT.OBJECT_TYPE O ON L.OBJECT_TYPE_ID = O.OBJECT_TYPE_ID "
				+ "LEFT OUTER JOIN SPATIAL.SPATIAL_LOCATION_TYPE T ON L.SPATIAL_LOCATION_TYPE_ID = T.SPATIAL_LOCATION_TYPE_ID "
				+ "WHERE O.STEREOTYPE = ? AND L.OBJECT_ID = ? ORDER BY L.SPATIAL_LOCATION_ID";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setString(st, 1, type.value());
			DBManager.setLong(st, 2, id);
			rs = st.executeQuery();
			while (rs.next()) {
				int pos = 1;
				SpatialLocation location = new SpatialLocation();
				location.setLocationId(DBManager.getLong(rs, pos++));
				location.setLocationType(DBManager.getString(rs, pos++));
				location.setName(DBManager.getString(rs, pos++));
				location.setDescription(DBManager.getString(rs, pos++));
				location.setLocation(DBManager.getString(rs, pos++));
				location.setParentLocationId(DBManager.getLong(rs, pos++));
				// Database timestamps are turned into ISO strings here; upsert parses them back
				// with convertFromISOFormat.
				location.setStartTimeStamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
				location.setEndTimeStamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
				// The address id is not stored on the location itself; it is only used after the
				// loop to load the address.
				addressIds.add(DBManager.getLong(rs, pos++));
				list.add(location);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}

		// An object with no locations yields null rather than an empty Locations.
		if (list.isEmpty()) {
			_logger.exiting(CLS, methodName, null);
			return null;
		}
		Locations result = new Locations();
		for (int i = 0; i < list.size(); i++) {
			SpatialLocation location = list.get(i);
			if (addressIds.get(i) != null) {
				// fullObject is false, so the address is read without the list of parties that
				// refer to it.
				location.setStreetAddress(StreetAddressDAO.get(conn, locale, addressIds.get(i), false));
			}
			// Properties are loaded for every location, keyed by its location id.
			location.setProperties(PropertyDAO.getAll(conn, PropertyType.SPATIAL_PROPERTY, location.getLocationId()));
			result.getLocation().add(location);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Writes the object's locations: a location whose id is one of the object's updates it, any
	 * other is added; the object's stored locations that are not given are removed. A null list
	 * leaves the stored locations as they are.
	 */
	public static void upsert(Connection conn, ULocale locale, Locations locations, ObjectType type, Long id, boolean newObject)
			throws DAOException, DAOInputException {
		String methodName = "upsert";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, locations, type, id, Boolean.valueOf(newObject) });
		}
		if (locations == null) {
			_logger.exiting(CLS, methodName);
			return;
		}

		// The object type stereotype is resolved to its id once, before anything is written. That
		// id fills OBJECT_TYPE_ID on inserted rows.
		GenericTypePOJO objectType = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.OBJECT_TYPE, type.value());
		if (objectType == null) {
			throw new DAOInputException(CFReason.INVALID_OBJECT_TYPE, type.value());
		}

		List<Long> stored = new ArrayList<Long>();
		// For a new object the stored list stays empty, so every given location is inserted and
		// the deletion pass removes nothing.
		if (!newObject) {
			Locations current = getAll(conn, locale, type, id);
			if (current != null) {
				for (SpatialLocation location : current.getLocation()) {
					stored.add(location.getLocationId());
				}
			}
		}

		// kept collects the id of each location written in this call, including ids just
		// generated. The deletion pass spares exactly these.
		List<Long> kept = new ArrayList<Long>();
		String query = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			for (SpatialLocation location : locations.getLocation()) {
				// Null entries in the given list are skipped and write nothing.
				if (location == null) {
					continue;
				}
				Long typeId = null;
				if (location.getLocationType() != null) {
					GenericTypePOJO locationType = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.SPATIAL_LOCATION_TYPE, location.getLocationType());
					if (locationType == null) {
						throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, location.getLocationType(), StereotypeLookupType.SPATIAL_LOCATION_TYPE.getTable());
					}
					typeId = locationType.getId();
				}
				Long addressId = null;
				if (location.getStreetAddress() != null) {
					// The address is written before the location so that its id, which
					// insertOrUpdate sets on the address when it is new, can be stored in
					// ADDRESS_ID.
					StreetAddressDAO.insertOrUpdate(conn, locale, location.getStreetAddress());
					addressId = location.getStreetAddress().getId();
				}

				// A location is updated only when its id is one of this object's stored ids. For
				// example, with stored ids [10, 11] and given ids 10, null and 99: 10 is updated,
				// while null and 99 are both inserted under generated ids. Then 11 is deleted. The
				// id 99 is never written to the table.
				boolean insert = location.getLocationId() == null || !stored.contains(location.getLocationId());
				query = insert
						? "INSERT INTO SPATIAL.SPATIAL_LOCATION (SPATIAL_LOCATION_TYPE_ID, NAME, DESCRIPTION, LOCATION, PARENT_LOCATION_ID, "
								+ "START_TIMESTAMP, END_TIMESTAMP, ADDRESS_ID, OBJECT_TYPE_ID, OBJECT_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
						: "UPDATE SPATIAL.SPATIAL_LOCATION SET (SPATIAL_LOCATION_TYPE_ID, NAME, DESCRIPTION, LOCATION, PARENT_LOCATION_ID, "
								+ "START_TIMESTAMP, END_TIMESTAMP, ADDRESS_ID) = (?, ?, ?, ?, ?, ?, ?, ?) WHERE SPATIAL_LOCATION_ID = ?";
				_logger.fine(query);
				// Generated keys are requested only for inserts, where the new location id is read
				// back.
				st = conn.prepareStatement(query, insert ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
				int pos = 1;
				// The first eight parameters are shared by both statements. After them, an insert
				// binds the object type id and object id, while an update binds the location id
				// for its WHERE clause.
				DBManager.setLong(st, pos++, typeId);
				DBManager.setString(st, pos++, location.getName());
				DBManager.setString(st, pos++, location.getDescription());
				DBManager.setString(st, pos++, location.getLocation());
				DBManager.setLong(st, pos++, location.getParentLocationId());
				DBManager.setTimestamp(st, pos++, StringUtils.convertFromISOFormat("startTimeStamp", location.getStartTimeStamp()));
				DBManager.setTimestamp(st, pos++, StringUtils.convertFromISOFormat("endTimeStamp", location.getEndTimeStamp()));
				DBManager.setLong(st, pos++, addressId);
				if (insert) {
					DBManager.setLong(st, pos++, objectType.getId());
					DBManager.setLong(st, pos++, id);
				} else {
					DBManager.setLong(st, pos++, location.getLocationId());
				}
				st.executeUpdate();
				if (insert) {
					rs = st.getGeneratedKeys();
					// If no generated key row comes back, the location keeps the id it was given.
					if (rs != null && rs.next()) {
						location.setLocationId(DBManager.getLong(rs, 1));
					}
					DBManager.close(rs);
					rs = null;
				}
				// The statement is closed and set to null on each pass, so the next pass starts
				// fresh and the finally block does not close it a second time.
				DBManager.close(st);
				st = null;
				kept.add(location.getLocationId());
				// Properties are written after the row, once the location id is known, including a
				// freshly generated one.
				PropertyDAO.upsert(conn, locale, PropertyType.SPATIAL_PROPERTY, location.getProperties(), location.getLocationId());
			}
		} catch (CFException e) {
			// A CFException keeps its reason code and arguments and is rethrown as a
			// DAOInputException.
			throw new DAOInputException(e.getReasonCode(), e.getArgs());
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}

		// Deletion runs only after every given location has been written. For each stored id not
		// in kept, the property rows are deleted before the location row.
		for (Long old : stored) {
			if (!kept.contains(old)) {
				deleteAll(conn, PropertyType.SPATIAL_PROPERTY.getTableName(), PropertyType.SPATIAL_PROPERTY.getTypePrimaryKey(), old);
				deleteAll(conn, "SPATIAL.SPATIAL_LOCATION", "SPATIAL_LOCATION_ID", old);
			}
		}
		_logger.exiting(CLS, methodName);
	}
}
