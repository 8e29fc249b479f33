package com.ibm.fci.dao.config;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.G11NUtils;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.BaseLookupType;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.types.TypeCodeDAO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Static access to weight factor lookup tables of any StereotypeLookupType, with two shared caches
 * keyed by type name plus id or stereotype.
 */
public class WeightFactorsDAO {
	public static final String COPYRIGHT=
			"\n\nLicensed Materials - Property of IBM\n\n" +
					"IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
					"IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
					"(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n" +
					"US Government Users Restricted Rights - Use, duplication or\n" +
					"disclosure restricted by GSA ADP Schedule Contract with\n" +
			"IBM Corp.\n\n";
	
	private static final String CLS = WeightFactorsDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(WeightFactorsDAO.class.getPackage().getName());
	private static final String OBJECT_TYPE_STRING = "OBJECT_TYPE_GENERIC_TYPE";
	/**
	 * Entries are added by the lookups and by update, and evicted by update and delete.
	 * ConcurrentHashMap lets callers on many threads share both maps.
	 */
	private static Map<String, GenericTypePOJO> idCache = new ConcurrentHashMap<String, GenericTypePOJO>(1500);
	private static Map<String, GenericTypePOJO> stereotypeCache = new ConcurrentHashMap<String, GenericTypePOJO>(1500);
	
	/**
	 * Returns all weight factors from the table of the given type.
	 * @param conn Connection
	 * @return List of weight factors
	 * @throws DAOException if it encounters an internal error.
	 */
	public static List<GenericTypePOJO> getAll(Connection conn,
			ULocale locale,
			StereotypeLookupType type) throws DAOException {
		String methodName = "getAll";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, "getAll", new Object[] { conn, locale, type });
		}

		ArrayList<GenericTypePOJO> returnList = new ArrayList<GenericTypePOJO>();
		PreparedStatement st = null;
		ResultSet rs = null;
		String query = null;
		try {
			// With no locale there is no language table, and only base names and descriptions are
			// read.
			String tableName = (locale == null) ? null : TypeCodeDAO
					.getLangTableName(conn, locale);

			StringBuilder sb = new StringBuilder(250);
			sb.append("SELECT A.WEIGHT_FACTOR_ID, A.NAME, A.DESCRIPTION, A.STEREOTYPE, A.ORDER, A.VALUE ");

			if (tableName != null) {
				// Append on the Name and Description if there is a language table
				sb.append(", B.NAME, B.DESCRIPTION ");
			}
			sb.append(" FROM ").append(type.getTable()).append(" A ");

			if (tableName != null) {
				// If there is a language table, then outer join on its rows
				// for this table to pick up the translated name and description
				sb.append(" LEFT OUTER JOIN (SELECT C.CODE_ID, C.NAME, C.DESCRIPTION FROM ")
						.append(tableName);
				sb.append(" C WHERE C.SOURCE = '").append(type.getTable())
						.append("' ) AS B ON A.").append(type.getIdString())
						.append(" = B.CODE_ID ");
			}
			query = sb.toString();
			_logger.fine(query);

			st = conn.prepareStatement(query);

			rs = st.executeQuery();
			while (rs.next()) {
				GenericTypePOJO weightFactor = new GenericTypePOJO();
				// Positions follow the SELECT list: id, name, description, stereotype, order,
				// value, then translated name and description at 7 and 8 only when a language
				// table is joined. Any new column must keep these in step.
				int pos = 1;
				
				weightFactor.setId(DBManager.getLong(rs, pos++));
				weightFactor.setName(DBManager.getString(rs, pos++));
				weightFactor.setDescription(DBManager.getString(rs, pos++));
				weightFactor.setStereotype(DBManager.getString(rs, pos++));
				weightFactor.setOrder(DBManager.getInt(rs, pos++));
				BigDecimal value = DBManager.getBigDecimal(rs, pos++);
				// VALUE is kept as BigDecimal text, scale included, so 1.50 is held as "1.50".
				weightFactor.setAdditionalData(value == null ? null : value.toString());

				if (tableName != null) {
					String n = DBManager.getString(rs, pos++);
					// Rows without a translation get NULL from the outer join. Blank translations
					// also keep the base name.
					if (!StringUtils.isBlank(n)) {
						weightFactor.setName(n);
					}

					String d = DBManager.getString(rs, pos++);
					if (!StringUtils.isBlank(d)) {
						weightFactor.setDescription(d);
					}
				}
				returnList.add(weightFactor);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, "getAll", query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		_logger.exiting(CLS, "getAll", returnList);
		return returnList;
	}
	
	/**
	 * Returns the weight factor for the given stereotype value.
	 * @param conn Connection
	 * @param value String stereotype value of the given weight Factor
	 * @return GenericTypePOJO
	 * @throws DAOException
	 */
	public static GenericTypePOJO get(Connection conn,
			ULocale locale,
			StereotypeLookupType type,
			String value)
					throws DAOException {
		String methodName = "get";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, "get", new Object[] { conn,
					locale,
					type,
					value });
		}
		if (value == null) {
			_logger.exiting(CLS, "get", null);
			return null;
		}
		// Trimmed before the key and the bind, so " X " and "X" share one cache entry and one
		// query.
		value = value.trim();

		GenericTypePOJO result = null;

		// As in the lookup by id, the cache holds untranslated entries only: a localized lookup
		// neither reads nor fills it.
		String key = (locale == null) ? WeightFactorsDAO.makeStereotypeCacheKey(type, value) : null;
		result = (key == null) ? null : WeightFactorsDAO.stereotypeCache.get(key);
		if (result != null) {
			_logger.exiting(CLS, "get", result);
			return result;
		}

		PreparedStatement st = null;
		ResultSet rs = null;
		String query = null;
		try {    		
			String tableName = (locale == null) ? null : TypeCodeDAO
					.getLangTableName(conn, locale);

			StringBuilder sb = new StringBuilder(250);
			sb.append("SELECT A.WEIGHT_FACTOR_ID, A.NAME, A.DESCRIPTION, A.STEREOTYPE, A.ORDER, A.VALUE  ");

			if (tableName != null) {
				// Append on the Name and Description if there is a language table
				sb.append(", B.NAME, B.DESCRIPTION ");
			}
			sb.append(" FROM ").append(type.getTable()).append(" A ");

			if (tableName != null) {
				// If there is a language table, then outer join on its rows
				// for this table to pick up the translated name and description
				sb.append(" LEFT OUTER JOIN (SELECT C.CODE_ID, C.NAME, C.DESCRIPTION FROM ")
						.append(tableName);
				sb.append(" C WHERE C.SOURCE = '").append(type.getTable())
						.append("' ) AS B ON A.").append(type.getIdString())
						.append(" = B.CODE_ID ");
			}

			sb.append(" WHERE A.STEREOTYPE = ?");
			query = sb.toString();
			_logger.fine(query);

			st = conn.prepareStatement(query);
			st.setString(1, value);
			rs = st.executeQuery();
			
			// Only the first row is used, since the stereotype is expected to be unique in the
			// table.
			if (rs.next()) {
				result = new GenericTypePOJO();

				int pos = 1;
				result.setId(DBManager.getLong(rs, pos++));
				result.setName(DBManager.getString(rs, pos++));
				result.setDescription(DBManager.getString(rs, pos++));
				result.setStereotype(DBManager.getString(rs, pos++));
				result.setOrder(DBManager.getInt(rs, pos++));
				BigDecimal bdvalue = DBManager.getBigDecimal(rs, pos++);
				result.setAdditionalData(bdvalue == null ? null : bdvalue.toString());
				
				if (tableName != null) {
					String n = DBManager.getString(rs, pos++);
					if (!StringUtils.isBlank(n)) {
						result.setName(n);
					}

					String d = DBManager.getString(rs, pos++);
					if (!StringUtils.isBlank(d)) {
						result.setDescription(d);
					}
				}
				// Only found rows are cached, so a miss queries again on every call.
				if (key != null) {
					WeightFactorsDAO.stereotypeCache.put(key, result);
				}
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, "get", query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		_logger.exiting(CLS, "get", result);
		return result;
	}
	
	/**
	 * Returns the weight factor for the given id.
	 * @param conn Connection
	 * @param id the id of the given weight Factor
	 * @return GenericTypePOJO
	 * @throws DAOException
	 */
	public static GenericTypePOJO get(Connection conn,
			ULocale locale,
			StereotypeLookupType type,
			Long id) throws DAOException {
		String methodName = "get";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, "get", new Object[] { conn,
					locale,
					type,
					id});
		}		
		GenericTypePOJO result = null;

		String key = null;
		// The id cache is used only when no locale is given, because its entries hold untranslated
		// names. Localized lookups always query.
		if (locale == null) {
			key = WeightFactorsDAO.makeIdCacheKey(type, id);
			result = WeightFactorsDAO.idCache.get(key);
			if (result != null) {
				_logger.exiting(CLS, "get", result);
				return result;
			}
		}

		PreparedStatement st = null;
		ResultSet rs = null;
		String query = null;
		try {       		
			String tableName = (locale == null) ? null : TypeCodeDAO
					.getLangTableName(conn, locale);

			StringBuilder sb = new StringBuilder(250);
			sb.append("SELECT A.WEIGHT_FACTOR_ID, A.NAME, A.DESCRIPTION, A.STEREOTYPE, A.ORDER, A.VALUE ");

			if (tableName != null) {
				// Append on the Name and Description if there is a language table
				sb.append(", B.NAME, B.DESCRIPTION ");
			}
			sb.append(" FROM ").append(type.getTable()).append(" A ");

			if (tableName != null) {
				// If there is a language table, then outer join on its rows
				// for this table to pick up the translated name and description
				sb.append(" LEFT OUTER JOIN (SELECT C.CODE_ID, C.NAME, C.DESCRIPTION FROM ")
						.append(tableName);
				sb.append(" C WHERE C.SOURCE = '").append(type.getTable())
						.append("' ) AS B ON A.").append(type.getIdString())
						.append(" = B.CODE_ID ");
			}

			sb.append("  WHERE A.WEIGHT_FACTOR_ID = ?");
			query = sb.toString();
			_logger.fine(query);

			st = conn.prepareStatement(query);
			// The Long is unboxed here, so a null id throws NullPointerException.
			st.setLong(1, id);
			rs = st.executeQuery();
			
			if (rs.next()) {
				result = new GenericTypePOJO();
				int pos = 1;
				result.setId(DBManager.getLong(rs, pos++));
				result.setName(DBManager.getString(rs, pos++));
				result.setDescription(DBManager.getString(rs, pos++));
				result.setStereotype(DBManager.getString(rs, pos++));
				result.setOrder(DBManager.getInt(rs, pos++));
				BigDecimal bdvalue = DBManager.getBigDecimal(rs, pos++);
				result.setAdditionalData(bdvalue == null ? null : bdvalue.toString());
				
				if (tableName != null) {
					String n = DBManager.getString(rs, pos++);
					if (!StringUtils.isBlank(n)) {
						result.setName(n);
					}

					String d = DBManager.getString(rs, pos++);
					if (!StringUtils.isBlank(d)) {
						result.setDescription(d);
					}
				}
				// key is set only when no locale was given.
				if (key != null) {
					WeightFactorsDAO.idCache.put(key, result);
				}
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, "get", query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		_logger.exiting(CLS, "get", result);
		return result;
	}
	
	/**
	 * Insert a weight Factor and return it with its ID set. The stereotype value must be unique.
	 * @param conn Connection
	 * @param gtp GenericTypePOJO the weight Factor POJO
	 * @return GenericTypePOJO the weight Factor POJO
	 * @throws DAOException
	 * 		   DAOInputException
	 */
	public static GenericTypePOJO insert(Connection conn,
			ULocale locale,
			StereotypeLookupType type,
			GenericTypePOJO gtp,
			boolean ignoreDuplicateKeyException) throws DAOException, DAOInputException {
		String methodName = "insert";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, "insert", new Object[] { conn,
					type,
					gtp,
					ignoreDuplicateKeyException });
		}

		// Unmodifiable tables are rejected before any SQL runs.
		if (!type.isModifiable()) {
			throw new DAOInputException(CFReason.TABLE_NOT_MODIFIABLE,
					new Object[] { type.getTable() });
		}

		String stereotype = gtp.getStereotype();
		// After trimming, the stereotype must be 1 to 50 characters. All-blank or 51 characters is
		// rejected.
		if ((stereotype == null) || (stereotype.trim().length() == 0) ||
				stereotype.trim().length() > 50) {
			throw new DAOInputException(CFReason.STEREOTYPE_NOT_VALID,
					new Object[] { stereotype });
		}

		StringBuilder sb = new StringBuilder(200);
		sb.append("INSERT INTO ");
		sb.append(type.getTable());
		sb.append(" (name, description, stereotype, order, value) values (?,?,?,?,?)");
		String query = sb.toString();
		_logger.fine(query);

		PreparedStatement stmt = null;
		ResultSet rsKeys = null;
		try {
			stmt = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			// Truncate 'name' and 'description'
			gtp.setName(StringUtils.truncate(gtp.getName(), 100));
			gtp.setDescription(StringUtils.truncate(gtp.getDescription(), 2000));
			int pos = 1;
			DBManager.setString(stmt, pos++, gtp.getName());
			DBManager.setString(stmt, pos++, gtp.getDescription());
			// Stored trimmed, while the caller's POJO keeps the untrimmed stereotype.
			DBManager.setString(stmt, pos++, gtp.getStereotype().trim());
			DBManager.setInt(stmt, pos++, gtp.getOrder());
			// A null value is stored as 1. Text that is not a number makes the BigDecimal
			// constructor throw NumberFormatException, which none of the SQLException handlers
			// catch.
			DBManager.setBigDecimal(stmt, pos++, gtp.getAdditionalData() == null ? BigDecimal.ONE : new BigDecimal(gtp.getAdditionalData()));
			
			stmt.executeUpdate();

			rsKeys = stmt.getGeneratedKeys();
			// The generated key is read from the first row and set on gtp before the type code row
			// is added on the same connection.
			rsKeys.next();
			gtp.setId(new Long(rsKeys.getLong(1)));
			TypeCodeDAO.insert(conn, locale, type.getTable(), gtp.getId());
		} catch (SQLDataException e) {
			StringBuilder columnValue = new StringBuilder(200);

			columnValue.append("STEREOTYPE").append("(").append(gtp.getStereotype())
			.append(")");
			throw new DAOInputException(CFReason.COLUMN_VALUES_TOO_LONG,
					new Object[] { columnValue.toString() });
		} catch (SQLIntegrityConstraintViolationException e) {
			Utils.logException(_logger, CLS, "insert", query, e);
			throw new DAOInputException(CFReason.DATABASE_CONSTRAINT_VIOLATION, new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, "insert", query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rsKeys);
			DBManager.close(stmt);
		}
		_logger.exiting(CLS, "insert", gtp);
		return gtp;
	}

	/**
	 * Update the weight Factor. The stereotype value must be unique.
	 * @param conn Connection.
	 * @param gtp GenericTypePOJO
	 * @return GenericTypePOJO
	 * @throws DAOException
	 * 		   DAOInputException
	 */
	public static GenericTypePOJO update(Connection conn,
			StereotypeLookupType type,
			GenericTypePOJO gtp) throws DAOException,
	DAOInputException {
		String methodName = "update";
		_logger.entering(CLS, methodName, new Object[]{conn, gtp});
		// Loads the stored row without a locale, from or into the id cache. Both old keys are
		// evicted before the write, so an old stereotype no longer resolves after it is changed.
		GenericTypePOJO existing = WeightFactorsDAO.get(conn, null, type, gtp.getId());
		if (existing != null) {
			WeightFactorsDAO.idCache.remove(makeIdCacheKey(type, existing.getId()));
			WeightFactorsDAO.stereotypeCache.remove(makeStereotypeCacheKey(type, existing.getStereotype()));
		} else {
			// With no stored row, gtp is merged onto itself, the UPDATE matches no row and
			// OBJECT_NOT_FOUND is thrown below.
			existing = gtp;
		}
		// Null fields in gtp keep the stored values, so a field cannot be cleared to null here.
		WeightFactorsDAO.mergeUpdatedAttributes(gtp, existing);
		StringBuilder sb = new StringBuilder(200);
		sb.append("UPDATE ");
		sb.append(type.getTable());
		sb.append(" SET (NAME, DESCRIPTION, STEREOTYPE, ORDER, VALUE) = (?, ?, ?, ?, ?) WHERE ");
		sb.append(type.getIdString());
		sb.append(" = ?");
		String query = sb.toString();
		PreparedStatement stmt = null;
		try {
			_logger.fine(query);
			stmt = conn.prepareStatement(query);
			int pos = 1;
			// Truncate 'name' and 'description'
			existing.setName(StringUtils.truncate(existing.getName(), 100));
			existing.setDescription(StringUtils.truncate(existing.getDescription(), 2000));
			DBManager.setString(stmt, pos++, existing.getName());
			DBManager.setString(stmt, pos++, existing.getDescription());
			DBManager.setString(stmt, pos++, existing.getStereotype());
			DBManager.setInt(stmt, pos++, existing.getOrder());
			// A null value is written as 1, the same as in insert.
			DBManager.setBigDecimal(stmt, pos++, existing.getAdditionalData() == null ? BigDecimal.ONE : new BigDecimal(existing.getAdditionalData()));
			DBManager.setLong(stmt, pos++, existing.getId());
			
			if (stmt.executeUpdate() == 0) {
				throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, String.valueOf(existing.getId()));
			}
			// The caches are refilled only after the UPDATE changed the row. On failure both keys
			// stay evicted and the next get reloads.
			WeightFactorsDAO.stereotypeCache.put(makeStereotypeCacheKey(type, existing.getStereotype()), existing);
			WeightFactorsDAO.idCache.put(makeIdCacheKey(type, existing.getId()), existing);
			_logger.exiting(CLS, "update");
			return existing;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, "update", query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(stmt);
		}
	}

	/**
	 * Delete the weight Factor
	 * @param locale the ULocale
	 * @param type the StereotypeLookupType
	 * @param id the id of the weight factor to delete
	 * @throws DAOException 
	 * 		   DAOInputException
	 */
	public static void delete(ULocale locale, StereotypeLookupType type, Long id) throws DAOInputException, DAOException {
		GenericTypeDAO.delete(locale, type, id);
		// The deleted row must no longer be served from either cache.
		WeightFactorsDAO.idCache.remove(makeIdCacheKey(type, id));
		WeightFactorsDAO.stereotypeCache.values().removeIf(cached -> id.equals(cached.getId()));
	}

	/**
	 * Opens its own connection and always returns it. The updated POJO is discarded. DAO
	 * exceptions pass through, an SQLException from getting the connection becomes DATABASE_ERROR,
	 * and anything else becomes UNKNOWN_ERROR.
	 */
	public static void update(StereotypeLookupType type, GenericTypePOJO gtp) throws DAOException, DAOInputException {
		String methodName = "update";
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			WeightFactorsDAO.update(conn, type, gtp);
		} catch (DAOInputException e) {
			throw e;
		} catch (DAOException e) {
			throw e;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, "update", null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, "update");
			throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * A type named T with id 42 gives "T:42". A null id gives "T:null".
	 */
	private static String makeIdCacheKey(BaseLookupType type, Long id) {
		StringBuffer keyBuffer = new StringBuffer(100);
		keyBuffer.append(type.name()).append(':').append(String.valueOf(id));
		return keyBuffer.toString();
	}
	
	private static String makeStereotypeCacheKey(BaseLookupType type, String stereotype) {
		StringBuffer keyBuffer = new StringBuffer(100);
		keyBuffer.append(type.name()).append(':').append(stereotype);
		return keyBuffer.toString();
	}

	/**
	 * Copies each non-null field of inputPojo onto pojoToUpdate and leaves the rest unchanged.
	 */
	private static void mergeUpdatedAttributes(GenericTypePOJO inputPojo,
			GenericTypePOJO pojoToUpdate) {
		final String methodName = "mergeUpdatedAttributes";
		_logger.entering(CLS, methodName, new Object[]{inputPojo, pojoToUpdate});
		if (inputPojo.getDescription() != null) {
			pojoToUpdate.setDescription(inputPojo.getDescription());
		}
		if (inputPojo.getAdditionalData() != null) {
			pojoToUpdate.setAdditionalData(inputPojo.getAdditionalData());
		}
		if (inputPojo.getName() != null) {
			pojoToUpdate.setName(inputPojo.getName());
		}
		if (inputPojo.getOrder() != null) {
			pojoToUpdate.setOrder(inputPojo.getOrder());
		}
		if (inputPojo.getStereotype() != null) {
			// Trimmed as insert stores it and as the lookups trim their input.
			pojoToUpdate.setStereotype(inputPojo.getStereotype().trim());
		}
		_logger.exiting(CLS, methodName);
	}
}
