package com.ibm.fci.dao.publish;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * When the objects of a type definition were last published (CFCONFIG.PUBLISH_HISTORY, one row per
 * object type and type definition id), so that a publication sends only what came after the last.
 */
public class PublishHistoryDAO {
	private static final String CLS = PublishHistoryDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PublishHistoryDAO.class.getPackage().getName());

	/**
	 * Returns the time range of this publication, {end of the last publication (the epoch when there
	 * was none), now}, and records now as its end on the caller's connection, so the record is
	 * committed or rolled back with the caller's work.
	 */
	public static Timestamp[] getTimeRange(Connection conn, Long objectTypeId, Long objectId) throws DAOException {
		final String methodName = "getTimeRange";
		_logger.entering(CLS, methodName, new Object[] { objectTypeId, objectId });

		Timestamp begin = new Timestamp(0L);
		Timestamp end = new Timestamp(System.currentTimeMillis());
		String query = "SELECT PUBLISH_TIMESTAMP FROM CFCONFIG.PUBLISH_HISTORY WHERE OBJECT_TYPE_ID = ? AND OBJECT_ID = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(query);
			DBManager.setLong(ps, 1, objectTypeId);
			DBManager.setLong(ps, 2, objectId);
			rs = ps.executeQuery();
			boolean found = rs.next();
			if (found) {
				begin = rs.getTimestamp(1);
			}
			DBManager.close(rs);
			rs = null;
			DBManager.close(ps);

			query = found ? "UPDATE CFCONFIG.PUBLISH_HISTORY SET PUBLISH_TIMESTAMP = ? WHERE OBJECT_TYPE_ID = ? AND OBJECT_ID = ?"
					: "INSERT INTO CFCONFIG.PUBLISH_HISTORY (PUBLISH_TIMESTAMP, OBJECT_TYPE_ID, OBJECT_ID) VALUES (?, ?, ?)";
			ps = conn.prepareStatement(query);
			ps.setTimestamp(1, end);
			DBManager.setLong(ps, 2, objectTypeId);
			DBManager.setLong(ps, 3, objectId);
			ps.executeUpdate();
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		Timestamp[] result = new Timestamp[] { begin, end };
		_logger.exiting(CLS, methodName, result);
		return result;
	}
}
