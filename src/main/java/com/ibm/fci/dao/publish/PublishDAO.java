package com.ibm.fci.dao.publish;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.publish.pojo.PublishPOJO;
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
 * The publish handlers of each publish type: CFCONFIG.PUBLISH rows, whose type
 * (CFCONFIG.PUBLISH_TYPE) has the stereotype of the object type they publish.
 */
public class PublishDAO {
	private static final String CLS = PublishDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PublishDAO.class.getPackage().getName());

	/**
	 * The handlers configured for the publish type with this stereotype (an object type value such
	 * as "party"), enabled or not; an empty list for an unknown stereotype.
	 */
	public static List<PublishPOJO> getPublishObjectByStereoType(String stereotype) throws DAOException, DAOInputException {
		final String methodName = "getPublishObjectByStereoType";
		_logger.entering(CLS, methodName, stereotype);
		if (stereotype == null) {
			throw new DAOInputException(CFReason.INVALID_OBJECT_TYPE, new Object[] { stereotype });
		}

		List<PublishPOJO> result = new ArrayList<PublishPOJO>();
		String query = "SELECT P.PUBLISH_TARGET, P.ENABLED FROM CFCONFIG.PUBLISH P JOIN CFCONFIG.PUBLISH_TYPE T ON T.PUBLISH_TYPE_ID = P.PUBLISH_TYPE_ID "
				+ "WHERE T.STEREOTYPE = ? ORDER BY P.PUBLISH_ID";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBManager.getConnection();
			_logger.fine(query);
			ps = conn.prepareStatement(query);
			DBManager.setString(ps, 1, stereotype);
			rs = ps.executeQuery();
			while (rs.next()) {
				PublishPOJO pojo = new PublishPOJO();
				pojo.setPublish_target(DBManager.getString(rs, 1));
				pojo.setEnabled(Boolean.TRUE.equals(DBManager.getBoolean(rs, 2)));
				result.add(pojo);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}
}
