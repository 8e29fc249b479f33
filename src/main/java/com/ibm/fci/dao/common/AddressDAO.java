/*
 * Reads and rewrites the address references of one object. getAll joins the reference table chosen
 * by the AddressType with the street address, address type and country tables and builds one
 * AddressReference per row. replace clears the old references of an existing object, then for each
 * given address first writes the street address through StreetAddressDAO.insertOrUpdate and then
 * inserts a reference row carrying the id that write left on the address. Both methods work on the
 * caller's connection and never commit, so the caller owns the transaction. SQL failures reach
 * callers only as DAOException with DATABASE_ERROR.
 */
package com.ibm.fci.dao.common;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.pojo.AddressReference;
import com.ibm.fci.dao.common.pojo.AddressReferences;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.common.pojo.StreetAddress;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

/**
 * The street addresses an object refers to (for parties CFFACT.PARTY_ADDRESS_REF), each with its
 * address type (ADDRESS_TYPE stereotype), validity period and primary flag.
 */
public class AddressDAO extends BaseDAO {

	private static final String CLS = AddressDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(AddressDAO.class.getPackage().getName());

	/**
	 * The addresses of the object; null when it has none.
	 */
	public static AddressReferences getAll(Connection conn, ULocale locale, Long id, AddressReference.AddressType type) throws DAOException {
		String methodName = "getAll";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, id, type });
		}

		AddressReferences result = new AddressReferences();
		// Only the object id is bound. The table and key column come from the AddressType. The
		// outer joins keep addresses whose type or country has no stereotype row, giving null for
		// those columns.
		String query = "SELECT A.ADDRESS_ID, T.STEREOTYPE, A.NUMBER, A.CARE_OF, A.LINE1, A.LINE2, A.LINE3, A.CITY, A.CODE, A.COUNTY, A.STATE, "
				+ "C.STEREOTYPE, R.START_DATE, R.END_DATE, R.IS_PRIMARY FROM " + type.getTableName() + " R "
				+ "INNER JOIN CFFACT.STREET_ADDRESS A ON R.ADDRESS_ID = A.ADDRESS_ID "
				+ "LEFT OUTER JOIN CFFACT.ADDRESS_TYPE T ON R.ADDRESS_TYPE_ID = T.ADDRESS_TYPE_ID "
				+ "LEFT OUTER JOIN CFFACT.COUNTRY_REGION C ON A.COUNTRY_ID = C.COUNTRY_ID WHERE R." + type.getObjectKey() + " = ? ORDER BY A.ADDRESS_ID";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, id);
			rs = st.executeQuery();
			while (rs.next()) {
				// Reads follow the SELECT list, ADDRESS_ID at 1 through IS_PRIMARY at 15, so a new
				// column needs every later read shifted.
				int pos = 1;
				AddressReference ar = new AddressReference();
				ar.setId(DBManager.getLong(rs, pos++));
				// The reference type and the country are read as stereotype text, not as their
				// ids.
				ar.setType(DBManager.getString(rs, pos++));
				ar.setNumber(DBManager.getString(rs, pos++));
				ar.setCareOf(DBManager.getString(rs, pos++));
				ar.setLine1(DBManager.getString(rs, pos++));
				ar.setLine2(DBManager.getString(rs, pos++));
				ar.setLine3(DBManager.getString(rs, pos++));
				ar.setCity(DBManager.getString(rs, pos++));
				ar.setCode(DBManager.getString(rs, pos++));
				ar.setCounty(DBManager.getString(rs, pos++));
				ar.setState(DBManager.getString(rs, pos++));
				ar.setCountry(DBManager.getString(rs, pos++));
				ar.setStartTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
				ar.setEndTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
				ar.setPrimary(DBManager.getBoolean(rs, pos++));
				result.addAddress(ar);
			}
		} catch (SQLException e) {
			// The SQLException is logged here and then dropped. Callers see only the generic
			// DATABASE_ERROR reason.
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}

		// When no row matched, callers get null rather than an empty container.
		if (result.getAddresses() == null) {
			result = null;
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Replaces the object's address references with the given ones (none when null). Each address
	 * is written to CFFACT.STREET_ADDRESS first: with an id it updates that address, without one it
	 * adds a new address.
	 */
	public static void replace(Connection conn, ULocale locale, AddressReferences addresses, Long id, AddressReference.AddressType type,
			boolean newObject) throws DAOException, DAOInputException {
		String methodName = "replace";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, addresses, id, type, Boolean.valueOf(newObject) });
		}

		// A new object has no references yet, so the delete is skipped. For an existing object the
		// old references go even when addresses is null, so passing null clears them all.
		if (!newObject) {
			deleteAll(conn, type.getTableName(), type.getObjectKey(), id);
		}
		if (addresses == null || addresses.getAddresses() == null) {
			_logger.exiting(CLS, methodName);
			return;
		}

		String query = "INSERT INTO " + type.getTableName() + " (" + type.getObjectKey()
				+ ", ADDRESS_ID, ADDRESS_TYPE_ID, START_DATE, END_DATE, IS_PRIMARY) VALUES (?, ?, ?, ?, ?, ?)";
		PreparedStatement st = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			for (AddressReference ar : addresses.getAddresses()) {
				// Null entries are skipped and add no reference.
				if (ar == null) {
					continue;
				}
				Long typeId = null;
				// The type is resolved before the street address is written, so an unknown type
				// stops the call before this entry touches STREET_ADDRESS. Entries already written
				// stay in the caller's transaction.
				if (ar.getType() != null) {
					GenericTypePOJO addressType = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.ADDRESS_TYPE, ar.getType());
					if (addressType == null) {
						throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, ar.getType(), StereotypeLookupType.ADDRESS_TYPE.getTable());
					}
					typeId = addressType.getId();
				}

				StreetAddress address = new StreetAddress();
				address.setId(ar.getId());
				address.setNumber(ar.getNumber());
				address.setCareOf(ar.getCareOf());
				address.setLine1(ar.getLine1());
				address.setLine2(ar.getLine2());
				address.setLine3(ar.getLine3());
				address.setCity(ar.getCity());
				address.setCode(ar.getCode());
				address.setCounty(ar.getCounty());
				address.setState(ar.getState());
				address.setCountry(ar.getCountry());
				StreetAddressDAO.insertOrUpdate(conn, locale, address);
				// The id read back after insertOrUpdate is copied into ar, so the caller's
				// reference also holds the id of a newly added address.
				ar.setId(address.getId());

				// Binding order matches the INSERT column list: object key, ADDRESS_ID,
				// ADDRESS_TYPE_ID, START_DATE, END_DATE, IS_PRIMARY. A typeId of null is bound as
				// it is.
				int pos = 1;
				DBManager.setLong(st, pos++, id);
				DBManager.setLong(st, pos++, address.getId());
				DBManager.setLong(st, pos++, typeId);
				DBManager.setTimestamp(st, pos++, StringUtils.convertFromISOFormat("startTimestamp", ar.getStartTimestamp()));
				DBManager.setTimestamp(st, pos++, StringUtils.convertFromISOFormat("endTimestamp", ar.getEndTimestamp()));
				DBManager.setBoolean(st, pos++, ar.getPrimary());
				// One update per reference; the statement is reused with new parameters each time
				// rather than batched.
				st.executeUpdate();
			}
		} catch (CFException e) {
			// A CFException from inside the loop is passed on as DAOInputException with the same
			// reason code and args.
			throw new DAOInputException(e.getReasonCode(), e.getArgs());
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName);
	}
}
