/*
 * Manages the deployment lookups of a version. getAllByVersion reads them on the caller's
 * connection, folding one row per value into one DeploymentLookupPOJO per lookup. insert first
 * checks the version, the lookup type and each value against the valid value types from
 * ValidDeploymentValueLookupTypeDAO, and rejects a duplicate lookup. It then writes the lookup and
 * its values in its own transaction. delete removes the values and then the lookup, in one
 * transaction, and fails when the pair of version and lookup id does not exist.
 */
package com.ibm.fci.dao.config;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.pojo.DeploymentLookupPOJO;
import com.ibm.fci.dao.config.pojo.DeploymentLookupValuePOJO;
import com.ibm.fci.dao.config.pojo.ValidDeploymentValueLookupTypePOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.math.BigDecimal;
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
 * The deployment lookups of a deployed version (CFCONFIG.DEPLOYMENT_LOOKUP and its values in
 * CFCONFIG.DEPLOYMENT_LOOKUP_VALUE): a lookup names a lookup type and the id of the object of that
 * type (for example a transaction type) the version analyses, and values of the value types the
 * lookup type accepts.
 */
public class DeploymentLookupDAO {

	private static final String CLS = DeploymentLookupDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(DeploymentLookupDAO.class.getPackage().getName());

	/**
	 * The lookups of a version with their values, in the order they were added.
	 */
	public static List<DeploymentLookupPOJO> getAllByVersion(Connection conn, long version) throws DAOException {
		final String methodName = "getAllByVersion";
		_logger.entering(CLS, methodName, new Object[] { conn, version });

		List<DeploymentLookupPOJO> result = new ArrayList<DeploymentLookupPOJO>();
		// The map merges the rows of one lookup. The list keeps the lookups in first-seen order,
		// which is DEPLOYMENT_LOOKUP_ID order.
		Map<Long, DeploymentLookupPOJO> lookups = new HashMap<Long, DeploymentLookupPOJO>();
		// The outer joins keep a lookup that has no values: it yields one row with null value type
		// and value.
		String query = "SELECT L.DEPLOYMENT_LOOKUP_ID, L.OBJECT_ID, T.STEREOTYPE, T.NAME, VT.STEREOTYPE, V.VALUE "
				+ "FROM CFCONFIG.DEPLOYMENT_LOOKUP L "
				+ "INNER JOIN CFCONFIG.DEPLOYMENT_LOOKUP_TYPE T ON L.DEPLOYMENT_LOOKUP_TYPE_ID = T.DEPLOYMENT_LOOKUP_TYPE_ID "
				+ "LEFT OUTER JOIN CFCONFIG.DEPLOYMENT_LOOKUP_VALUE V ON V.DEPLOYMENT_LOOKUP_ID = L.DEPLOYMENT_LOOKUP_ID "
				+ "LEFT OUTER JOIN CFCONFIG.DEPLOYMENT_LOOKUP_VALUE_TYPE VT ON V.DEPLOYMENT_LOOKUP_VALUE_TYPE_ID = VT.DEPLOYMENT_LOOKUP_VALUE_TYPE_ID "
				+ "WHERE L.VERSION = ? ORDER BY L.DEPLOYMENT_LOOKUP_ID, VT.STEREOTYPE";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			st.setLong(1, version);
			rs = st.executeQuery();
			while (rs.next()) {
				Long id = DBManager.getLong(rs, 1);
				DeploymentLookupPOJO lookup = lookups.get(id);
				if (lookup == null) {
					// The constructor takes the type stereotype from column 3 and the object id
					// from column 2.
					lookup = new DeploymentLookupPOJO(DBManager.getString(rs, 3), DBManager.getLong(rs, 2));
					lookup.setId(id);
					lookup.setName(DBManager.getString(rs, 4));
					lookups.put(id, lookup);
					result.add(lookup);
				}
				String valueType = DBManager.getString(rs, 5);
				// A null value type only appears on the row of a lookup without values, so no
				// value is added for it.
				if (valueType != null) {
					DeploymentLookupValuePOJO value = new DeploymentLookupValuePOJO();
					value.setStereotype(valueType);
					value.setValue(DBManager.getString(rs, 6));
					lookup.getDeploymentLookupValues().add(value);
				}
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Adds a lookup to a version in its own transaction and sets its id. The version must exist,
	 * the lookup type must be known (else CANNOT_FIND_IN_LOOKUPTYPE_ENUM), the values must be of
	 * value types the lookup type accepts, numeric where the value type is, with every required one
	 * given, and the version must not have a lookup of the same type and object already.
	 */
	public static void insert(DeploymentLookupPOJO lookup, long version) throws DAOInputException, CFException, DAOException {
		final String methodName = "insert";
		_logger.entering(CLS, methodName, new Object[] { lookup, version });

		Connection conn = null;
		boolean success = false;
		PreparedStatement st = null;
		ResultSet rs = null;
		String query = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			// The version is checked on this connection inside the transaction, before any
			// validation of the lookup itself.
			if (DeploymentMetadataDAO.getByVersion(conn, version) == null) {
				throw new DAOInputException(CFReason.INVALID_ANALYSIS_ELEMENT_PROVIDED_BY_VERSION, String.valueOf(version));
			}
			// A null stereotype is not looked up and fails like an unknown type.
			GenericTypePOJO type = lookup.getStereoType() == null ? null
					: GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.DEPLOYMENT_LOOKUP_TYPE, lookup.getStereoType());
			if (type == null) {
				throw new CFException(CFReason.CANNOT_FIND_IN_LOOKUPTYPE_ENUM, lookup.getStereoType());
			}

			// Valid value types are keyed by stereotype. The map serves the validation below and
			// later supplies each value's DEPLOYMENT_LOOKUP_VALUE_TYPE_ID for the insert.
			Map<String, ValidDeploymentValueLookupTypePOJO> validTypes = new HashMap<String, ValidDeploymentValueLookupTypePOJO>();
			for (ValidDeploymentValueLookupTypePOJO valid : ValidDeploymentValueLookupTypeDAO.getValidDeploymentLookupValues(conn, type.getStereotype())) {
				validTypes.put(valid.getDeploymentValueTypeStereotype(), valid);
			}
			List<String> given = new ArrayList<String>();
			for (DeploymentLookupValuePOJO value : lookup.getDeploymentLookupValues()) {
				ValidDeploymentValueLookupTypePOJO valid = validTypes.get(value.getStereotype());
				if (valid == null) {
					throw new DAOInputException(CFReason.INVALID_DEPLOYMENT_LOOKUP_VALUE_TYPES_STEREOTYPES, value.getStereotype(), type.getStereotype());
				}
				// Numeric values are checked by parsing them as BigDecimal. "12.5" and "1E3" pass,
				// while "abc" throws NumberFormatException and null throws NullPointerException.
				// Both are RuntimeExceptions, so both are reported as
				// DEP_LKUP_VALUE_TYPE_ISNUMERIC.
				if (valid.getIsNumericValue()) {
					try {
						new BigDecimal(value.getValue());
					} catch (RuntimeException e) {
						throw new DAOInputException(CFReason.DEP_LKUP_VALUE_TYPE_ISNUMERIC, value.getStereotype(), value.getValue());
					}
				}
				given.add(value.getStereotype());
			}
			// Runs after all given values are collected. For example, if type A is required and
			// only B is given, the result is MISSING_REQUIRED_LOOKUP_VALUES for A.
			for (ValidDeploymentValueLookupTypePOJO valid : validTypes.values()) {
				if (valid.isRequired() && !given.contains(valid.getDeploymentValueTypeStereotype())) {
					throw new DAOInputException(CFReason.MISSING_REQUIRED_LOOKUP_VALUES, valid.getDeploymentValueTypeStereotype());
				}
			}

			// IS NOT DISTINCT FROM makes a null OBJECT_ID equal to a null parameter. A plain "="
			// would never match null, so a second lookup with no object id would pass the check.
			query = "SELECT COUNT(*) FROM CFCONFIG.DEPLOYMENT_LOOKUP WHERE VERSION = ? AND DEPLOYMENT_LOOKUP_TYPE_ID = ? "
					+ "AND OBJECT_ID IS NOT DISTINCT FROM ?";
			st = conn.prepareStatement(query);
			st.setLong(1, version);
			DBManager.setLong(st, 2, type.getId());
			DBManager.setLong(st, 3, lookup.getObjectId());
			rs = st.executeQuery();
			if (rs.next() && rs.getLong(1) > 0) {
				throw new DAOInputException(CFReason.CANNOT_INSERT_SAME_RECORD_TWICE, lookup.getStereoType());
			}
			// Closed before rs and st are reused; finally closes only the last ones.
			DBManager.close(rs);
			DBManager.close(st);

			query = "INSERT INTO CFCONFIG.DEPLOYMENT_LOOKUP (VERSION, DEPLOYMENT_LOOKUP_TYPE_ID, OBJECT_ID) VALUES (?, ?, ?)";
			_logger.fine(query);
			st = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			st.setLong(1, version);
			DBManager.setLong(st, 2, type.getId());
			DBManager.setLong(st, 3, lookup.getObjectId());
			st.executeUpdate();
			rs = st.getGeneratedKeys();
			rs.next();
			// The generated key becomes the lookup's id and is used as DEPLOYMENT_LOOKUP_ID for
			// its values. The name is taken from the resolved type.
			lookup.setId(rs.getLong(1));
			lookup.setName(type.getName());
			DBManager.close(rs);
			DBManager.close(st);

			query = "INSERT INTO CFCONFIG.DEPLOYMENT_LOOKUP_VALUE (DEPLOYMENT_LOOKUP_ID, DEPLOYMENT_LOOKUP_VALUE_TYPE_ID, VALUE) VALUES (?, ?, ?)";
			_logger.fine(query);
			st = conn.prepareStatement(query);
			for (DeploymentLookupValuePOJO value : lookup.getDeploymentLookupValues()) {
				DBManager.setLong(st, 1, lookup.getId());
				// The get cannot miss here, because every value's stereotype was checked against
				// validTypes above.
				st.setLong(2, validTypes.get(value.getStereotype()).getDeploymentLookupValueTypeId());
				DBManager.setString(st, 3, value.getValue());
				st.executeUpdate();
			}
			// Any exception before this point, including the input checks, leaves success false,
			// so the finally block rolls back everything written.
			success = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName, lookup);
	}

	/**
	 * Removes a lookup and its values from a version; a lookup id the version does not have gives
	 * INVALID_VERSION_DEPLOYMENT_LOOKUP_ID_COMBINATION.
	 */
	public static void delete(Long version, Long lookupId) throws DAOException, DAOInputException {
		final String methodName = "delete";
		_logger.entering(CLS, methodName, new Object[] { version, lookupId });

		Connection conn = null;
		boolean success = false;
		PreparedStatement st = null;
		String query = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			// The subquery matches on both the lookup id and the version. A lookup id that belongs
			// to another version therefore deletes no values.
			query = "DELETE FROM CFCONFIG.DEPLOYMENT_LOOKUP_VALUE WHERE DEPLOYMENT_LOOKUP_ID IN "
					+ "(SELECT DEPLOYMENT_LOOKUP_ID FROM CFCONFIG.DEPLOYMENT_LOOKUP WHERE DEPLOYMENT_LOOKUP_ID = ? AND VERSION = ?)";
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, lookupId);
			DBManager.setLong(st, 2, version);
			st.executeUpdate();
			DBManager.close(st);

			query = "DELETE FROM CFCONFIG.DEPLOYMENT_LOOKUP WHERE DEPLOYMENT_LOOKUP_ID = ? AND VERSION = ?";
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, lookupId);
			DBManager.setLong(st, 2, version);
			// An update count of zero means the version has no such lookup. The exception leaves
			// success false, so the transaction rolls back.
			if (st.executeUpdate() == 0) {
				throw new DAOInputException(CFReason.INVALID_VERSION_DEPLOYMENT_LOOKUP_ID_COMBINATION, String.valueOf(version), String.valueOf(lookupId));
			}
			success = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(st);
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName);
	}
}
