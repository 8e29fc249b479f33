/*
 * Reads the rows of a property type table, whose name comes from the lookup type, together with
 * the stereotype of each row's property form and its enum table name. All three public lookups
 * start from the same select built by makeSelect. The id and stereotype lookups append a WHERE
 * clause with one placeholder. Every lookup runs through query, which binds at most one key and
 * maps each row to a GenericTypePOJO. The single-row lookups return the first mapped row or null.
 * The locale is only logged and never affects the SQL.
 */
package com.ibm.fci.dao.common;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.pojo.BaseLookupType;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Reads property type tables: besides the columns of every type table each property type has a
 * form (PROPERTY_FORM stereotype: string, integer, float, boolean, datetime, enum, url) and, for
 * the enum form, the table holding its values. GenericTypeDAO hands the property type lookups to
 * this class.
 */
public class PropertyTypeDAO {

	private static final String CLS = PropertyTypeDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PropertyTypeDAO.class.getPackage().getName());

	public static List<GenericTypePOJO> getAll(Connection conn, ULocale locale, BaseLookupType type) throws DAOException {
		String methodName = "getAll";
		_logger.entering(CLS, methodName, new Object[] { conn, locale, type });
		// A null key leaves the select without a placeholder to bind. The result is a possibly
		// empty list, never null.
		List<GenericTypePOJO> result = query(conn, type, methodName, makeSelect(type), null);
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	public static GenericTypePOJO get(Connection conn, ULocale locale, BaseLookupType type, String stereotype) throws DAOException {
		String methodName = "get";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, type, stereotype });
		}
		// There is no ORDER BY, so if several rows share the stereotype, the one returned is
		// whichever the database yields first.
		List<GenericTypePOJO> list = query(conn, type, methodName, makeSelect(type) + " WHERE A.STEREOTYPE = ?", stereotype);
		GenericTypePOJO result = list.isEmpty() ? null : list.get(0);
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	public static GenericTypePOJO get(Connection conn, ULocale locale, BaseLookupType type, Long id) throws DAOException {
		String methodName = "get";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, type, id });
		}
		// The id column name comes from the lookup type and is concatenated into the SQL; only the
		// id value itself is bound as a parameter.
		List<GenericTypePOJO> list = query(conn, type, methodName, makeSelect(type) + " WHERE A." + type.getIdString() + " = ?", id);
		GenericTypePOJO result = list.isEmpty() ? null : list.get(0);
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	private static String makeSelect(BaseLookupType type) {
		// The column order here is the order in which query reads the columns with its pos
		// counter, so both must change together. The LEFT OUTER JOIN keeps types that have no
		// form, giving them a null form. ORDER is quoted because it is an SQL keyword.
		return "SELECT A." + type.getIdString() + ", A.NAME, A.DESCRIPTION, A.STEREOTYPE, A.\"ORDER\", F.STEREOTYPE, A.ENUM_TABLE_NAME FROM "
				+ type.getTable() + " A LEFT OUTER JOIN CFFACT.PROPERTY_FORM F ON A.PROPERTY_FORM_ID = F.PROPERTY_FORM_ID";
	}

	private static List<GenericTypePOJO> query(Connection conn, BaseLookupType type, String methodName, String query, Object key)
			throws DAOException {
		List<GenericTypePOJO> result = new ArrayList<GenericTypePOJO>();
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			// The runtime type of the key picks the binder: a Long is bound with setLong, any
			// other non-null key is cast to String, and null binds nothing.
			if (key instanceof Long) {
				DBManager.setLong(st, 1, (Long) key);
			} else if (key != null) {
				DBManager.setString(st, 1, (String) key);
			}
			rs = st.executeQuery();
			while (rs.next()) {
				// pos runs from 1 to 7 in step with the columns listed by makeSelect.
				int pos = 1;
				GenericTypePOJO pojo = new GenericTypePOJO();
				pojo.setId(DBManager.getLong(rs, pos++));
				pojo.setName(DBManager.getString(rs, pos++));
				pojo.setDescription(DBManager.getString(rs, pos++));
				pojo.setStereotype(DBManager.getString(rs, pos++));
				pojo.setOrder(DBManager.getInt(rs, pos++));
				pojo.setForm(DBManager.getString(rs, pos++));
				pojo.setEnumTableName(DBManager.getString(rs, pos++));
				result.add(pojo);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			// After logging, the SQLException goes to DBManager.checkAccessFailure. It is then
			// replaced by a DAOException that carries only the DATABASE_ERROR reason, so the
			// original exception is not attached.
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// This runs on both success and failure; the result set is closed before its
			// statement.
			DBManager.close(rs);
			DBManager.close(st);
		}
		return result;
	}
}
