/*
 * Loads, inserts, updates and deletes subscriber rows together with their alerts, which it reads
 * and writes through SubscribeAlertDAO's package-level methods on the same connection. Reads build
 * SubscribePOJOs from one query and then attach alert rows by subscriber id. Insert, update and
 * delete switch off auto-commit and pass a success flag, which stays false on any exception, to
 * DBManager.commitOrRollback in finally. In this way the subscriber row and its alert rows are
 * handled as one unit. Bad input is reported as DAOInputException before any connection is taken;
 * database failures are logged and become DAOException with DATABASE_ERROR.
 */
package com.ibm.fci.dao.subscribe;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.config.pojo.SubscribeAlertPOJO;
import com.ibm.fci.dao.config.pojo.SubscribePOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The subscribers (CFCONFIG.SUBSCRIBE): the subscriber class the subscriber host loads, its
 * initialization string and whether it may start, each with its alerts (SubscribeAlertDAO).
 */
public class SubscribeDAO {
	private static final String CLS = SubscribeDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(SubscribeDAO.class.getPackage().getName());

	/**
	 * Column order here must match the pos-based reads in get.
	 */
	private static final String SELECT = "SELECT S.SUBSCRIBE_ID, S.NAME, S.DESCRIPTION, S.SUBSCRIBE_TARGET, S.AUDIT, S.INIT_STRING, S.AUTOSTART FROM CFCONFIG.SUBSCRIBE S";

	/**
	 * Runs two queries on one connection: all subscribers, then all alerts. Each alert is then
	 * hung onto its subscriber.
	 */
	public static List<SubscribePOJO> getAllSubscriptions() throws DAOException, DAOInputException {
		final String methodName = "getAllSubscriptions";
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			List<SubscribePOJO> result = get(conn, null);
			// Maps subscriber id to POJO, so each alert is placed with one lookup instead of a
			// scan of the list.
			Map<Long, SubscribePOJO> byId = new HashMap<Long, SubscribePOJO>();
			for (SubscribePOJO sub : result) {
				byId.put(sub.getSubscribe_id(), sub);
			}
			for (SubscribeAlertPOJO alert : SubscribeAlertDAO.get(conn, null)) {
				SubscribePOJO sub = byId.get(alert.getSubscribe_id());
				// An alert whose subscriber id is not in the first result, for example one written
				// between the two queries, is dropped.
				if (sub != null) {
					sub.getSubscribe_alerts().add(alert);
				}
			}
			return result;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * The subscriber with its alerts, or null when there is none with this id.
	 */
	public static SubscribePOJO getBySubscribeId(Long subscribeId) throws DAOException, DAOInputException {
		final String methodName = "getBySubscribeId";
		// Checked before a connection is taken, so a null id costs no database work.
		if (subscribeId == null) {
			throw new DAOInputException(CFReason.MISSING_ARG, "subscribe_id");
		}
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			List<SubscribePOJO> result = get(conn, subscribeId);
			// No subscriber row means no alert query and a null result.
			if (result.isEmpty()) {
				return null;
			}
			SubscribePOJO sub = result.get(0);
			sub.getSubscribe_alerts().addAll(SubscribeAlertDAO.get(conn, subscribeId));
			return sub;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Inserts the subscriber and its alerts (whose type ids must be set) in one transaction and sets
	 * the new id on both.
	 */
	public static SubscribePOJO insert(SubscribePOJO sub) throws DAOException, DAOInputException {
		final String methodName = "insert";
		_logger.entering(CLS, methodName, sub);
		if (sub == null) {
			throw new DAOInputException(CFReason.MISSING_ARG, "subscribe");
		}
		String query = "INSERT INTO CFCONFIG.SUBSCRIBE (NAME, DESCRIPTION, SUBSCRIBE_TARGET, AUDIT, INIT_STRING, AUTOSTART) VALUES (?, ?, ?, ?, ?, ?)";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean success = false;
		try {
			conn = DBManager.getConnection();
			// Auto-commit off so the subscriber row and its alert rows are committed or undone
			// together by commitOrRollback below.
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			setValues(ps, sub);
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			// The single generated key is the new SUBSCRIBE_ID; it must be read before the alerts
			// are inserted, because they are written under it.
			rs.next();
			sub.setSubscribe_id(rs.getLong(1));
			// Writes every alert under the new id and sets that id on each alert object. A
			// DAOException here leaves success false.
			SubscribeAlertDAO.insert(conn, sub.getSubscribe_id(), sub.getSubscribe_alerts());
			// Reached only when the subscriber and all alerts were written; any exception skips it
			// and reaches commitOrRollback with false.
			success = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName, sub);
		return sub;
	}

	/**
	 * Replaces the subscriber's values and alerts in one transaction; null when there is no
	 * subscriber with its id.
	 */
	public static SubscribePOJO update(SubscribePOJO sub) throws DAOException, DAOInputException {
		final String methodName = "update";
		_logger.entering(CLS, methodName, sub);
		if (sub == null || sub.getSubscribe_id() == null) {
			throw new DAOInputException(CFReason.MISSING_ARG, "subscribe_id");
		}
		String query = "UPDATE CFCONFIG.SUBSCRIBE SET NAME = ?, DESCRIPTION = ?, SUBSCRIBE_TARGET = ?, AUDIT = ?, INIT_STRING = ?, AUTOSTART = ? WHERE SUBSCRIBE_ID = ?";
		Connection conn = null;
		PreparedStatement ps = null;
		boolean success = false;
		SubscribePOJO result = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(query);
			setValues(ps, sub);
			// Parameters 1 to 6 come from setValues; the id goes into the WHERE placeholder,
			// number 7.
			DBManager.setLong(ps, 7, sub.getSubscribe_id());
			// 0 rows means no subscriber with this id: alerts are not touched, result stays null,
			// and success is still true.
			if (ps.executeUpdate() > 0) {
				// Replaces alerts wholesale: every existing row is removed, then the given list is
				// written, so an empty list leaves the subscriber with no alerts.
				SubscribeAlertDAO.delete(conn, "DELETE FROM CFCONFIG.SUBSCRIBE_ALERT WHERE SUBSCRIBE_ID = ?", sub.getSubscribe_id());
				SubscribeAlertDAO.insert(conn, sub.getSubscribe_id(), sub.getSubscribe_alerts());
				result = sub;
			}
			success = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(ps);
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Deletes the subscriber and its alerts; false when there is no subscriber with this id.
	 */
	public static boolean delete(Long subscribeId) throws DAOException, DAOInputException {
		final String methodName = "delete";
		if (subscribeId == null) {
			throw new DAOInputException(CFReason.MISSING_ARG, "subscribe_id");
		}
		Connection conn = null;
		boolean success = false;
		boolean deleted = false;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			// Alert rows go first, then the subscriber row, both through the generic single-id
			// delete on this connection.
			SubscribeAlertDAO.delete(conn, "DELETE FROM CFCONFIG.SUBSCRIBE_ALERT WHERE SUBSCRIBE_ID = ?", subscribeId);
			// The result depends only on the subscriber row count. A subscriber with no alerts
			// still returns true; an unknown id returns false.
			deleted = SubscribeAlertDAO.delete(conn, "DELETE FROM CFCONFIG.SUBSCRIBE WHERE SUBSCRIBE_ID = ?", subscribeId) > 0;
			success = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
		return deleted;
	}

	private static List<SubscribePOJO> get(Connection conn, Long subscribeId) throws DAOException {
		final String methodName = "get";
		List<SubscribePOJO> result = new ArrayList<SubscribePOJO>();
		// The same query serves both cases: a WHERE clause and one bound parameter are added only
		// when an id is given.
		String query = SELECT + (subscribeId == null ? "" : " WHERE S.SUBSCRIBE_ID = ?") + " ORDER BY S.SUBSCRIBE_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			ps = conn.prepareStatement(query);
			if (subscribeId != null) {
				DBManager.setLong(ps, 1, subscribeId);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				// Reads follow the seven SELECT columns in order; AUDIT is read as int and
				// AUTOSTART as boolean.
				int pos = 1;
				SubscribePOJO sub = new SubscribePOJO();
				sub.setSubscribe_id(DBManager.getLong(rs, pos++));
				sub.setName(DBManager.getString(rs, pos++));
				sub.setDescription(DBManager.getString(rs, pos++));
				sub.setSubscribe_target(DBManager.getString(rs, pos++));
				sub.setAudit(DBManager.getInt(rs, pos++));
				sub.setInit_string(DBManager.getString(rs, pos++));
				sub.setAutoStart(DBManager.getBoolean(rs, pos++));
				result.add(sub);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		return result;
	}

	/**
	 * Binds parameters 1 to 6 in the column order shared by the INSERT and UPDATE statements;
	 * update binds the id at 7 after this.
	 */
	private static void setValues(PreparedStatement ps, SubscribePOJO sub) throws SQLException {
		int pos = 1;
		DBManager.setString(ps, pos++, sub.getName());
		DBManager.setString(ps, pos++, sub.getDescription());
		DBManager.setString(ps, pos++, sub.getSubscribe_target());
		DBManager.setInt(ps, pos++, sub.getAudit());
		DBManager.setString(ps, pos++, sub.getInit_string());
		DBManager.setBoolean(ps, pos++, sub.getAutoStart());
	}
}
