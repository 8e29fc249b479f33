package com.ibm.fci.dao.generic;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one database connection (jdbc/cfdb, auto-commit off) per transaction id. Work done under
 * the id shares its connection; endTransaction commits it when every update of the state said
 * success, else rolls it back, and returns the connection. A failure recorded once cannot be
 * undone by a later success.
 */
public class TransactionManager {

	private static final String CLS = TransactionManager.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(TransactionManager.class.getPackage().getName());

	private static final TransactionManager instance = new TransactionManager();

	private final Map<UUID, Transaction> transactions = new ConcurrentHashMap<UUID, Transaction>();

	private static class Transaction {
		private final Connection connection;
		private volatile boolean success = true;

		private Transaction(Connection connection) {
			this.connection = connection;
		}
	}

	private TransactionManager() {
	}

	public static TransactionManager getInstance() {
		return instance;
	}

	/**
	 * Opens a connection for a new transaction and returns its id.
	 */
	public UUID startTransaction() throws DAOException {
		final String methodName = "startTransaction";
		_logger.entering(CLS, methodName);

		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
		} catch (SQLException e) {
			DBManager.returnConnection(conn);
			CFReason.FAILED_TO_OBTAIN_CONNECTION.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new DAOException(CFReason.FAILED_TO_OBTAIN_CONNECTION, e.getLocalizedMessage());
		}

		UUID transactionId = UUID.randomUUID();
		transactions.put(transactionId, new Transaction(conn));

		_logger.exiting(CLS, methodName, transactionId);
		return transactionId;
	}

	/**
	 * The connection of a transaction that was started and not yet ended.
	 */
	public Connection getConnection(UUID transactionId) throws DAOException {
		Transaction transaction = transactionId == null ? null : transactions.get(transactionId);
		if (transaction == null) {
			CFReason.INVALID_PARAMETER.log(new Object[] { "transactionId", String.valueOf(transactionId) }, _logger, CLS, "getConnection");
			throw new DAOException(CFReason.INVALID_PARAMETER, "transactionId", String.valueOf(transactionId));
		}
		return transaction.connection;
	}

	/**
	 * Records the outcome of a step: false marks the transaction to be rolled back at its end. An id
	 * that is null or already ended has nothing left to mark.
	 */
	public void updateTransactionState(UUID transactionId, boolean success) {
		Transaction transaction = transactionId == null ? null : transactions.get(transactionId);
		if (transaction != null && !success) {
			transaction.success = false;
		}
	}

	/**
	 * Commits or rolls back the transaction according to its state and returns the connection.
	 * Returns true only when the work was committed; an id that is null or already ended returns
	 * false.
	 */
	public boolean endTransaction(UUID transactionId) throws DAOException {
		final String methodName = "endTransaction";
		_logger.entering(CLS, methodName, transactionId);

		Transaction transaction = transactionId == null ? null : transactions.remove(transactionId);
		if (transaction == null) {
			_logger.exiting(CLS, methodName, false);
			return false;
		}

		boolean committed = false;
		try {
			DBManager.commitOrRollback(transaction.connection, transaction.success);
			committed = transaction.success;
		} finally {
			DBManager.returnConnection(transaction.connection);
		}

		_logger.exiting(CLS, methodName, committed);
		return committed;
	}
}
