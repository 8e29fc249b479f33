package com.ibm.fci.dao.logical_object;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The fact objects that CF itself created as logical object instances (CFFACT.CF_OWNED_OBJECT, by
 * object id and CF object type), as opposed to objects that came from a source system. Only these
 * may be edited, and they are not cloned.
 */
public class CfOwnedDAO {

	private static final String CLS = CfOwnedDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(CfOwnedDAO.class.getPackage().getName());

	/**
	 * Records the object of the CF object type (by stereotype) as CF owned.
	 */
	public static void insert(Connection conn, Long objectId, String cfObjectStereoType) throws DAOException {
		final String methodName = "insert";
		String query = "MERGE INTO CFFACT.CF_OWNED_OBJECT (OBJECT_ID, OBJECT_TYPE_ID) KEY (OBJECT_ID, OBJECT_TYPE_ID)"
				+ " SELECT ?, OBJECT_TYPE_ID FROM CFFACT.OBJECT_TYPE WHERE STEREOTYPE = ?";
		PreparedStatement ps = null;
		try {
			_logger.fine(query);
			ps = conn.prepareStatement(query);
			DBManager.setLong(ps, 1, objectId);
			ps.setString(2, cfObjectStereoType);
			if (ps.executeUpdate() == 0) {
				throw new DAOException(CFReason.UNKNOWN_OBJTYPE, cfObjectStereoType);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(ps);
		}
	}

	public static boolean isCfOwned(Connection conn, BigInteger objectId, String cfObjectStereoType) throws DAOException {
		final String methodName = "isCfOwned";
		String query = "SELECT 1 FROM CFFACT.CF_OWNED_OBJECT A JOIN CFFACT.OBJECT_TYPE T ON T.OBJECT_TYPE_ID = A.OBJECT_TYPE_ID"
				+ " WHERE A.OBJECT_ID = ? AND T.STEREOTYPE = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(query);
			ps.setLong(1, objectId.longValue());
			ps.setString(2, cfObjectStereoType);
			rs = ps.executeQuery();
			return rs.next();
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
	}

	/**
	 * The ids among objectIds of CF owned objects of the CF object type (by id), each mapped to true.
	 */
	public static Map<BigInteger, Boolean> getCfOwnedFlags(Connection conn, Set<BigInteger> objectIds, Long objectTypeId) throws DAOException {
		final String methodName = "getCfOwnedFlags";
		Map<BigInteger, Boolean> result = new HashMap<BigInteger, Boolean>();
		if (objectIds.isEmpty()) {
			return result;
		}
		StringBuilder sb = new StringBuilder("SELECT A.OBJECT_ID FROM CFFACT.CF_OWNED_OBJECT A WHERE A.OBJECT_TYPE_ID = ? AND A.OBJECT_ID IN (");
		for (int i = 0; i < objectIds.size(); i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		sb.append(')');
		String query = sb.toString();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(query);
			int pos = 1;
			DBManager.setLong(ps, pos++, objectTypeId);
			for (BigInteger id : objectIds) {
				ps.setLong(pos++, id.longValue());
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				result.put(BigInteger.valueOf(rs.getLong(1)), Boolean.TRUE);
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
}
