package com.ibm.fci.folio.extensions;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folios.FolioDAO;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Folio locks: a user who opens a folio to work on it locks it (LOCKED_BY, LOCKED_TIMESTAMP of
 * CFFOLIO.FOLIO); while it is locked, only that user may change it. A user holds at most one lock.
 */
public class LockingExtension {

	private static final String CLS = LockingExtension.class.getName();
	protected static final CFMLogger _logger = CFMLogger.getLogger(LockingExtension.class.getPackage().getName());

	private static final FolioDAO folioDao = new FolioDAO();

	public boolean isLocked(Folio folio) {
		return folio != null && folio.getLockedBy() != null;
	}

	public boolean isLockedBy(Folio folio, String userId) {
		return isLocked(folio) && folio.getLockedBy().equals(userId);
	}

	/**
	 * Throws FOLIO_MANAGEMENT_LOCKED_FOLIO when another user holds the folio's lock.
	 */
	public void validateLock(Folio folio, String userId) throws DAOInputException {
		if (isLocked(folio) && !isLockedBy(folio, userId)) {
			throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO, folio.getId(), folio.getLockedBy());
		}
	}

	/**
	 * As validateLock(Folio, String) for the stored folio; an unknown folio is an input error.
	 */
	public void validateLock(Long folioId, String userId) throws DAOException, DAOInputException {
		validateLock(folioDao.getNoAugment(folioId, true, null), userId);
	}

	/**
	 * Locks the folio for the user, or renews the user's lock. A lock held by another user is an
	 * input error. Returns true when the folio was not locked by the user before and notification
	 * is asked for.
	 */
	public boolean addOrUpdateLockForUser(String userId, String role, Long folioId, Folio folio, UUID transactionId, boolean notify)
			throws DAOException, DAOInputException {
		final String METHOD_NAME = "addOrUpdateLockForUser";
		_logger.entering(CLS, METHOD_NAME, new Object[] { userId, role, folioId, transactionId, notify });
		validateLock(folio, userId);
		boolean newLock = !isLockedBy(folio, userId);
		update(transactionId, "UPDATE CFFOLIO.FOLIO SET LOCKED_BY = ?, LOCKED_TIMESTAMP = CURRENT_TIMESTAMP WHERE FOLIO_ID = ?", userId, folioId);
		_logger.exiting(CLS, METHOD_NAME, newLock && notify);
		return newLock && notify;
	}

	/**
	 * Releases the locks the user holds on the given folios other than folioId, and returns the ids
	 * of the folios released.
	 */
	public List<Long> removeAllLocksForUser(String userId, String role, Long folioId, List<Folio> lockedFolios, UUID transactionId)
			throws DAOException, DAOInputException {
		final String METHOD_NAME = "removeAllLocksForUser";
		_logger.entering(CLS, METHOD_NAME, new Object[] { userId, role, folioId, lockedFolios, transactionId });
		List<Long> unlocked = new ArrayList<Long>();
		if (lockedFolios != null) {
			for (Folio folio : lockedFolios) {
				if (!folio.getId().equals(folioId) && isLockedBy(folio, userId)) {
					update(transactionId, "UPDATE CFFOLIO.FOLIO SET LOCKED_BY = NULL, LOCKED_TIMESTAMP = NULL WHERE FOLIO_ID = ? AND LOCKED_BY = ?",
							folio.getId(), userId);
					unlocked.add(folio.getId());
				}
			}
		}
		_logger.exiting(CLS, METHOD_NAME, unlocked);
		return unlocked;
	}

	/**
	 * Releases the folio's lock: any lock when anyUser is true, else only a lock the user holds. With
	 * updateTimestamp the folio is marked as changed.
	 */
	public void removeLockOnResource(String userId, String role, Long folioId, UUID transactionId, boolean updateTimestamp, boolean anyUser)
			throws DAOException, DAOInputException {
		final String METHOD_NAME = "removeLockOnResource";
		_logger.entering(CLS, METHOD_NAME, new Object[] { userId, role, folioId, transactionId, updateTimestamp, anyUser });
		if (anyUser) {
			update(transactionId, "UPDATE CFFOLIO.FOLIO SET LOCKED_BY = NULL, LOCKED_TIMESTAMP = NULL WHERE FOLIO_ID = ?", folioId);
		} else {
			update(transactionId, "UPDATE CFFOLIO.FOLIO SET LOCKED_BY = NULL, LOCKED_TIMESTAMP = NULL WHERE FOLIO_ID = ? AND LOCKED_BY = ?", folioId, userId);
		}
		if (updateTimestamp) {
			folioDao.updateTimestamp(folioId, transactionId);
		}
		_logger.exiting(CLS, METHOD_NAME);
	}

	private static void update(UUID transactionId, String sql, Object... params) throws DAOException {
		Connection conn = TransactionManager.getInstance().getConnection(transactionId);
		PreparedStatement ps = null;
		boolean success = false;
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
			success = true;
		} catch (SQLException e) {
			com.ibm.fci.common.util.Utils.logException(_logger, CLS, "update", sql, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(ps);
			TransactionManager.getInstance().updateTransactionState(transactionId, success);
		}
	}
}
