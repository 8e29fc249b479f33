/*
 * Serves lookup-table rows as GenericTypePOJO values, either from SELECT text built from a
 * BaseLookupType's table, id column and optional extra column, or by handing the call to a
 * delegator class found by reflection. Each public method without a connection wraps its
 * connection-taking overload in a DAOHandler, whose execute receives the connection. The overloads
 * that take a connection use the caller's connection and close only their own statements and
 * result sets. makeSelect feeds getAll, or getOne with one bound key, and read maps each row by
 * the column positions makeSelect lists. Only getByID can overlay localized text through
 * translate, and delete is the only writer.
 */
package com.ibm.fci.dao.common;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.pojo.BaseLookupType;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.types.TypeCodeDAO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOHandler;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Reads the type-code tables named by a lookup type: each row has an id column (named by the type),
 * NAME, DESCRIPTION, STEREOTYPE, ORDER and, for some types, one additional column. A type that names
 * a delegator class is read by that class instead, through its static getAll(Connection, ULocale,
 * type) and get(Connection, ULocale, type, String|Long) methods. Lookups that find no row return
 * null. The methods without a connection run on one of their own.
 */
public class GenericTypeDAO {

	/**
	 * Passed as the source class to every entering, exiting and exception log call below.
	 */
	private static final String CLS = GenericTypeDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(GenericTypeDAO.class.getPackage().getName());

	public static List<GenericTypePOJO> getAll(final BaseLookupType type) throws DAOException {
		return new DAOHandler<Object, List<GenericTypePOJO>>() {
			@Override
			protected List<GenericTypePOJO> execute(Connection conn) throws DAOException {
				return getAll(conn, type);
			}
		}.run("getAll");
	}

	/**
	 * The cast is unchecked because delegate returns Object; it checks that the delegator method
	 * returns List but never checks the element type.
	 */
	@SuppressWarnings("unchecked")
	public static List<GenericTypePOJO> getAll(Connection conn, BaseLookupType type) throws DAOException {
		final String methodName = "getAll";
		_logger.entering(CLS, methodName, new Object[] { conn, type });

		// The delegator path returns early, so makeSelect and read are never used for such a type.
		if (type.hasDelegator()) {
			// No key is passed, so the argument sets tried are (conn, null, type) and then (conn,
			// null).
			List<GenericTypePOJO> result = (List<GenericTypePOJO>) delegate(type, "getAll", conn, null);
			_logger.exiting(CLS, methodName, result);
			return result;
		}

		// A table with no rows gives an empty list here, not null as the single-row lookups give.
		List<GenericTypePOJO> result = new ArrayList<GenericTypePOJO>();
		String query = makeSelect(type);
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			rs = st.executeQuery();
			// makeSelect has no ORDER BY, so ORDER is only read into the pojo and does not sort
			// the list.
			while (rs.next()) {
				result.add(read(rs, type));
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			// The exception is passed to DBManager.checkAccessFailure before the generic
			// DATABASE_ERROR is thrown.
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}

		_logger.exiting(CLS, methodName, result);
		return result;
	}

	public static GenericTypePOJO getByID(final BaseLookupType type, final Long id) throws DAOException {
		return new DAOHandler<Object, GenericTypePOJO>() {
			@Override
			protected GenericTypePOJO execute(Connection conn) throws DAOException {
				// The locale is null, so this form never translates.
				return getByID(conn, type, null, id);
			}
		}.run("getByID");
	}

	public static GenericTypePOJO getByID(Connection conn, BaseLookupType type, Long id) throws DAOException {
		return getByID(conn, type, null, id);
	}

	/**
	 * The locale is handed to a delegator; a row read here takes the name and description of the
	 * locale's language table (TypeCodeDAO) where they are not blank.
	 */
	public static GenericTypePOJO getByID(Connection conn, BaseLookupType type, ULocale locale, Long id) throws DAOException {
		final String methodName = "getByID";
		_logger.entering(CLS, methodName, new Object[] { conn, type, locale, id });

		GenericTypePOJO result = null;
		if (type.hasDelegator()) {
			// The key is a Long, so the delegator's get must take a Long, or a supertype of it,
			// last, as in (conn, locale, type, 5L).
			result = (GenericTypePOJO) delegate(type, "get", conn, locale, id);
		} else {
			// With an id column named X this ends "FROM table A WHERE A.X = ?", and getOne binds
			// the id as a long.
			result = getOne(conn, type, methodName, makeSelect(type) + " WHERE A." + type.getIdString() + " = ?", id);
			// Only a found row with a locale is translated; a null locale keeps the base table
			// text.
			if (result != null && locale != null) {
				translate(conn, type, locale, result);
			}
		}

		_logger.exiting(CLS, methodName, result);
		return result;
	}

	public static GenericTypePOJO getByStereotype(final BaseLookupType type, final String stereotype) throws DAOException {
		return new DAOHandler<Object, GenericTypePOJO>() {
			@Override
			protected GenericTypePOJO execute(Connection conn) throws DAOException {
				return getByStereotype(conn, type, stereotype);
			}
		}.run("getByStereotype");
	}

	public static GenericTypePOJO getByStereotype(Connection conn, BaseLookupType type, String stereotype) throws DAOException {
		final String methodName = "getByStereotype";
		_logger.entering(CLS, methodName, new Object[] { conn, type, stereotype });

		GenericTypePOJO result = null;
		if (type.hasDelegator()) {
			// A String key selects a get overload whose last parameter accepts a String.
			result = (GenericTypePOJO) delegate(type, "get", conn, null, stereotype);
		} else {
			result = getOne(conn, type, methodName, makeSelect(type) + " WHERE A.STEREOTYPE = ?", stereotype);
		}

		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Deletes one row of a modifiable type table. A row still referenced by other tables is refused
	 * by the database.
	 */
	public static void delete(ULocale locale, final BaseLookupType type, final Long id) throws DAOInputException, DAOException {
		final String methodName = "delete";
		_logger.entering(CLS, methodName, new Object[] { locale, type, id });

		// Checked before the DAOHandler runs, so a read-only table never reaches the database.
		if (!type.isModifiable()) {
			throw new DAOInputException(CFReason.TABLE_NOT_MODIFIABLE, type.getTable());
		}

		// Unlike makeSelect, this uses no alias, so the id column is named bare.
		final String query = "DELETE FROM " + type.getTable() + " WHERE " + type.getIdString() + " = ?";
		Integer count = new DAOHandler<Object, Integer>() {
			@Override
			protected Integer execute(Connection conn) throws DAOException {
				PreparedStatement st = null;
				try {
					_logger.fine(query);
					st = conn.prepareStatement(query);
					DBManager.setLong(st, 1, id);
					return st.executeUpdate();
				} catch (SQLIntegrityConstraintViolationException e) {
					Utils.logException(_logger, CLS, methodName, query, e);
					throw new DAOException(CFReason.DATABASE_CONSTRAINT_VIOLATION, type.getTable());
				} catch (SQLException e) {
					Utils.logException(_logger, CLS, methodName, query, e);
					DBManager.checkAccessFailure(e);
					throw new DAOException(CFReason.DATABASE_ERROR);
				} finally {
					DBManager.close(st);
				}
			}
		}.run(methodName);

		// run returns execute's update count; zero rows means no row has this id, reported with
		// the id's text.
		if (count.intValue() == 0) {
			throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, String.valueOf(id));
		}
		_logger.exiting(CLS, methodName);
	}

	/**
	 * SELECT A.id, A.NAME, A.DESCRIPTION, A.STEREOTYPE, A.ORDER [, A.additional] FROM table A
	 */
	private static String makeSelect(BaseLookupType type) {
		StringBuilder sb = new StringBuilder(200);
		// ORDER is quoted because it is an SQL reserved word.
		sb.append("SELECT A.").append(type.getIdString()).append(", A.NAME, A.DESCRIPTION, A.STEREOTYPE, A.\"ORDER\"");
		// The extra column is appended last, so read finds it at position 6.
		if (type.getAdditionalField() != null) {
			sb.append(", A.").append(type.getAdditionalField());
		}
		sb.append(" FROM ").append(type.getTable()).append(" A");
		return sb.toString();
	}

	private static GenericTypePOJO getOne(Connection conn, BaseLookupType type, String methodName, String query, Object key) throws DAOException {
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			// A Long key binds as a number; any other key is bound as a String.
			if (key instanceof Long) {
				DBManager.setLong(st, 1, (Long) key);
			} else {
				DBManager.setString(st, 1, (String) key);
			}
			rs = st.executeQuery();
			// The stereotype and the id are unique in a type table, so only the first row is read.
			return rs.next() ? read(rs, type) : null;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
	}

	private static void translate(Connection conn, BaseLookupType type, ULocale locale, GenericTypePOJO pojo) throws DAOException {
		String langTable = TypeCodeDAO.getLangTableName(conn, locale);
		// A null name means the locale has no language table, so the pojo keeps its base text.
		if (langTable == null) {
			return;
		}
		// Rows are keyed by the base table's name in SOURCE and the row id in CODE_ID.
		String query = "SELECT B.NAME, B.DESCRIPTION FROM " + langTable + " B WHERE B.SOURCE = ? AND B.CODE_ID = ?";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = conn.prepareStatement(query);
			st.setString(1, type.getTable());
			DBManager.setLong(st, 2, pojo.getId());
			rs = st.executeQuery();
			// Only the first match is used, and each column is applied only when not blank; a
			// blank NAME with a set DESCRIPTION replaces only the description.
			if (rs.next()) {
				if (!StringUtils.isBlank(rs.getString(1))) {
					pojo.setName(rs.getString(1));
				}
				if (!StringUtils.isBlank(rs.getString(2))) {
					pojo.setDescription(rs.getString(2));
				}
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, "translate", query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
	}

	private static GenericTypePOJO read(ResultSet rs, BaseLookupType type) throws SQLException {
		// Positions follow makeSelect: id 1, name 2, description 3, stereotype 4, order 5, extra
		// column 6.
		int pos = 1;
		GenericTypePOJO pojo = new GenericTypePOJO();
		pojo.setId(DBManager.getLong(rs, pos++));
		pojo.setName(DBManager.getString(rs, pos++));
		pojo.setDescription(DBManager.getString(rs, pos++));
		pojo.setStereotype(DBManager.getString(rs, pos++));
		pojo.setOrder(DBManager.getInt(rs, pos++));
		if (type.getAdditionalField() != null) {
			pojo.setAdditionalData(DBManager.getString(rs, pos++));
		}
		return pojo;
	}

	/**
	 * Calls the public static method of the type's delegator with this name whose parameters take
	 * (conn, locale, type[, key]), or (conn, locale, key) for a delegator that serves one table only.
	 */
	private static Object delegate(BaseLookupType type, String methodName, Connection conn, ULocale locale, Object... key) throws DAOException {
		// Both argument layouts are built up front: (conn, locale, type, key...) and the same
		// without type.
		Object[] withType = new Object[3 + key.length];
		withType[0] = conn;
		withType[1] = locale;
		withType[2] = type;
		System.arraycopy(key, 0, withType, 3, key.length);
		Object[] withoutType = new Object[2 + key.length];
		withoutType[0] = conn;
		withoutType[1] = locale;
		System.arraycopy(key, 0, withoutType, 2, key.length);

		try {
			Class<?> delegator = Class.forName(type.getDelegator());
			// The layout with the type is tried against every method first, so a delegator
			// offering both forms is called with the type.
			for (Object[] args : new Object[][] { withType, withoutType }) {
				// getMethods lists public methods, inherited ones included, in no fixed order, so
				// when two overloads both match, either may be picked.
				for (Method m : delegator.getMethods()) {
					if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers()) && accepts(m.getParameterTypes(), args)
							&& (m.getReturnType() == List.class || m.getReturnType() == GenericTypePOJO.class)) {
						// The receiver is null because only static methods pass the check above.
						return m.invoke(null, args);
					}
				}
			}
		} catch (InvocationTargetException e) {
			// A DAOException raised by the delegator reaches the caller unchanged; any other cause
			// is logged and wrapped as UNKNOWN_ERROR carrying its message.
			if (e.getCause() instanceof DAOException) {
				throw (DAOException) e.getCause();
			}
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getCause().getLocalizedMessage() }, e.getCause(), _logger, CLS, methodName);
			throw new DAOException(CFReason.UNKNOWN_ERROR, e.getCause().getLocalizedMessage());
		} catch (ClassNotFoundException | IllegalAccessException e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new DAOException(CFReason.UNKNOWN_ERROR, e.getLocalizedMessage());
		}

		// The guard skips building the message when FINE is off.
		if (_logger.isLoggable(Level.FINE)) {
			_logger.fine("No " + methodName + " method for " + type.getTable() + " in " + type.getDelegator());
		}
		// Reached only when no method matched either argument layout.
		throw new DAOException(CFReason.NO_LOOKUP_DEFINED, type.getTable());
	}

	/**
	 * Lengths must match and each non-null argument must be an instance of its parameter type,
	 * while a null argument fits any non-primitive parameter. A Long key never matches a long
	 * parameter, because isInstance on a primitive class is always false: (conn, null, 5L) fits
	 * (Connection, ULocale, Long) but not (Connection, ULocale, long).
	 */
	private static boolean accepts(Class<?>[] params, Object[] args) {
		if (params.length != args.length) {
			return false;
		}
		for (int i = 0; i < params.length; i++) {
			if (args[i] != null ? !params[i].isInstance(args[i]) : params[i].isPrimitive()) {
				return false;
			}
		}
		return true;
	}
}
