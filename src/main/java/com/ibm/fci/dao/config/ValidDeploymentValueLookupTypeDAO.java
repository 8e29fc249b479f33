/*
 * Fetches the valid value types for one deployment lookup type, chosen by its stereotype, from the
 * configuration schema. It runs a single parameterized join over four configuration tables, maps
 * each row into a ValidDeploymentValueLookupTypePOJO and returns them in result-set order, or an
 * empty list when nothing matches. Any SQLException is logged together with the statement text and
 * rethrown as a DAOException carrying DATABASE_ERROR.
 */
package com.ibm.fci.dao.config;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.config.pojo.ValidDeploymentValueLookupTypePOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class ValidDeploymentValueLookupTypeDAO {
	public static final String COPYRIGHT=
			"\n\nLicensed Materials - Property of IBM\n\n" +
					"IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
					"IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
					"(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n" +
					"US Government Users Restricted Rights - Use, duplication or\n" +
					"disclosure restricted by GSA ADP Schedule Contract with\n" +
			"IBM Corp.\n\n";
	
	private static final String CLS = ValidDeploymentValueLookupTypeDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(ValidDeploymentValueLookupTypeDAO.class.getPackage().getName());

	/**
	 * Get list of valid deployment lookup values.
	 * 
	 * @param conn Connection.
	 * @param deploymentLookupStereotype Lookup type stereotype.
	 * @return List of valid deployment lookup value POJOs.
	 * @throws DAOException if it encounters an internal error.
	 */
	public static List<ValidDeploymentValueLookupTypePOJO> getValidDeploymentLookupValues(Connection conn, String deploymentLookupStereotype)
			throws DAOException {
		String methodName = "getValidDeploymentLookupValues";
		if (_logger.isLoggable(Level.FINER)) {
			// The argument array is built only when FINER logging is on, though the exit at the
			// end is logged on every successful call.
			_logger.entering(CLS, "getValidDeploymentLookupValues", new Object[] { conn, deploymentLookupStereotype } );
		}
		
		List<ValidDeploymentValueLookupTypePOJO> validValues = new ArrayList<ValidDeploymentValueLookupTypePOJO>();		
		// Runs before any statement is prepared, so the auto-commit check applies to every call,
		// including one that would return no rows.
		DBManager.checkAutoCommitDisabled(conn);
		PreparedStatement prepStmt = null;
		ResultSet rs = null;

		StringBuilder sql = new StringBuilder(5000);
		sql.append("SELECT VDLVT.DEPLOYMENT_LOOKUP_TYPE_ID, VDLVT.DEPLOYMENT_LOOKUP_VALUE_TYPE_ID, VDLVT.REQUIRED, COT.SYMBOL,  ");
		// DLVT.STEREOTYPE is aliased because DLT also has a STEREOTYPE column; the alias lets the
		// mapping loop read the value type's stereotype by a distinct name.
		sql.append("DLVT.IS_NUMERIC_VALUE, DLVT.STEREOTYPE AS DEPLOYMENT_VALUE_TYPE_STEREOTYPE, VDLVT.OBJECT_VALUE_FOR_COMPARISON_XML ");
		sql.append("FROM CFCONFIG.VALID_DEPLOYMENT_LOOKUP_VALUE_TYPES VDLVT, CFCONFIG.DEPLOYMENT_LOOKUP_VALUE_TYPE DLVT, CFCONFIG.COMPARISON_OPERATOR_TYPE COT ,CFCONFIG.DEPLOYMENT_LOOKUP_TYPE DLT ");
		// These are inner joins written as comma joins, so a VDLVT row that lacks a matching
		// operator, value type or lookup type is dropped from the result.
		sql.append("WHERE VDLVT.COMPARISON_OPERATOR_TYPE_ID = COT.COMPARISON_OPERATOR_TYPE_ID ");
		sql.append("AND VDLVT.DEPLOYMENT_LOOKUP_VALUE_TYPE_ID = DLVT.DEPLOYMENT_LOOKUP_VALUE_TYPE_ID ");
		sql.append("AND VDLVT.DEPLOYMENT_LOOKUP_TYPE_ID = DLT.DEPLOYMENT_LOOKUP_TYPE_ID ");
		sql.append("AND DLT.STEREOTYPE =  ? ");
		String sql_str = sql.toString();
		_logger.fine(sql_str);
		try {
			prepStmt = conn.prepareStatement(sql_str);
			// The stereotype is bound as a parameter rather than appended to the SQL, so quotes in
			// it cannot change the statement.
			prepStmt.setString(1, deploymentLookupStereotype);
			rs = prepStmt.executeQuery();

			while (rs.next()) {
				ValidDeploymentValueLookupTypePOJO pojo = new ValidDeploymentValueLookupTypePOJO();
				pojo.setDeploymentLookupTypeId(rs.getLong("DEPLOYMENT_LOOKUP_TYPE_ID"));
				pojo.setDeploymentLookupValueTypeId(rs.getLong("DEPLOYMENT_LOOKUP_VALUE_TYPE_ID"));
				// JDBC getBoolean returns false for SQL NULL, so a null REQUIRED or
				// IS_NUMERIC_VALUE reads as false; getLong likewise yields 0 for a null id.
				pojo.setRequired(rs.getBoolean("REQUIRED"));
				pojo.setComparisonOperatorStereotype(rs.getString("SYMBOL"));
				pojo.setIsNumericValue(rs.getBoolean("IS_NUMERIC_VALUE"));
				pojo.setDeploymentValueTypeStereotype(rs.getString("DEPLOYMENT_VALUE_TYPE_STEREOTYPE"));
				pojo.setObjectValueForComparison(rs.getString("OBJECT_VALUE_FOR_COMPARISON_XML"));
				validValues.add(pojo);
			}
		} catch(SQLDataException e) {
			// SQLDataException is a subclass of SQLException and must be caught first; both
			// branches log and throw the same reason.
			Utils.logException(_logger, CLS, "getValidDeploymentLookupValues", sql.toString(), e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, "getValidDeploymentLookupValues", sql.toString(), e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// Result set is closed before its statement, on every path, including a
			// SQLDataException.
			DBManager.close(rs);
			DBManager.close(prepStmt);
		}

		_logger.exiting(CLS, "getValidDeploymentLookupValues", validValues);
		return validValues;
	}

}
