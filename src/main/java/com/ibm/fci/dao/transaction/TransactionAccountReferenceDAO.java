/*
 * Reads and writes the account references of one transaction, each an account id with an optional
 * reference type stereotype, on a connection the caller owns; nothing here commits. Reads return
 * TypedObjectReferences of object type ACCOUNT. Writes resolve each type stereotype to its id
 * through GenericTypeDAO before binding it. insertAccountReferences only adds rows; removing old
 * ones is deletePrevAcctRefs's job, through BaseDAO.deleteAll, so a caller replacing references
 * runs it first. SQL errors are logged, passed to DBManager.checkAccessFailure, then thrown as
 * DAOException with DATABASE_ERROR.
 */
package com.ibm.fci.dao.transaction;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.G11NUtils;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.BaseDAO;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.ObjectReferences;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.common.pojo.TypedObjectReference;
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
 * The accounts a transaction moves money from or to (CFFACT.TRANSACTION_ACCOUNT_REFERENCE), each
 * with its reference type (TRANSACTION_ACCOUNT_REFERENCE_TYPE stereotype, e.g. debit, credit).
 */
public class TransactionAccountReferenceDAO extends BaseDAO {

	private static final String CLS = TransactionAccountReferenceDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(TransactionAccountReferenceDAO.class.getPackage().getName());
	/**
	 * Message key handed to G11NUtils.getMessage to name the object type in the missing-id error.
	 */
	private static final String OBJECT_TYPE_STRING = "OBJECT_TYPE_ACCOUNT";

	/**
	 * The account references of the transaction; null when it has none.
	 */
	public static ObjectReferences getAccountReferences(Connection conn, ULocale locale, Long txnId) throws DAOException {
		String methodName = "getAccountReferences";
		// The guard avoids building the argument array when FINER logging is off.
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, txnId });
		}
		ObjectReferences result = new ObjectReferences();
		// The outer join keeps a reference whose type id is null or has no matching type row; its
		// stereotype value is then null.
		String query = "SELECT R.ACCOUNT_ID, T.STEREOTYPE FROM CFFACT.TRANSACTION_ACCOUNT_REFERENCE R "
				+ "LEFT OUTER JOIN CFFACT.TRANSACTION_ACCOUNT_REFERENCE_TYPE T ON R.ACCOUNT_REF_TYPE_ID = T.ACCOUNT_REF_TYPE_ID "
				+ "WHERE R.TRANSACTION_ID = ?";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, txnId);
			rs = st.executeQuery();
			while (rs.next()) {
				TypedObjectReference ref = new TypedObjectReference();
				ref.setObjectReference(new ObjectRef(DBManager.getLong(rs, 1), ObjectType.ACCOUNT));
				Stereotype type = new Stereotype(StereotypeLookupType.TRANSACTION_ACCOUNT_REFERENCE_TYPE);
				type.setValue(DBManager.getString(rs, 2));
				ref.setReferenceType(type);
				result.add(ref);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			// checkAccessFailure sees the exception before the generic DATABASE_ERROR is thrown.
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		// Turns the result into null when no reference list was built, which the method's contract
		// ties to a transaction without references.
		if (result.getObjectReferences() == null) {
			result = null;
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	public static void deletePrevAcctRefs(Connection conn, Long txnId) throws DAOException {
		deleteAll(conn, "CFFACT.TRANSACTION_ACCOUNT_REFERENCE", "TRANSACTION_ID", txnId);
	}

	public static void insertAccountReferences(Connection conn, ULocale locale, Long txnId, ObjectReferences references)
			throws DAOException, DAOInputException {
		String methodName = "insertAccountReferences";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, txnId, references });
		}
		// A null container or list writes nothing and deletes nothing.
		if (references == null || references.getObjectReferences() == null) {
			_logger.exiting(CLS, methodName);
			return;
		}
		String query = "INSERT INTO CFFACT.TRANSACTION_ACCOUNT_REFERENCE (TRANSACTION_ID, ACCOUNT_ID, ACCOUNT_REF_TYPE_ID) VALUES (?, ?, ?)";
		PreparedStatement st = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			for (TypedObjectReference ref : references.getObjectReferences()) {
				// Null entries in the list are skipped without error.
				if (ref == null) {
					continue;
				}
				// A reference without an account id stops the loop. Rows already inserted in this
				// call stay on the connection for the caller to commit or roll back.
				if (ref.getObjectReference() == null || ref.getObjectReference().getObjectID() == null) {
					throw new DAOInputException(CFReason.MISSING_OBJECT_ID, G11NUtils.getMessage(locale, OBJECT_TYPE_STRING));
				}
				Long typeId = null;
				// The type is optional: without it ACCOUNT_REF_TYPE_ID is bound as null. With it,
				// for example a reference to account 42 of type "debit" that resolves to type id
				// 3, the row written is (txnId, 42, 3).
				if (ref.getReferenceType() != null && ref.getReferenceType().getValue() != null) {
					GenericTypePOJO type = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.TRANSACTION_ACCOUNT_REFERENCE_TYPE,
							ref.getReferenceType().getValue());
					if (type == null) {
						// An unknown stereotype fails with the value and the lookup table, so the
						// caller learns which value was rejected.
						throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, ref.getReferenceType().getValue(),
								StereotypeLookupType.TRANSACTION_ACCOUNT_REFERENCE_TYPE.getTable());
					}
					typeId = type.getId();
				}
				int pos = 1;
				DBManager.setLong(st, pos++, txnId);
				DBManager.setLong(st, pos++, ref.getObjectReference().getObjectID());
				DBManager.setLong(st, pos++, typeId);
				st.executeUpdate();
			}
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
