/*
 * Loads, deletes and adds the contact points of one party through JDBC on a connection the caller
 * supplies. getById reads each row with its contact type stereotype, and
 * deleteAllAssociatedContactPoints clears the party's rows. insert resolves each contact type to
 * its lookup id, adds the row, and stores the generated key back on the ContactPoint. The
 * connection is neither committed nor closed here.
 */
package com.ibm.fci.dao.party;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.G11NUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.BaseDAO;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.party.pojo.ContactPoint;
import com.ibm.fci.dao.party.pojo.ContactPoints;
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
 * The contact points (phone numbers, e-mail addresses, ...) of a party, CFFACT.CONTACT_POINT.
 */
public class ContactPointDAO extends BaseDAO {

	private static final String CLS = ContactPointDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(ContactPointDAO.class.getPackage().getName());
	/**
	 * Message key given to G11NUtils to name contact points in localized input errors.
	 */
	private static final String OBJECT_TYPE_STRING = "OBJECT_TYPE_CONTACT_POINT";

	/**
	 * The contact points of the party; null when it has none.
	 */
	public static ContactPoints getById(Connection conn, Long partyId) throws DAOException {
		String methodName = "getById";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, partyId });
		}
		ContactPoints result = new ContactPoints();
		// The LEFT OUTER JOIN keeps contact points with no known type, returning their stereotype
		// as null. Rows come back in ascending contact point id.
		String query = "SELECT C.CONTACT_POINT_ID, T.STEREOTYPE, C.NAME, C.DESCRIPTION, C.TEXT FROM CFFACT.CONTACT_POINT C "
				+ "LEFT OUTER JOIN CFFACT.CONTACT_POINT_TYPE T ON C.CONTACT_POINT_TYPE_ID = T.CONTACT_POINT_TYPE_ID "
				+ "WHERE C.PARTY_ID = ? ORDER BY C.CONTACT_POINT_ID";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			// partyId binds to PARTY_ID, so this returns every contact point of that party, not
			// one contact point looked up by its own id.
			DBManager.setLong(st, 1, partyId);
			rs = st.executeQuery();
			while (rs.next()) {
				// pos follows the SELECT list: 1 id, 2 stereotype, 3 name, 4 description, 5 TEXT,
				// which becomes the contact text.
				int pos = 1;
				ContactPoint cp = new ContactPoint();
				cp.setId(DBManager.getLong(rs, pos++));
				cp.setContactType(DBManager.getString(rs, pos++));
				cp.setName(DBManager.getString(rs, pos++));
				cp.setDescription(DBManager.getString(rs, pos++));
				cp.setContactText(DBManager.getString(rs, pos++));
				result.addContact(cp);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		// Callers get null instead of an empty container when getContacts() is still null after
		// the loop.
		if (result.getContacts() == null) {
			result = null;
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	public static void deleteAllAssociatedContactPoints(Connection conn, Long partyId) throws DAOException {
		// Removes every CONTACT_POINT row whose PARTY_ID matches.
		deleteAll(conn, "CFFACT.CONTACT_POINT", "PARTY_ID", partyId);
	}

	/**
	 * Adds the contact points to the party; each gets its generated id.
	 */
	public static void insert(Connection conn, ULocale locale, ContactPoints contacts, Long partyId) throws DAOException, DAOInputException {
		String methodName = "insert";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, contacts, partyId });
		}
		// A null container or null list makes the call a no-op.
		if (contacts == null || contacts.getContacts() == null) {
			_logger.exiting(CLS, methodName);
			return;
		}
		// Unlike in the account role insert, the type id is the last column here, so the bindings
		// below end with typeId.
		String query = "INSERT INTO CFFACT.CONTACT_POINT (PARTY_ID, NAME, DESCRIPTION, TEXT, CONTACT_POINT_TYPE_ID) VALUES (?, ?, ?, ?, ?)";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			for (ContactPoint cp : contacts.getContacts()) {
				// Null entries are skipped. No field of a contact point is checked here, so one
				// with all values null is still inserted with just the party id.
				if (cp == null) {
					continue;
				}
				Long typeId = null;
				// The contact type is optional. A given type that getByStereotype cannot find
				// raises UNKNOWN_STEREOTYPE with the value and the lookup table name.
				if (cp.getContactType() != null) {
					GenericTypePOJO type = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.CONTACT_POINT_TYPE, cp.getContactType());
					if (type == null) {
						throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, cp.getContactType(), StereotypeLookupType.CONTACT_POINT_TYPE.getTable());
					}
					typeId = type.getId();
				}
				int pos = 1;
				DBManager.setLong(st, pos++, partyId);
				DBManager.setString(st, pos++, cp.getName());
				DBManager.setString(st, pos++, cp.getDescription());
				DBManager.setString(st, pos++, cp.getContactText());
				DBManager.setLong(st, pos++, typeId);
				st.executeUpdate();
				// The generated key is written back onto the ContactPoint, so the caller's objects
				// carry their new ids after the call.
				rs = st.getGeneratedKeys();
				if (rs != null && rs.next()) {
					cp.setId(DBManager.getLong(rs, 1));
				}
				DBManager.close(rs);
				rs = null;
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
