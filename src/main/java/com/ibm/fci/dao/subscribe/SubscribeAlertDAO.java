/*
 * Reads, writes and deletes subscriber alert rows, with reads joined to the alert type and event
 * type tables to add both stereotypes. The public methods each borrow a pooled connection and
 * return it in finally. The package-private get, insert and delete run on a connection the caller
 * owns, so SubscribeDAO can put them in its own transaction. Every SQLException is logged and
 * turned into a DAOException with DATABASE_ERROR, except from the connection-level delete, which
 * passes it on to its caller.
 */
package com.ibm.fci.dao.subscribe;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.config.pojo.SubscribeAlertPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The alerts a subscriber takes (CFCONFIG.SUBSCRIBE_ALERT): each maps an alert type
 * (CFCONFIG.ALERT_TYPE) to the event type (CFFACT.EVENT_TYPE) its events are saved under.
 */
public class SubscribeAlertDAO {
	private static final String CLS = SubscribeAlertDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(SubscribeAlertDAO.class.getPackage().getName());

	/**
	 * Outer joins keep an alert row even when its alert type or event type row is missing; its
	 * stereotype then reads as null. The column order here fixes the read order in get.
	 */
	private static final String SELECT = "SELECT S.SUBSCRIBE_ID, S.ALERT_TYPE_ID, A.STEREOTYPE, S.RESULTING_EVENT_TYPE_ID, E.STEREOTYPE "
			+ "FROM CFCONFIG.SUBSCRIBE_ALERT S LEFT OUTER JOIN CFCONFIG.ALERT_TYPE A ON A.ALERT_TYPE_ID = S.ALERT_TYPE_ID "
			+ "LEFT OUTER JOIN CFFACT.EVENT_TYPE E ON E.EVENT_TYPE_ID = S.RESULTING_EVENT_TYPE_ID";

	public static List<SubscribeAlertPOJO> getAllSubscriptions() throws DAOException, DAOInputException {
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			// get handles its own SQLException; the catch here covers getting the connection.
			return get(conn, null);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, "getAllSubscriptions", null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	public static List<SubscribeAlertPOJO> getBySubscribeId(long subscribeId) throws DAOException, DAOInputException {
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			return get(conn, subscribeId);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, "getBySubscribeId", null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * True when at least one alert of the subscriber was deleted.
	 */
	public static boolean deleteBySubscribeId(long subscribeId) throws DAOException, DAOInputException {
		// Runs on a connection of its own, so it is never part of a SubscribeDAO transaction.
		return delete("DELETE FROM CFCONFIG.SUBSCRIBE_ALERT WHERE SUBSCRIBE_ID = ?", subscribeId);
	}

	/**
	 * True when at least one subscriber's alert of this alert type was deleted.
	 */
	public static boolean deleteByAlertTypeId(long alertTypeId) throws DAOException, DAOInputException {
		return delete("DELETE FROM CFCONFIG.SUBSCRIBE_ALERT WHERE ALERT_TYPE_ID = ?", alertTypeId);
	}

	/**
	 * The alerts of one subscriber, or of all when subscribeId is null, on the caller's connection.
	 */
	static List<SubscribeAlertPOJO> get(Connection conn, Long subscribeId) throws DAOException {
		final String methodName = "get";
		_logger.entering(CLS, methodName, subscribeId);
		List<SubscribeAlertPOJO> result = new ArrayList<SubscribeAlertPOJO>();
		// With subscribeId 7 the query ends in "WHERE S.SUBSCRIBE_ID = ? ORDER BY S.SUBSCRIBE_ID,
		// S.ALERT_TYPE_ID", and 7 is bound as parameter 1. With null there is no WHERE clause and
		// no parameter.
		String query = SELECT + (subscribeId == null ? "" : " WHERE S.SUBSCRIBE_ID = ?") + " ORDER BY S.SUBSCRIBE_ID, S.ALERT_TYPE_ID";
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
				// pos steps through the five SELECT columns in order; changing the SELECT list
				// means changing these reads to match.
				int pos = 1;
				SubscribeAlertPOJO alert = new SubscribeAlertPOJO();
				alert.setSubscribe_id(DBManager.getLong(rs, pos++));
				alert.setAlert_type_id(DBManager.getLong(rs, pos++));
				alert.setAlert_stereotype(DBManager.getString(rs, pos++));
				alert.setResulting_event_type_id(DBManager.getLong(rs, pos++));
				alert.setResulting_event_stereotype(DBManager.getString(rs, pos++));
				result.add(alert);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Writes the alerts of a subscriber, with their type ids, on the caller's connection.
	 */
	static void insert(Connection conn, Long subscribeId, List<SubscribeAlertPOJO> alerts) throws DAOException {
		final String methodName = "insert";
		String query = "INSERT INTO CFCONFIG.SUBSCRIBE_ALERT (SUBSCRIBE_ID, ALERT_TYPE_ID, RESULTING_EVENT_TYPE_ID) VALUES (?, ?, ?)";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(query);
			// One executeUpdate per alert. If a later row fails, the earlier ones stay on the
			// connection until the caller commits or rolls back.
			for (SubscribeAlertPOJO alert : alerts) {
				DBManager.setLong(ps, 1, subscribeId);
				DBManager.setLong(ps, 2, alert.getAlert_type_id());
				DBManager.setLong(ps, 3, alert.getResulting_event_type_id());
				ps.executeUpdate();
				// Set only after the row is written, so the caller's objects carry the subscriber
				// id they were stored under.
				alert.setSubscribe_id(subscribeId);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(ps);
		}
	}

	/**
	 * Deletes by one id on the caller's connection; the number of rows deleted.
	 */
	static int delete(Connection conn, String query, long id) throws SQLException {
		PreparedStatement ps = null;
		try {
			_logger.fine(query);
			ps = conn.prepareStatement(query);
			DBManager.setLong(ps, 1, id);
			return ps.executeUpdate();
		} finally {
			DBManager.close(ps);
		}
	}

	/**
	 * Wraps the connection-level delete with its own connection and reduces the row count to a
	 * boolean: 0 rows gives false.
	 */
	private static boolean delete(String query, long id) throws DAOException {
		final String methodName = "delete";
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			return delete(conn, query, id) > 0;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}
}
