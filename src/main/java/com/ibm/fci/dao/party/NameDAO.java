/*
 * Stores a party's names in CFFACT.PARTY_NAME. Each name has an optional type, held as a
 * stereotype string on Name and as a lookup id in the table. Reading returns all of a party's
 * names with their types joined in, or null when there are none. Writing goes through replace: it
 * deletes the party's existing names unless the party is new, then inserts the given list and
 * writes each generated key back onto its Name.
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
import com.ibm.fci.dao.party.pojo.Name;
import com.ibm.fci.dao.party.pojo.Names;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;

/**
 * Handles database CRUD for party names. The entire set of names (if any) is
 * replaced as a unit.
 *
 */
public class NameDAO extends BaseDAO {

	/**
	 * Class name used in log entries and in Utils.logException.
	 */
	private static final String CLS = NameDAO.class.getName();
	private static final String PKG = NameDAO.class.getPackage().getName();

	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);
	/**
	 * Message key localized through G11NUtils.getMessage for the constraint and size errors.
	 */
	private static final String OBJECT_TYPE_STRING = "OBJECT_TYPE_PARTY_NAME";



	/**
	 * Get all party names for a party id
	 * 
	 * @param conn
	 * @param id
	 * @return the names, or null if there are none
	 * @throws DAOException
	 */
	public static Names getAll(Connection conn, long id) throws DAOException {
		String methodName = "getAll";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, id });
		}
		List<Name> pnlist = null;
		Names result = null;
		Names names = new Names();
		PreparedStatement st = null;
		ResultSet rs = null;
		String query = null;
		try {
			// The LEFT JOIN keeps names whose type id is null; their type comes back as null
			// instead of the row being dropped.
			query = "SELECT N.party_name_id, N.text, T.STEREOTYPE " + "FROM cffact.party_name N LEFT JOIN CFFACT.PARTY_NAME_TYPE T ON N.PARTY_NAME_TYPE_ID = T.PARTY_NAME_TYPE_ID WHERE party_id=?";
			_logger.fine(query);
			st = conn.prepareStatement(query);
			st.setLong(1, id);
			rs = st.executeQuery();
			while (rs.next()) {
				Name name = new Name();
				int pos = 1;
				// Columns are read in SELECT order: the id with rs.getLong, then the text and the
				// type stereotype through DBManager.
				name.setId(rs.getLong(pos++));
				name.setPartyNameText(DBManager.getString(rs, pos++));
				name.setPartyNameType(DBManager.getString(rs, pos++));
				names.addName(name);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		// An empty result becomes null rather than an empty Names, so a party with no names yields
		// null.
		pnlist = names.getNames();
		if (pnlist != null && pnlist.size() > 0) {
			result = names;
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Insert list of party names and set their generated ids
	 * 
	 * @param conn
	 * @param locale
	 * @param names
	 * @param id
	 * @throws DAOException
	 * @throws DAOInputException
	 */
	private static void insert(Connection conn, ULocale locale, Names names, Long id) throws DAOException, DAOInputException {
		String methodName = "insertOrUpdate";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, id, names });
		}
		// Null names or an empty list insert nothing, and no statement is prepared.
		if (names != null) {
			List<Name> namesList = names.getNames();
			if (namesList != null && namesList.size() > 0) {
				String sql = null;
				PreparedStatement stmnt = null;
				try {
					sql = "INSERT INTO CFFACT.PARTY_NAME " + "(PARTY_ID, TEXT, PARTY_NAME_TYPE_ID) values (?, ?, ?)";
					// RETURN_GENERATED_KEYS lets each execute hand back the new PARTY_NAME id.
					stmnt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
					_logger.fine(sql);

					for (Name name : namesList) {
						if (name != null) {

							// A name without a type is stored with a null type id. A type that
							// matches no stereotype aborts with UNKNOWN_STEREOTYPE, and names
							// inserted earlier in the loop stay in place.
							Long nameTypeId = null;
							if (name.getPartyNameType() != null) {
								GenericTypePOJO typePOJO = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.PARTY_NAME_TYPE, name.getPartyNameType());
								if (typePOJO == null) {
									throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, new Object[] { name.getPartyNameType(), StereotypeLookupType.PARTY_NAME_TYPE.getTable() });
								}
								nameTypeId = typePOJO.getId();
							}

							int pos = 1;
							DBManager.setLong(stmnt, pos++, id);
							DBManager.setString(stmnt, pos++, name.getPartyNameText());
							DBManager.setLong(stmnt, pos++, nameTypeId);
							stmnt.execute();
							ResultSet rs = stmnt.getGeneratedKeys();
							while (rs.next()) {
								// The key is copied onto the caller's Name object, so after
								// replace returns each inserted name carries its database id.
								name.setId(rs.getLong(1));
							}
						}
					}
				} catch (SQLIntegrityConstraintViolationException e) {
					// This handler must stay ahead of the SQLException handler because it catches
					// a subclass; violations become input errors naming the localized object type.
					Utils.logException(_logger, CLS, methodName, sql, e);
					throw new DAOInputException(CFReason.DATABASE_CONSTRAINT_VIOLATION, new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
				} catch (SQLDataException e) {
					Utils.logException(_logger, CLS, methodName, sql, e);
					// Data exceptions, also a subclass, map to DATABASE_INPUT_TOO_LARGE_ERROR.
					throw new DAOInputException(CFReason.DATABASE_INPUT_TOO_LARGE_ERROR, new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
				} catch (SQLException e) {
					Utils.logException(_logger, CLS, methodName, sql, e);
					throw new DAOException(CFReason.DATABASE_ERROR);
				} finally {
					DBManager.close(stmnt);
				}
			}
		}
		_logger.exiting(CLS, methodName);

	}

	/**
	 * Replace list of party names
	 * 
	 * @param conn
	 * @param locale
	 * @param names
	 * @param id
	 * @param newParty - if true, no existing names are deleted
	 * @throws DAOException
	 * @throws DAOInputException
	 */
	public static void replace(Connection conn, ULocale locale, Names names, Long id, boolean newParty) throws DAOException, DAOInputException {
		String methodName = "replace";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, id, names });
		}
		// A new party has no stored names, so the delete is skipped; otherwise every existing name
		// is removed before the given ones are inserted.
		if (!newParty) {
			NameDAO.deleteAll(conn, id);
		}
		// With null or empty names, this leaves the party with no names at all.
		NameDAO.insert(conn, locale, names, id);
	}

	/**
	 * Delete all party names for the given id
	 * 
	 * @param id
	 * @throws DAOException
	 */
	private static void deleteAll(Connection conn, Long id) throws DAOException {
		// Delegates to the inherited four-argument deleteAll with the name table and its party
		// column.
		deleteAll(conn, "CFFACT.PARTY_NAME", "PARTY_ID", id);
	}
}
