/*
 * Builds one DeploymentLookupTypePOJO per DEPLOYMENT_LOOKUP_TYPE entry from GenericTypeDAO. It
 * copies the id, name, description and stereotype, and attaches the valid value types for that
 * stereotype. All reads share one connection with autocommit off, which is committed and returned
 * in finally.
 */
package com.ibm.fci.dao.config;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.pojo.DeploymentLookupTypePOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The deployment lookup types (CFCONFIG.DEPLOYMENT_LOOKUP_TYPE), each with the value types its
 * lookups accept.
 */
public class DeploymentLookupTypeDAO {

	private static final String CLS = DeploymentLookupTypeDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(DeploymentLookupTypeDAO.class.getPackage().getName());

	public static List<DeploymentLookupTypePOJO> getAll() throws DAOException {
		final String methodName = "getAll";
		_logger.entering(CLS, methodName);

		List<DeploymentLookupTypePOJO> result = new ArrayList<DeploymentLookupTypePOJO>();
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			for (GenericTypePOJO type : GenericTypeDAO.getAll(conn, StereotypeLookupType.DEPLOYMENT_LOOKUP_TYPE)) {
				DeploymentLookupTypePOJO lookupType = new DeploymentLookupTypePOJO();
				lookupType.setId(type.getId());
				lookupType.setName(type.getName());
				lookupType.setDescription(type.getDescription());
				lookupType.setStereotype(type.getStereotype());
				// Costs one extra lookup per type, run on the same connection and transaction.
				lookupType.setValidValueTypes(ValidDeploymentValueLookupTypeDAO.getValidDeploymentLookupValues(conn, type.getStereotype()));
				result.add(lookupType);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}
}
