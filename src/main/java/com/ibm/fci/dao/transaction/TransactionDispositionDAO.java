/*
 * Reads and replaces the dispositions of one transaction, each with a type stereotype,
 * description, timestamp and its own properties, on a connection the caller owns. getAll reads the
 * disposition rows first, then loads the properties of each disposition through PropertyDAO.
 * replace deletes old property rows and old dispositions, then inserts the new dispositions one by
 * one. It takes each generated id and writes that disposition's properties against it. Timestamps
 * are stored as SQL timestamps and handed out as ISO strings through StringUtils.
 */
package com.ibm.fci.dao.transaction;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.BaseDAO;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.PropertyDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.PropertyType;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.transaction.pojo.TransactionDisposition;
import com.ibm.fci.dao.transaction.pojo.TransactionDispositions;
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
 * The dispositions of a transaction (CFFACT.TRANSACTION_DISPOSITION) and their properties.
 */
public class TransactionDispositionDAO extends BaseDAO {

	private static final String CLS = TransactionDispositionDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(TransactionDispositionDAO.class.getPackage().getName());

	/**
	 * The dispositions of the transaction; null when it has none.
	 */
	public static TransactionDispositions getAll(Connection conn, Long txnId) throws DAOException {
		String methodName = "getAll";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, txnId });
		}
		TransactionDispositions result = new TransactionDispositions();
		// Ordered by disposition id, so dispositions come back in insert order as far as ids rise;
		// the outer join keeps rows whose type is missing, with a null type.
		String query = "SELECT D.TRANSACTION_DISPOSITION_ID, T.STEREOTYPE, D.DESCRIPTION, D.DISPOSITION_TIMESTAMP FROM CFFACT.TRANSACTION_DISPOSITION D "
				+ "LEFT OUTER JOIN CFFACT.TRANSACTION_DISPOSITION_TYPE T ON D.TRANSACTION_DISPOSITION_TYPE_ID = T.TRANSACTION_DISPOSITION_TYPE_ID "
				+ "WHERE D.TRANSACTION_ID = ? ORDER BY D.TRANSACTION_DISPOSITION_ID";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, txnId);
			rs = st.executeQuery();
			while (rs.next()) {
				int pos = 1;
				TransactionDisposition disposition = new TransactionDisposition();
				disposition.setId(DBManager.getLong(rs, pos++));
				disposition.setType(DBManager.getString(rs, pos++));
				disposition.setDescription(DBManager.getString(rs, pos++));
				// The stored timestamp is converted to an ISO string for the POJO; replace
				// converts it back on write.
				disposition.setDispositionTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
				result.addTransactionDisposition(disposition);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		// No dispositions read means null and no property queries.
		if (result.getTransactionDisposition() == null) {
			_logger.exiting(CLS, methodName, null);
			return null;
		}
		// Properties are loaded only after the disposition result set and statement are closed, so
		// one statement is open at a time on the connection.
		for (TransactionDisposition disposition : result.getTransactionDisposition()) {
			disposition.setProperties(PropertyDAO.getAll(conn, PropertyType.TRANSACTION_DISPOSITION_PROPERTY, disposition.getId()));
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Replaces the transaction's dispositions with the given ones (none when null); each gets its
	 * generated id.
	 */
	public static void replace(Connection conn, ULocale locale, Long txnId, TransactionDispositions dispositions)
			throws DAOException, DAOInputException {
		String methodName = "replace";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, txnId, dispositions });
		}

		// Reads the current dispositions only to collect their ids; their property rows are keyed
		// by disposition id and must be deleted before the dispositions.
		TransactionDispositions current = getAll(conn, txnId);
		List<Long> old = new ArrayList<Long>();
		if (current != null) {
			for (TransactionDisposition disposition : current.getTransactionDisposition()) {
				old.add(disposition.getId());
			}
		}
		for (Long id : old) {
			deleteAll(conn, PropertyType.TRANSACTION_DISPOSITION_PROPERTY.getTableName(),
					PropertyType.TRANSACTION_DISPOSITION_PROPERTY.getTypePrimaryKey(), id);
		}
		// Every disposition of the transaction is removed before any insert, so the given list
		// replaces rather than merges.
		deleteAll(conn, "CFFACT.TRANSACTION_DISPOSITION", "TRANSACTION_ID", txnId);

		// Null input ends after the deletes, which clears the transaction's dispositions.
		if (dispositions == null || dispositions.getTransactionDisposition() == null) {
			_logger.exiting(CLS, methodName);
			return;
		}
		String query = "INSERT INTO CFFACT.TRANSACTION_DISPOSITION (TRANSACTION_ID, TRANSACTION_DISPOSITION_TYPE_ID, DESCRIPTION, DISPOSITION_TIMESTAMP) "
				+ "VALUES (?, ?, ?, ?)";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			for (TransactionDisposition disposition : dispositions.getTransactionDisposition()) {
				if (disposition == null) {
					continue;
				}
				Long typeId = null;
				// The type is optional; a given stereotype is looked up on each row, and an
				// unknown one fails with UNKNOWN_STEREOTYPE and the lookup table.
				if (disposition.getType() != null) {
					GenericTypePOJO type = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.TRANSACTION_DISPOSITION_TYPE, disposition.getType());
					if (type == null) {
						throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, disposition.getType(),
								StereotypeLookupType.TRANSACTION_DISPOSITION_TYPE.getTable());
					}
					typeId = type.getId();
				}
				int pos = 1;
				DBManager.setLong(st, pos++, txnId);
				DBManager.setLong(st, pos++, typeId);
				DBManager.setString(st, pos++, disposition.getDescription());
				// The field name is passed to the converter for its error; a conversion failure
				// comes out as CFException and is rethrown below as DAOInputException.
				DBManager.setTimestamp(st, pos++, StringUtils.convertFromISOFormat("dispositionTimestamp", disposition.getDispositionTimestamp()));
				st.executeUpdate();
				// Keys are fetched per insert. The result set is closed and set to null before the
				// next row, so finally never closes a stale one.
				rs = st.getGeneratedKeys();
				if (rs != null && rs.next()) {
					disposition.setId(DBManager.getLong(rs, 1));
				}
				DBManager.close(rs);
				rs = null;
				// Must follow the key read, because the properties are written against the
				// disposition id just set.
				PropertyDAO.upsert(conn, locale, PropertyType.TRANSACTION_DISPOSITION_PROPERTY, disposition.getProperties(), disposition.getId());
			}
		} catch (CFException e) {
			// Keeps the reason code and arguments of the CFException but reports it as an input
			// error.
			throw new DAOInputException(e.getReasonCode(), e.getArgs());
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
