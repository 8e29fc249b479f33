package com.ibm.fci.dao.config;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.config.pojo.SystemPropertyPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOHandler;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * The CF.* system properties, one row per stereotype in CFCONFIG.SYSTEM_PROPS. Each method runs on a
 * connection of its own. The getValue/getAs* readers never throw on a missing property or a database
 * error: they log it and answer null, the default or 0.
 */
public class SystemPropertyDAO {

	private static final String CLS = SystemPropertyDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(SystemPropertyDAO.class.getPackage().getName());

	private static final String SELECT = "SELECT ID, NAME, DESCRIPTION, \"VALUE\", STEREOTYPE, \"TIMESTAMP\" FROM CFCONFIG.SYSTEM_PROPS";

	/**
	 * Every property. The names and descriptions are those stored; the locale is not applied.
	 */
	public static List<SystemPropertyPOJO> getAllSystemProperties(ULocale locale) throws DAOException {
		final String methodName = "getAllSystemProperties";
		_logger.entering(CLS, methodName, locale);

		List<SystemPropertyPOJO> result = new DAOHandler<Object, List<SystemPropertyPOJO>>() {
			@Override
			protected List<SystemPropertyPOJO> execute(Connection conn) throws DAOException {
				return select(conn, methodName, SELECT, null);
			}
		}.run(methodName);

		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * The property with this stereotype, or null when there is none.
	 */
	public static SystemPropertyPOJO getSystemPropertyByStereoType(final String stereotype) throws DAOException {
		final String methodName = "getSystemPropertyByStereoType";
		_logger.entering(CLS, methodName, stereotype);

		SystemPropertyPOJO result = new DAOHandler<Object, SystemPropertyPOJO>() {
			@Override
			protected SystemPropertyPOJO execute(Connection conn) throws DAOException {
				List<SystemPropertyPOJO> list = select(conn, methodName, SELECT + " WHERE STEREOTYPE = ?", stereotype);
				return list.isEmpty() ? null : list.get(0);
			}
		}.run(methodName);

		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * The value of the property, or null when it is missing or cannot be read.
	 */
	public static String getValue(String stereotype) {
		try {
			SystemPropertyPOJO sp = getSystemPropertyByStereoType(stereotype);
			if (sp == null) {
				CFReason.PROPERTY_NOT_FOUND.log(new Object[] { stereotype }, _logger, Level.FINE, CLS, "getValue");
				return null;
			}
			return sp.getValue();
		} catch (DAOException e) {
			CFReason.PROPERTY_NOT_FOUND.log(new Object[] { stereotype }, e, _logger, CLS, "getValue");
			return null;
		}
	}

	/**
	 * The value of the property, or defaultValue when it is missing.
	 */
	public static String getAsString(String stereotype, String defaultValue) {
		String value = getValue(stereotype);
		return value == null ? defaultValue : value;
	}

	/**
	 * The value of the property as a number, 0 when it is missing or empty. A value that is not a
	 * number throws NumberFormatException.
	 */
	public static long getAsLong(String stereotype) {
		String value = getValue(stereotype);
		return StringUtils.isBlank(value) ? 0L : Long.parseLong(value.trim());
	}

	/**
	 * Adds a property. Its stereotype must not be in use; id and timestamp are set by the database and
	 * the new id is set on the POJO.
	 */
	public static void insert(ULocale locale, final SystemPropertyPOJO prop) throws DAOException, DAOInputException {
		final String methodName = "insert";
		_logger.entering(CLS, methodName, new Object[] { locale, prop });

		if (prop == null || StringUtils.isBlank(prop.getStereotype())) {
			throw new DAOInputException(CFReason.MISSING_ARG, "stereotype");
		}
		if (getSystemPropertyByStereoType(prop.getStereotype()) != null) {
			throw new DAOInputException(CFReason.DUPLICATE_STEREOTYPE, prop.getStereotype());
		}

		final String query = "INSERT INTO CFCONFIG.SYSTEM_PROPS (NAME, DESCRIPTION, \"VALUE\", STEREOTYPE) VALUES (?, ?, ?, ?)";
		new DAOHandler<Object, Object>() {
			@Override
			protected Object execute(Connection conn) throws DAOException {
				PreparedStatement st = null;
				ResultSet rsKeys = null;
				try {
					_logger.fine(query);
					st = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
					int pos = 1;
					DBManager.setString(st, pos++, prop.getName());
					DBManager.setString(st, pos++, prop.getDescription());
					DBManager.setString(st, pos++, prop.getValue());
					DBManager.setString(st, pos++, prop.getStereotype());
					st.executeUpdate();
					rsKeys = st.getGeneratedKeys();
					if (rsKeys.next()) {
						prop.setId(rsKeys.getLong(1));
					}
					return null;
				} catch (SQLException e) {
					throw toDAOException(e, methodName, query);
				} finally {
					DBManager.close(rsKeys);
					DBManager.close(st);
				}
			}
		}.run(methodName);

		_logger.exiting(CLS, methodName);
	}

	/**
	 * Changes the property with the stereotype of the POJO: its name, description and value, where the
	 * POJO gives them (null fields keep the stored values).
	 */
	public static void update(final SystemPropertyPOJO prop) throws DAOException, DAOInputException {
		final String methodName = "update";
		_logger.entering(CLS, methodName, prop);

		final SystemPropertyPOJO existing = prop == null ? null : getSystemPropertyByStereoType(prop.getStereotype());
		if (existing == null) {
			throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, prop == null ? null : prop.getStereotype());
		}
		if (prop.getName() != null) {
			existing.setName(prop.getName());
		}
		if (prop.getDescription() != null) {
			existing.setDescription(prop.getDescription());
		}
		if (prop.getValue() != null) {
			existing.setValue(prop.getValue());
		}

		final String query = "UPDATE CFCONFIG.SYSTEM_PROPS SET NAME = ?, DESCRIPTION = ?, \"VALUE\" = ? WHERE STEREOTYPE = ?";
		new DAOHandler<Object, Object>() {
			@Override
			protected Object execute(Connection conn) throws DAOException {
				PreparedStatement st = null;
				try {
					_logger.fine(query);
					st = conn.prepareStatement(query);
					int pos = 1;
					DBManager.setString(st, pos++, existing.getName());
					DBManager.setString(st, pos++, existing.getDescription());
					DBManager.setString(st, pos++, existing.getValue());
					DBManager.setString(st, pos++, existing.getStereotype());
					st.executeUpdate();
					return null;
				} catch (SQLException e) {
					throw toDAOException(e, methodName, query);
				} finally {
					DBManager.close(st);
				}
			}
		}.run(methodName);

		_logger.exiting(CLS, methodName);
	}

	/**
	 * Removes the property with this stereotype; a stereotype not in use changes nothing.
	 */
	public static void delete(ULocale locale, final String stereotype) throws DAOException {
		final String methodName = "delete";
		_logger.entering(CLS, methodName, new Object[] { locale, stereotype });

		final String query = "DELETE FROM CFCONFIG.SYSTEM_PROPS WHERE STEREOTYPE = ?";
		new DAOHandler<Object, Object>() {
			@Override
			protected Object execute(Connection conn) throws DAOException {
				PreparedStatement st = null;
				try {
					_logger.fine(query);
					st = conn.prepareStatement(query);
					DBManager.setString(st, 1, stereotype);
					st.executeUpdate();
					return null;
				} catch (SQLException e) {
					throw toDAOException(e, methodName, query);
				} finally {
					DBManager.close(st);
				}
			}
		}.run(methodName);

		_logger.exiting(CLS, methodName);
	}

	private static List<SystemPropertyPOJO> select(Connection conn, String methodName, String query, String stereotype) throws DAOException {
		List<SystemPropertyPOJO> result = new ArrayList<SystemPropertyPOJO>();
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			if (stereotype != null) {
				DBManager.setString(st, 1, stereotype);
			}
			rs = st.executeQuery();
			while (rs.next()) {
				int pos = 1;
				SystemPropertyPOJO sp = new SystemPropertyPOJO();
				sp.setId(rs.getLong(pos++));
				sp.setName(DBManager.getString(rs, pos++));
				sp.setDescription(DBManager.getString(rs, pos++));
				sp.setValue(DBManager.getString(rs, pos++));
				sp.setStereotype(DBManager.getString(rs, pos++));
				sp.setTimestamp(StringUtils.convertToISOFormat(DBManager.getGeneratedTimestamp(rs, pos++)));
				result.add(sp);
			}
		} catch (SQLException e) {
			throw toDAOException(e, methodName, query);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		return result;
	}

	/**
	 * A value too long for its column is DATABASE_INPUT_TOO_LARGE_ERROR, anything else
	 * DATABASE_ERROR.
	 */
	private static DAOException toDAOException(SQLException e, String methodName, String query) throws DAOException {
		Utils.logException(_logger, CLS, methodName, query, e);
		if (e instanceof SQLDataException) {
			return new DAOException(CFReason.DATABASE_INPUT_TOO_LARGE_ERROR, "SystemProperty");
		}
		DBManager.checkAccessFailure(e);
		return new DAOException(CFReason.DATABASE_ERROR);
	}
}
