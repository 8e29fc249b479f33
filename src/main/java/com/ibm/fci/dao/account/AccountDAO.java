/*
 * Reads and writes accounts together with the rows that hang off them. Each public read or write
 * comes in two forms. One takes a pooled connection, turns off auto-commit and ends the
 * transaction itself; the other works on the caller's connection, so several objects can share one
 * transaction. A read selects the account row first and then asks the other DAOs for balances,
 * properties, remote key, assessments and locations, and for the full object also cards,
 * relationships, annotations, folios and groups. A write decides between insert and update, writes
 * the row and its children in an order that gives the children the account id, and returns the
 * account read back in full.
 */
package com.ibm.fci.dao.account;

import com.ibm.fci.CFConstants;
import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.G11NUtils;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.account.pojo.Account;
import com.ibm.fci.dao.account.pojo.Card;
import com.ibm.fci.dao.common.AnnotationDAO;
import com.ibm.fci.dao.common.BaseDAO;
import com.ibm.fci.dao.common.FraudAssessmentDAO;
import com.ibm.fci.dao.common.GenericRelationshipDAO;
import com.ibm.fci.dao.common.PropertyDAO;
import com.ibm.fci.dao.common.RemoteKeyReferenceDAO;
import com.ibm.fci.dao.common.SpatialLocationDAO;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.ObjectReferenceType;
import com.ibm.fci.dao.common.pojo.PropertyType;
import com.ibm.fci.dao.common.pojo.RemoteKeyReference;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.data_import.SystemRefDAO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.group.GroupDAO;
import com.ibm.fci.dao.group.pojo.Group;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * DAO for Account objects (CFFACT.ACCOUNT). The core object carries the account row, its
 * balances, properties, remote key, latest fraud assessments and locations; the full object adds
 * its cards, the parties, physical objects and events linked to it, annotations, folio and group
 * references.
 */
public class AccountDAO extends BaseDAO {

	private static final String CLS = AccountDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(AccountDAO.class.getPackage().getName());
	private static final String OBJECT_TYPE_STRING = "OBJECT_TYPE_ACCOUNT";

	/**
	 * The select list order is the order in which get(Connection, ...) reads columns by position,
	 * so a column added here must be read at the same place there. The four lookup tables are
	 * outer joined, so an account without a type, status, currency or geography still comes back,
	 * with that field null.
	 */
	private static final String BASE_SELECT = "SELECT A.ACCOUNT_ID, A.NAME, A.DESCRIPTION, T.STEREOTYPE, S.STEREOTYPE, C.STEREOTYPE, G.STEREOTYPE, "
			+ "A.OPENED_DATE, A.CLOSED_DATE, A.TIMESTAMP FROM CFFACT.ACCOUNT A "
			+ "LEFT OUTER JOIN CFFACT.ACCOUNT_TYPE T ON A.ACCOUNT_TYPE_ID = T.ACCOUNT_TYPE_ID "
			+ "LEFT OUTER JOIN CFFACT.ACCOUNT_STATUS S ON A.ACCOUNT_STATUS_ID = S.ACCOUNT_STATUS_ID "
			+ "LEFT OUTER JOIN CFFACT.CURRENCY C ON A.CURRENCY_ID = C.CURRENCY_ID "
			+ "LEFT OUTER JOIN CFFACT.GEOGRAPHY G ON A.GEOGRAPHY_ID = G.GEOGRAPHY_ID WHERE A.ACCOUNT_ID = ?";

	/**
	 * Reads the account on a connection of its own; null when there is none with this id.
	 */
	public static Account get(ULocale locale, Long accountId, boolean fullObject) throws DAOException {
		String methodName = "get";
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			// Auto-commit is off so the account row and every child read run in one transaction.
			conn.setAutoCommit(false);
			return get(conn, locale, accountId, fullObject);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// This runs whether the read succeeded or threw, always with true, and the connection
			// goes back to the pool afterwards.
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Reads the referenced accounts in one transaction; references to no account are left out.
	 */
	public static List<Account> get(ULocale locale, List<ObjectRef> refs, boolean fullObject) throws DAOException {
		String methodName = "get";
		Connection conn = null;
		try {
			// refs must not be null; the list is sized for one account per reference, though
			// references to missing accounts add nothing.
			List<Account> results = new ArrayList<Account>(refs.size());
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			int count = 0;
			for (ObjectRef ref : refs) {
				if (ref != null) {
					Account account = get(conn, locale, ref.getObjectID(), fullObject);
					if (account != null) {
						results.add(account);
					}
				}
				// The counter also counts null references, so a commit happens every
				// BULK_RETRIEVAL_COMMIT_COUNT references rather than every that many accounts, and
				// a long list is read in several shorter transactions.
				if (++count >= CFConstants.BULK_RETRIEVAL_COMMIT_COUNT) {
					conn.commit();
					count = 0;
				}
			}
			return results;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Reads only name and description of the account; null when there is none with this id.
	 */
	public static Account getSummary(Connection conn, ULocale locale, Long accountId) throws DAOException {
		String methodName = "getSummary";
		Account account = null;
		// Only the account row is read, with no joins or child DAOs, and the returned account has
		// no id set.
		String query = "SELECT NAME, DESCRIPTION FROM CFFACT.ACCOUNT WHERE ACCOUNT_ID = ?";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, accountId);
			rs = st.executeQuery();
			if (rs.next()) {
				account = new Account();
				account.setName(DBManager.getString(rs, 1));
				account.setDescription(DBManager.getString(rs, 2));
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName, account);
		return account;
	}

	/**
	 * Reads the account; null when there is none with this id.
	 */
	public static Account get(Connection conn, ULocale locale, Long accountId, boolean fullObject) throws DAOException {
		String methodName = "get";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, accountId, Boolean.valueOf(fullObject) });
		}

		Account account = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(BASE_SELECT);
			st = conn.prepareStatement(BASE_SELECT);
			DBManager.setLong(st, 1, accountId);
			rs = st.executeQuery();
			// Only the first row is mapped; with no row the method returns null without calling
			// any child DAO.
			if (rs.next()) {
				int pos = 1;
				account = new Account();
				account.setId(DBManager.getLong(rs, pos++));
				account.setName(DBManager.getString(rs, pos++));
				account.setDescription(DBManager.getString(rs, pos++));
				account.setType(DBManager.getString(rs, pos++));
				account.setStatus(DBManager.getString(rs, pos++));
				account.setCurrency(DBManager.getString(rs, pos++));
				account.setGeography(DBManager.getString(rs, pos++));
				// The two date columns come from getTimestamp, while the row TIMESTAMP column goes
				// through getGeneratedTimestamp; all three are turned into ISO strings.
				account.setOpenedTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
				account.setClosedTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
				account.setTimestamp(StringUtils.convertToISOFormat(DBManager.getGeneratedTimestamp(rs, pos++)));
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, BASE_SELECT, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}

		// The child reads run after this statement and result set are closed, on the same
		// connection, and all use the id read from the row.
		if (account != null) {
			Long id = account.getId();
			account.setBalances(AccountBalanceDAO.getAll(conn, locale, id));
			account.setProperties(PropertyDAO.getAll(conn, PropertyType.ACCOUNT_PROPERTY, id));
			// The remote key reference gives the key and the system id; the system name is then
			// looked up by that id.
			RemoteKeyReference rk = RemoteKeyReferenceDAO.getRemoteKey(conn, id, ObjectType.ACCOUNT.value());
			if (rk != null) {
				account.setRemoteKey(rk.getRemoteKey());
				account.setRemoteSystemId(rk.getSystemId());
				SystemRefPOJO ref = SystemRefDAO.getSystemRefByID(conn, rk.getSystemId());
				account.setRemoteSystemName(ref.getStereotype());
			}
			account.setFraudAssessments(FraudAssessmentDAO.getLatestByContext(conn, FraudAssessmentDAO.FraudAssessmentType.ACCOUNT, id, null));
			Map<String, Boolean> objectMarkers = FraudAssessmentDAO.getObjectMarkers(conn, FraudAssessmentDAO.FraudAssessmentType.ACCOUNT, id);
			account.setPastConfirmedFraud(objectMarkers.get("confirmed"));
			account.setPastSuspectedFraud(objectMarkers.get("positive"));
			account.setLocations(SpatialLocationDAO.getAll(conn, locale, ObjectType.ACCOUNT, id));

			// Without fullObject the account carries only its row, balances, properties, remote
			// key, assessments, fraud markers and locations; the linked objects below stay unset.
			if (fullObject) {
				account.setCards(CardDAO.getAll(conn, id));
				account.setAccountRoles(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.ACCOUNT_TO_PARTY, id));
				account.setObjectReferences(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.ACCOUNT_TO_PHYSOBJ, id));
				account.setEventReferences(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.ACCOUNT_TO_EVENT, id));
				account.setAnnotations(AnnotationDAO.getAll(conn, ObjectType.ACCOUNT, id));
				account.setFolioReferences(getFolioReferences(conn, ObjectType.ACCOUNT, id));
				account.setGroupReferences(GroupDAO.getGroupReferences(conn, false, id, Group.ObjectGroupReference.ACCOUNT_GROUP_REFERENCE));
			}
		}

		_logger.exiting(CLS, methodName, account);
		return account;
	}

	/**
	 * Inserts or updates the account in a transaction of its own and returns it as stored. A remote
	 * key that another request inserted at the same moment is retried, up to 10 times.
	 */
	public static Account insertOrUpdate(ULocale locale, Account account) throws DAOException, DAOInputException {
		String methodName = "insertOrUpdate";
		_logger.entering(CLS, methodName, new Object[] { account });

		Account result = null;
		Connection conn = null;
		boolean commit = false;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			// The caller's id is kept and put back on the account at the start of each attempt,
			// because a failed insert may already have set a generated id on the account object.
			Long id = account.getId();
			int count = 0;
			boolean success = false;
			DAOInputException lastFailure = null;
			do {
				++count;
				try {
					account.setId(id);
					result = insertOrUpdate(conn, locale, account);
					success = true;
				} catch (DAOInputException e) {
					// Only a clash on the remote key mapping is retried; any other input error
					// leaves the loop at once, and the finally block ends the transaction with
					// false.
					if (!CFReason.REMOTEKEY_OBJECT_ALREADY_EXISTS.equals(e.getReason())) {
						throw e;
					}
					lastFailure = e;
					// The failed attempt's writes are ended with false before the next try. On
					// that try the remote key lookup in insertOrUpdate(Connection, ...) can find
					// the mapping the other request stored, so an account that first took the
					// insert path is then updated under the mapped id.
					DBManager.commitOrRollback(conn, false);
				}
			} while (!success & (count < CFConstants.MAX_ATTEMPTS));
			// When all MAX_ATTEMPTS attempts clashed, the clash from the last one is thrown.
			if (!success) {
				throw lastFailure;
			}
			// Only reaching this line marks the transaction for commit; every exception leaves
			// commit false for the finally block.
			commit = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, commit);
			DBManager.returnConnection(conn);
		}

		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Inserts or updates the account on the caller's connection and returns it as stored. Without
	 * an id, an account whose remote system and key are already mapped is updated, any other is
	 * inserted; an account with an id must exist. Cards given are written on the account.
	 */
	public static Account insertOrUpdate(Connection conn, ULocale locale, Account account) throws DAOException, DAOInputException {
		String methodName = "insertOrUpdate";
		_logger.entering(CLS, methodName, new Object[] { conn, locale, account });
		if (account == null) {
			throw new DAOInputException(CFReason.MISSING_ARG, new String[] { "account" });
		}

		Long id = account.getId();
		boolean insert = false;
		// The remote system id is resolved from the id and name given and written back on the
		// account, so the choice below and the later remote key insert use the resolved value.
		Long remoteSystemId = resolveRemoteIdentification(conn, account.getRemoteSystemId(), account.getRemoteSystemName());
		account.setRemoteSystemId(remoteSystemId);
		String remoteKey = account.getRemoteKey();

		// Cases: no id with no remote system or a blank key is a plain insert. An id with no
		// remote system or the local federation id updates an account that must exist. No id with
		// a system and key looks the key up, then updates the mapped account or inserts. An id
		// with another remote system matches no branch and is updated by id; a missing row then
		// surfaces as OBJECT_NOT_FOUND from the UPDATE's row count.
		if ((id == null) && ((remoteSystemId == null) || (remoteKey == null) || (remoteKey.trim().length() == 0))) {
			insert = true;
		} else if ((id != null) && ((remoteSystemId == null) || (CFConstants.LOCAL_FEDERATION_ID.equals(remoteSystemId)))) {
			if (!isExist(conn, id)) {
				throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, new String[] { String.valueOf(id) });
			}
		} else if ((id == null) && (remoteKey.trim().length() != 0)) {
			RemoteKeyReference localObjectId = RemoteKeyReferenceDAO.getLocalObjectId(conn, ObjectType.ACCOUNT.value(), remoteSystemId, remoteKey);
			if (localObjectId != null) {
				if (!localObjectId.getObjectType().equals(ObjectType.ACCOUNT.value())) {
					throw new DAOInputException(CFReason.RK_MISMATCHING_TYPE,
							new Object[] { remoteKey, ObjectType.ACCOUNT.value(), localObjectId.getObjectType() });
				}
				// The mapped id becomes the account's id, and the account row must still exist,
				// else OBJECT_NOT_FOUND.
				id = localObjectId.getObjectId();
				account.setId(id);
				if (!isExist(conn, id)) {
					throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, new String[] { String.valueOf(id) });
				}
			} else {
				insert = true;
			}
		}

		// The account row is written first on insert, so the child rows get its generated id, and
		// last on update, after the child rows.
		if (insert) {
			insertOrUpdate(conn, locale, account, insert);
		}
		// On insert this is the generated id set by the row insert; on update it is the given or
		// mapped id.
		id = account.getId();
		// Balances and locations are told whether the account is new; properties and the three
		// relationship sets are written the same way on insert and update.
		AccountBalanceDAO.replace(conn, locale, id, account.getBalances(), insert);
		PropertyDAO.upsert(conn, locale, PropertyType.ACCOUNT_PROPERTY, account.getProperties(), id);
		SpatialLocationDAO.upsert(conn, locale, account.getLocations(), ObjectType.ACCOUNT, id, insert);
		GenericRelationshipDAO.replace(conn, locale, ObjectReferenceType.ACCOUNT_TO_PARTY, id, account.getAccountRoles());
		GenericRelationshipDAO.replace(conn, locale, ObjectReferenceType.ACCOUNT_TO_PHYSOBJ, id, account.getObjectReferences());
		GenericRelationshipDAO.replace(conn, locale, ObjectReferenceType.ACCOUNT_TO_EVENT, id, account.getEventReferences());
		// Cards are written one by one and null entries are skipped; stored cards of the account
		// that are not in the list are not touched here.
		if (account.getCards() != null && account.getCards().getCard() != null) {
			for (Card card : account.getCards().getCard()) {
				if (card != null) {
					CardDAO.updateOrInsertCard(conn, locale, card, id);
				}
			}
		}
		if (!insert) {
			insertOrUpdate(conn, locale, account, insert);
		}

		// The result is read back as a full object on the same connection, so it shows the
		// generated id, the stereotypes and the children as this transaction sees them.
		Account result = get(conn, locale, id, true);
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Writes only the CFFACT.ACCOUNT row, plus the remote key mapping on insert.
	 */
	private static void insertOrUpdate(Connection conn, ULocale locale, Account account, boolean insert) throws DAOException, DAOInputException {
		String methodName = "insertOrUpdate";
		_logger.entering(CLS, methodName, new Object[] { conn, locale, account, Boolean.valueOf(insert) });

		// The four stereotype strings are turned into lookup ids before the statement is built,
		// and they are bound in the same column order in both statements.
		Long typeId = lookup(conn, StereotypeLookupType.ACCOUNT_TYPE, account.getType());
		Long statusId = lookup(conn, StereotypeLookupType.ACCOUNT_STATUS, account.getStatus());
		Long currencyId = lookup(conn, StereotypeLookupType.CURRENCY, account.getCurrency());
		Long geographyId = lookup(conn, StereotypeLookupType.GEOGRAPHY, account.getGeography());

		String sql = insert
				? "INSERT INTO CFFACT.ACCOUNT (NAME, DESCRIPTION, ACCOUNT_TYPE_ID, ACCOUNT_STATUS_ID, CURRENCY_ID, GEOGRAPHY_ID, OPENED_DATE, CLOSED_DATE) "
						+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
				: "UPDATE CFFACT.ACCOUNT SET (NAME, DESCRIPTION, ACCOUNT_TYPE_ID, ACCOUNT_STATUS_ID, CURRENCY_ID, GEOGRAPHY_ID, OPENED_DATE, CLOSED_DATE) "
						+ "= (?, ?, ?, ?, ?, ?, ?, ?) WHERE ACCOUNT_ID = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			Calendar opened = StringUtils.convertFromISOFormat("openedTimestamp", account.getOpenedTimestamp());
			Calendar closed = StringUtils.convertFromISOFormat("closedTimestamp", account.getClosedTimestamp());
			// The description is cut to DESCRIPTION_MAX_LENGTH on the caller's account object
			// itself, so the caller keeps the truncated text.
			account.setDescription(StringUtils.truncate(account.getDescription(), CFConstants.DESCRIPTION_MAX_LENGTH));

			_logger.fine(sql);
			ps = conn.prepareStatement(sql, insert ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
			int pos = 1;
			DBManager.setString(ps, pos++, account.getName());
			DBManager.setString(ps, pos++, account.getDescription());
			DBManager.setLong(ps, pos++, typeId);
			DBManager.setLong(ps, pos++, statusId);
			DBManager.setLong(ps, pos++, currencyId);
			DBManager.setLong(ps, pos++, geographyId);
			DBManager.setTimestamp(ps, pos++, opened);
			DBManager.setTimestamp(ps, pos++, closed);
			// The update binds the account id as its ninth parameter, after the eight column
			// values.
			if (!insert) {
				DBManager.setLong(ps, pos++, account.getId());
			}
			// A zero row count can come only from the UPDATE matching no ACCOUNT_ID, since the
			// INSERT adds one row.
			if (ps.executeUpdate() == 0) {
				throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, new String[] { String.valueOf(account.getId()) });
			}
			if (insert) {
				rs = ps.getGeneratedKeys();
				if ((rs != null) && (rs.next())) {
					account.setId(DBManager.getLong(rs, 1));
				}
				// The remote key mapping is written only on insert, and only when a non-blank key
				// and a system id are set; on update the mapping is left unchanged.
				if ((account.getRemoteKey() != null) && (account.getRemoteKey().trim().length() != 0) && (account.getRemoteSystemId() != null)) {
					RemoteKeyReferenceDAO.insert(conn, locale, account.getId(), account.getRemoteSystemId(), ObjectType.ACCOUNT.value(), account.getRemoteKey());
				}
			}
		} catch (CFException e) {
			// A CFException keeps its reason and arguments but is rethrown as an input error.
			throw new DAOInputException(e.getReasonCode(), e.getArgs());
		} catch (SQLIntegrityConstraintViolationException e) {
			// The two SQLException subclasses must be caught before SQLException. A constraint
			// violation and data that does not fit are both reported as input errors that name the
			// object type in the caller's locale.
			Utils.logException(_logger, CLS, methodName, sql, e);
			throw new DAOInputException(CFReason.DATABASE_CONSTRAINT_VIOLATION, new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
		} catch (SQLDataException e) {
			Utils.logException(_logger, CLS, methodName, sql, e);
			DBManager.checkAuthorizationException(e);
			throw new DAOInputException(CFReason.DATABASE_INPUT_TOO_LARGE_ERROR, new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, sql, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		_logger.exiting(CLS, methodName);
	}

	/**
	 * The id is unboxed when passed here, so it must not be null.
	 */
	private static boolean isExist(Connection conn, long id) throws DAOException {
		return isExist(conn, "CFFACT.ACCOUNT", "ACCOUNT_ID", id, true);
	}
}
