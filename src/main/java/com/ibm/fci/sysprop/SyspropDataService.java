package com.ibm.fci.sysprop;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.SyspropLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.ConflictException;
import com.ibm.fci.rest.DataServiceImpl;
import com.ibm.fci.rest.ForbiddenException;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.fci.rest.ServiceConfiguration;
import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.security.Principal;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;

/**
 * The system properties store: reads and writes the CF.* settings in CFCONFIG.SYSTEM_PROPS, by id or
 * by key (stereotype), and gives the other parts their settings (getAsString, getAsLong ...).
 */
public class SyspropDataService extends DataServiceImpl {

	private static final ISSLogger logger = SyspropLogger.singleton();

	/**
	 * volatile for the double-checked locking in singleton().
	 */
	private static volatile SyspropDataService singleton;

	private final SyspropJdbcUtils jdbc;

	private SyspropDataService() {
		jdbc = SyspropJdbcUtils.singleton();
	}

	public static SyspropDataService singleton() {
		if (singleton == null) {
			synchronized (SyspropDataService.class) {
				if (singleton == null) {
					singleton = new SyspropDataService();
				}
			}
		}
		return singleton;
	}

	/**
	 * Checks that the store can be read for the signed-in user; DAOException when it cannot.
	 */
	public void checkAccess() throws DAOException {
		final String fn = "checkAccess";
		try {
			logger.traceEntry(this, fn);
			jdbc.query(SyspropJdbcUtils.SQL_SELECT_ALL);
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			throw new DAOException(CFReason.DATABASE_ERROR, e.getLocalizedMessage());
		} finally {
			logger.traceExit(this, fn);
		}
	}

	/**
	 * All system properties, ordered by key.
	 */
	@Override
	public List<IData> get(ULocale locale, Principal principal, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		final String fn = "get";
		try {
			logger.traceEntry(this, fn);
			return new ArrayList<IData>(jdbc.query(SyspropJdbcUtils.SQL_SELECT_ALL));
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}

	/**
	 * The system properties with the query's key (stereotype).
	 */
	public List<IData> get(ULocale locale, Principal principal, Sysprop query, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		final String fn = "get";
		try {
			logger.traceEntry(this, fn);
			return new ArrayList<IData>(jdbc.query(SyspropJdbcUtils.SQL_SELECT_BY_STEREOTYPE, query.stereotype));
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}

	public IData get(ULocale locale, Principal principal, int id, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException {
		return getOne(SyspropJdbcUtils.SQL_SELECT_BY_ID, Integer.valueOf(id));
	}

	/**
	 * The system property with the key (stereotype) name.
	 */
	@Override
	public IData get(ULocale locale, Principal principal, String name, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException {
		return getOne(SyspropJdbcUtils.SQL_SELECT_BY_STEREOTYPE, name);
	}

	/**
	 * Stores a new system property and answers it as stored, with its id. A key that is missing
	 * or already stored is a bad request.
	 */
	public IData create(ULocale locale, Principal principal, Sysprop sysprop, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		final String fn = "create";
		try {
			logger.traceEntry(this, fn);
			if (sysprop == null) {
				throw new BadRequestException();
			}
			int id = jdbc.insert(sysprop);
			return jdbc.query(SyspropJdbcUtils.SQL_SELECT_BY_ID, Integer.valueOf(id)).get(0);
		} catch (SQLIntegrityConstraintViolationException e) {
			logger.exception(this, fn, e);
			throw new BadRequestException(e);
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}

	/**
	 * Stores the system property under its id and answers it as stored. An id that is not stored is
	 * not found; a key that another property has is a conflict.
	 */
	public IData update(ULocale locale, Principal principal, Sysprop sysprop, ServiceConfiguration config)
			throws BadRequestException, ConflictException, ForbiddenException, InternalServerErrorException,
			NotFoundException {
		final String fn = "update";
		try {
			logger.traceEntry(this, fn);
			int count = jdbc.execute(SyspropJdbcUtils.SQL_UPDATE, sysprop.name, sysprop.description, sysprop.value,
					sysprop.stereotype, sysprop.id);
			if (count == 0) {
				throw new NotFoundException();
			}
			return jdbc.query(SyspropJdbcUtils.SQL_SELECT_BY_ID, sysprop.id).get(0);
		} catch (SQLIntegrityConstraintViolationException e) {
			logger.exception(this, fn, e);
			throw new ConflictException(e);
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}

	@Override
	public void delete(ULocale locale, Principal principal, int id) throws ForbiddenException, InternalServerErrorException {
		delete(SyspropJdbcUtils.SQL_DELETE_BY_ID, Integer.valueOf(id));
	}

	/**
	 * Deletes the system property with the key (stereotype) name.
	 */
	public void delete(ULocale locale, Principal principal, String name) throws ForbiddenException, InternalServerErrorException {
		delete(SyspropJdbcUtils.SQL_DELETE_BY_STEREOTYPE, name);
	}

	/**
	 * The value of the setting key, or defaultValue when it is not stored or cannot be read.
	 */
	public String getAsString(String key, String defaultValue) {
		final String fn = "getAsString";
		try {
			List<Sysprop> sysprops = jdbc.query(SyspropJdbcUtils.SQL_SELECT_BY_STEREOTYPE, key);
			if (!sysprops.isEmpty() && sysprops.get(0).value != null) {
				return sysprops.get(0).value;
			}
		} catch (SQLException e) {
			logger.exception(this, fn, e);
		}
		return defaultValue;
	}

	/**
	 * The setting key as a number, 0 when it is not stored or not a number.
	 */
	public int getAsInteger(String key) {
		return (int) getAsLong(key);
	}

	public long getAsLong(String key) {
		try {
			return Long.parseLong(getAsString(key, "0").trim());
		} catch (NumberFormatException e) {
			logger.exception(this, "getAsLong", e);
			return 0;
		}
	}

	/**
	 * The setting key as a JSON array, empty when it is not stored or not a JSON array.
	 */
	public JSONArray getAsJsonArray(String key) {
		try {
			return JSONArray.parse(getAsString(key, "[]"));
		} catch (Exception e) {
			logger.exception(this, "getAsJsonArray", e);
			return new JSONArray();
		}
	}

	/**
	 * The setting key as a JSON object, empty when it is not stored or not a JSON object.
	 */
	public JSONObject getAsJsonObject(String key) {
		try {
			return JSONObject.parse(getAsString(key, "{}"));
		} catch (Exception e) {
			logger.exception(this, "getAsJsonObject", e);
			return new JSONObject();
		}
	}

	private IData getOne(String sql, Object key) throws InternalServerErrorException, NotFoundException {
		final String fn = "get";
		try {
			logger.traceEntry(this, fn);
			List<Sysprop> sysprops = jdbc.query(sql, key);
			if (sysprops.isEmpty()) {
				throw new NotFoundException();
			}
			return sysprops.get(0);
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}

	private void delete(String sql, Object key) throws InternalServerErrorException {
		final String fn = "delete";
		try {
			logger.traceEntry(this, fn);
			jdbc.execute(sql, key);
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}
}
