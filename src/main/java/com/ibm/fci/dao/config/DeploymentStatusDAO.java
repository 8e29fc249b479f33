/*
 * Reads the deployment statuses and the statuses reachable from a given one, and resolves a status
 * stereotype to its id. Both list methods go through query, which binds an optional id, maps each
 * row to a DeploymentStatusPOJO and returns the pooled connection in finally.
 */
package com.ibm.fci.dao.config;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.pojo.DeploymentStatusPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The deployment statuses (CFCONFIG.DEPLOYMENT_STATUS) and the statuses a deployment can move to
 * from one of them (CFCONFIG.DEPLOYMENT_STATUS_TRANSITIONS).
 */
public class DeploymentStatusDAO {

	private static final String CLS = DeploymentStatusDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(DeploymentStatusDAO.class.getPackage().getName());

	/**
	 * The trailing space lets callers append a join, a WHERE clause or an ORDER BY directly.
	 */
	private static final String SELECT = "SELECT S.DEPLOYMENT_STATUS_ID, S.NAME, S.DESCRIPTION, S.STEREOTYPE FROM CFCONFIG.DEPLOYMENT_STATUS S ";

	/**
	 * All statuses, in their order.
	 */
	public static List<DeploymentStatusPOJO> getAllStatus() throws DAOException {
		// ORDER is quoted because it is an SQL keyword; the id breaks ties between equal orders.
		// Passing null tells query to bind no parameter.
		return query("getAllStatus", SELECT + "ORDER BY S.\"ORDER\", S.DEPLOYMENT_STATUS_ID", null);
	}

	/**
	 * The statuses a deployment in the status with this id may change to.
	 */
	public static List<DeploymentStatusPOJO> getStatusById(long id) throws DAOException {
		// A transition row whose FROM_STATUS_ID is the given id selects the status named by its
		// TO_STATUS_ID. A status with no transitions gives an empty list.
		return query("getStatusById", SELECT + "INNER JOIN CFCONFIG.DEPLOYMENT_STATUS_TRANSITIONS T ON T.TO_STATUS_ID = S.DEPLOYMENT_STATUS_ID "
				+ "WHERE T.FROM_STATUS_ID = ? ORDER BY S.\"ORDER\", S.DEPLOYMENT_STATUS_ID", id);
	}

	/**
	 * The id of the status with this stereotype, -1 when there is none.
	 */
	public static long getIdByStereotype(String stereotype) throws DAOException {
		// Uses the GenericTypeDAO variant that takes no connection.
		GenericTypePOJO status = GenericTypeDAO.getByStereotype(StereotypeLookupType.DEPLOYMENT_STATUS, stereotype);
		return status == null ? -1 : status.getId();
	}

	/**
	 * methodName is used only for logging. When id is null, no parameter is bound, so the query
	 * must then have no placeholder.
	 */
	private static List<DeploymentStatusPOJO> query(String methodName, String query, Long id) throws DAOException {
		_logger.entering(CLS, methodName, id);

		List<DeploymentStatusPOJO> result = new ArrayList<DeploymentStatusPOJO>();
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = DBManager.getConnection();
			_logger.fine(query);
			st = conn.prepareStatement(query);
			// getStatusById always passes a non-null id, because its long is boxed, so its
			// placeholder is always bound.
			if (id != null) {
				DBManager.setLong(st, 1, id);
			}
			rs = st.executeQuery();
			while (rs.next()) {
				DeploymentStatusPOJO status = new DeploymentStatusPOJO();
				status.setId(DBManager.getLong(rs, 1));
				status.setName(DBManager.getString(rs, 2));
				status.setDescription(DBManager.getString(rs, 3));
				status.setStereotype(DBManager.getString(rs, 4));
				result.add(status);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}
}
