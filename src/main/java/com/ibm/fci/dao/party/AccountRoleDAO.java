/*
 * Reads, removes and adds the account roles of one party through JDBC, using a connection the
 * caller supplies. getByPartyId loads the roles with their type stereotype.
 * deleteAllAssociatedAcctRoles removes the party's rows through the inherited deleteAll. insert
 * turns each role type into its lookup id before adding the row and writing the generated key back
 * onto the role. No method here commits, rolls back or closes the connection, so the caller owns
 * the transaction.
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
import com.ibm.fci.dao.party.pojo.AccountRole;
import com.ibm.fci.dao.party.pojo.AccountRoles;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.logging.Level;

/**
 * The roles a party has on accounts (owner, signatory, ...), CFFACT.ACCOUNT_ROLE.
 */
public class AccountRoleDAO extends BaseDAO {

	private static final String CLS = AccountRoleDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(AccountRoleDAO.class.getPackage().getName());
	/**
	 * Message key given to G11NUtils to name this kind of object, in the caller's locale, inside
	 * input errors.
	 */
	private static final String OBJECT_TYPE_STRING = "OBJECT_TYPE_PARTY_ACCOUNT_ROLE";

	/**
	 * The account roles of the party; null when it has none.
	 */
	public static AccountRoles getByPartyId(Connection conn, Long partyId) throws DAOException {
		String methodName = "getByPartyId";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, partyId });
		}
		AccountRoles result = new AccountRoles();
		// The LEFT OUTER JOIN keeps roles whose type id is null or has no match, returning their
		// stereotype as null. ORDER BY returns roles in ascending role id.
		String query = "SELECT R.ACCOUNT_ROLE_ID, T.STEREOTYPE, R.ACCOUNT_ID, R.NAME, R.DESCRIPTION FROM CFFACT.ACCOUNT_ROLE R "
				+ "LEFT OUTER JOIN CFFACT.ACCOUNT_ROLE_TYPE T ON R.AC_ROLE_TYPE_ID = T.AC_ROLE_TYPE_ID WHERE R.PARTY_ID = ? ORDER BY R.ACCOUNT_ROLE_ID";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, partyId);
			rs = st.executeQuery();
			while (rs.next()) {
				// Columns are read by position, so pos must follow the SELECT list: 1 id, 2
				// stereotype, 3 account id, 4 name, 5 description. Reordering the query needs the
				// same change here.
				int pos = 1;
				AccountRole role = new AccountRole();
				role.setId(DBManager.getLong(rs, pos++));
				role.setAcctRoleType(DBManager.getString(rs, pos++));
				role.setAccountId(DBManager.getLong(rs, pos++));
				role.setName(DBManager.getString(rs, pos++));
				role.setDescription(DBManager.getString(rs, pos++));
				result.addAccountRole(role);
			}
		} catch (SQLException e) {
			// Any SQL failure is logged with the query and passed to checkAccessFailure. If that
			// call returns, the failure reaches the caller as a DAOException with DATABASE_ERROR.
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		// Callers get null rather than an empty container when getAccountRoles() is still null
		// after the loop.
		if (result.getAccountRoles() == null) {
			result = null;
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	public static void deleteAllAssociatedAcctRoles(Connection conn, Long partyId) throws DAOException {
		// Matches on PARTY_ID, so every account role of the party is removed in one call.
		deleteAll(conn, "CFFACT.ACCOUNT_ROLE", "PARTY_ID", partyId);
	}

	/**
	 * Adds the party's roles on the accounts named; each role gets its generated id.
	 */
	public static void insert(Connection conn, ULocale locale, AccountRoles roles, Long partyId) throws DAOException, DAOInputException {
		String methodName = "insert";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, roles, partyId });
		}
		// A null container or null list makes the call a no-op.
		if (roles == null || roles.getAccountRoles() == null) {
			_logger.exiting(CLS, methodName);
			return;
		}
		String query = "INSERT INTO CFFACT.ACCOUNT_ROLE (PARTY_ID, ACCOUNT_ID, AC_ROLE_TYPE_ID, NAME, DESCRIPTION) VALUES (?, ?, ?, ?, ?)";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			// One statement is prepared with RETURN_GENERATED_KEYS and reused for every role. Each
			// executeUpdate inserts one row, and its key is read back straight afterwards.
			st = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			for (AccountRole role : roles.getAccountRoles()) {
				// Null entries are skipped silently. A role without an account id stops the whole
				// call, and rows already inserted for earlier roles are not removed here.
				if (role == null) {
					continue;
				}
				if (role.getAccountId() == null) {
					throw new DAOInputException(CFReason.MISSING_OBJECT_ID, G11NUtils.getMessage(locale, OBJECT_TYPE_STRING));
				}
				Long typeId = null;
				// A role type is optional and is stored as a null column. When a type is given but
				// getByStereotype returns null, UNKNOWN_STEREOTYPE is raised with the value and
				// the lookup table name.
				if (role.getAcctRoleType() != null) {
					GenericTypePOJO type = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.ACCOUNT_ROLE_TYPE, role.getAcctRoleType());
					if (type == null) {
						throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, role.getAcctRoleType(), StereotypeLookupType.ACCOUNT_ROLE_TYPE.getTable());
					}
					typeId = type.getId();
				}
				// Parameters follow the INSERT column list: party, account, type id, name,
				// description.
				int pos = 1;
				DBManager.setLong(st, pos++, partyId);
				DBManager.setLong(st, pos++, role.getAccountId());
				DBManager.setLong(st, pos++, typeId);
				DBManager.setString(st, pos++, role.getName());
				DBManager.setString(st, pos++, role.getDescription());
				st.executeUpdate();
				rs = st.getGeneratedKeys();
				if (rs != null && rs.next()) {
					role.setId(DBManager.getLong(rs, 1));
				}
				// The key result set is closed on each pass and reset to null, so the finally
				// block does not close it a second time.
				DBManager.close(rs);
				rs = null;
			}
		} catch (SQLIntegrityConstraintViolationException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOInputException(CFReason.DATABASE_CONSTRAINT_VIOLATION, G11NUtils.getMessage(locale, OBJECT_TYPE_STRING));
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
