/*
 * Reads and writes rows of CFFACT.STREET_ADDRESS. The connection-less get opens its own connection
 * with autocommit off, delegates to the connection get, and in all cases hands the connection back
 * through DBManager. The connection get reads one row, maps the country id to its stereotype
 * through a join and, when a full object is asked for, adds the party references found by
 * getReferences. insertOrUpdate resolves the country stereotype to its id, then inserts or updates
 * depending on whether the address has an id, and stores a generated id back on the address.
 */
package com.ibm.fci.dao.common;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.G11NUtils;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.ObjectReferences;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.common.pojo.StreetAddress;
import com.ibm.fci.dao.common.pojo.TypedObjectReference;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

/**
 * Street addresses (CFFACT.STREET_ADDRESS). The country is a COUNTRY_REGION stereotype. The full
 * address also lists the parties that refer to it, with the address type of each reference.
 */
public class StreetAddressDAO extends BaseDAO {

	private static final String CLS = StreetAddressDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(StreetAddressDAO.class.getPackage().getName());
	/**
	 * This is the message key that G11NUtils resolves, in the caller's locale, to name the object
	 * in the input-too-large error.
	 */
	private static final String OBJECT_TYPE_STRING = "OBJECT_TYPE_STREET_ADDRESS";

	/**
	 * Reads an address on a connection of its own; null when there is none with this id.
	 */
	public static StreetAddress get(ULocale locale, Long id, boolean fullObject) throws DAOException {
		String methodName = "get";
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			// With autocommit off, the read runs inside a transaction that the finally block ends.
			conn.setAutoCommit(false);
			return get(conn, locale, id, fullObject);
		} catch (SQLException e) {
			// No query is logged here: only getConnection and setAutoCommit throw SQLException in
			// this method, since the delegated get reports its own failures as DAOException.
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// This runs after the delegated read has returned or thrown, so the transaction is
			// ended and the connection returned in both cases.
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
	}

	public static StreetAddress get(Connection conn, ULocale locale, Long id, boolean fullObject) throws DAOException {
		String methodName = "get";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, id, Boolean.valueOf(fullObject) });
		}

		StreetAddress address = null;
		String query = "SELECT A.ADDRESS_ID, A.NUMBER, A.CARE_OF, A.LINE1, A.LINE2, A.LINE3, A.CITY, A.CODE, A.COUNTY, A.STATE, C.STEREOTYPE "
				+ "FROM CFFACT.STREET_ADDRESS A LEFT OUTER JOIN CFFACT.COUNTRY_REGION C ON A.COUNTRY_ID = C.COUNTRY_ID WHERE A.ADDRESS_ID = ?";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, id);
			rs = st.executeQuery();
			// At most the first row is mapped; an id with no row leaves address null.
			if (rs.next()) {
				int pos = 1;
				address = new StreetAddress();
				address.setId(DBManager.getLong(rs, pos++));
				address.setNumber(DBManager.getString(rs, pos++));
				address.setCareOf(DBManager.getString(rs, pos++));
				address.setLine1(DBManager.getString(rs, pos++));
				address.setLine2(DBManager.getString(rs, pos++));
				address.setLine3(DBManager.getString(rs, pos++));
				address.setCity(DBManager.getString(rs, pos++));
				address.setCode(DBManager.getString(rs, pos++));
				address.setCounty(DBManager.getString(rs, pos++));
				address.setState(DBManager.getString(rs, pos++));
				// The country column comes from a LEFT OUTER JOIN, so an address without a
				// matching country row gets a null country.
				address.setCountry(DBManager.getString(rs, pos++));
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}

		// References are loaded only for an address that was found and only when fullObject is
		// true.
		if (address != null && fullObject) {
			address.setAddressReferences(getReferences(conn, id));
		}
		_logger.exiting(CLS, methodName, address);
		return address;
	}

	private static ObjectReferences getReferences(Connection conn, Long id) throws DAOException {
		String methodName = "getReferences";
		ObjectReferences result = new ObjectReferences();
		String query = "SELECT R.PARTY_ID, T.STEREOTYPE FROM CFFACT.PARTY_ADDRESS_REF R "
				+ "LEFT OUTER JOIN CFFACT.ADDRESS_TYPE T ON R.ADDRESS_TYPE_ID = T.ADDRESS_TYPE_ID WHERE R.ADDRESS_ID = ?";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, id);
			rs = st.executeQuery();
			while (rs.next()) {
				TypedObjectReference ref = new TypedObjectReference();
				// Every reference read here points to a party. Its address type stereotype is null
				// when ADDRESS_TYPE_ID has no matching type row.
				ref.setObjectReference(new ObjectRef(DBManager.getLong(rs, 1), ObjectType.PARTY));
				Stereotype type = new Stereotype(StereotypeLookupType.ADDRESS_TYPE);
				type.setValue(DBManager.getString(rs, 2));
				ref.setReferenceType(type);
				result.add(ref);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		// When no rows added a reference, ObjectReferences reports a null list, and the method
		// then returns null instead of an empty holder.
		return result.getObjectReferences() == null ? null : result;
	}

	/**
	 * Writes the address: an address with an id replaces the stored one, one without is added and
	 * gets its generated id.
	 */
	public static void insertOrUpdate(Connection conn, ULocale locale, StreetAddress address) throws DAOException, DAOInputException {
		String methodName = "insertOrUpdate";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, address });
		}

		Long countryId = null;
		// The country is optional; without one, COUNTRY_ID is written as null.
		if (address.getCountry() != null) {
			GenericTypePOJO country = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.COUNTRY_REGION, address.getCountry());
			if (country == null) {
				throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, address.getCountry(), StereotypeLookupType.COUNTRY_REGION.getTable());
			}
			countryId = country.getId();
		}

		// The presence of an id alone decides between insert and update. An id with no stored row
		// leads to an update that touches nothing, which is reported just below.
		boolean insert = address.getId() == null;
		String query = insert
				? "INSERT INTO CFFACT.STREET_ADDRESS (NUMBER, CARE_OF, LINE1, LINE2, LINE3, CITY, CODE, COUNTY, STATE, COUNTRY_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
				: "UPDATE CFFACT.STREET_ADDRESS SET (NUMBER, CARE_OF, LINE1, LINE2, LINE3, CITY, CODE, COUNTY, STATE, COUNTRY_ID) = (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) WHERE ADDRESS_ID = ?";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query, insert ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
			int pos = 1;
			DBManager.setString(st, pos++, address.getNumber());
			DBManager.setString(st, pos++, address.getCareOf());
			DBManager.setString(st, pos++, address.getLine1());
			DBManager.setString(st, pos++, address.getLine2());
			DBManager.setString(st, pos++, address.getLine3());
			DBManager.setString(st, pos++, address.getCity());
			DBManager.setString(st, pos++, address.getCode());
			DBManager.setString(st, pos++, address.getCounty());
			DBManager.setString(st, pos++, address.getState());
			DBManager.setLong(st, pos++, countryId);
			// Only an update binds the id, as its eleventh parameter, for the WHERE clause.
			if (!insert) {
				DBManager.setLong(st, pos++, address.getId());
			}
			int count = st.executeUpdate();
			// Zero affected rows raises OBJECT_NOT_FOUND with the id as its argument.
			if (count == 0) {
				throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, String.valueOf(address.getId()));
			}
			if (insert) {
				rs = st.getGeneratedKeys();
				if (rs != null && rs.next()) {
					address.setId(DBManager.getLong(rs, 1));
				}
			}
		} catch (SQLDataException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOInputException(CFReason.DATABASE_INPUT_TOO_LARGE_ERROR, G11NUtils.getMessage(locale, OBJECT_TYPE_STRING));
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName);
	}
}
