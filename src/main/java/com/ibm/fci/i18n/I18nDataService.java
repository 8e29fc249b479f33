package com.ibm.fci.i18n;

import com.ibm.fci.l10n.L10NUtils;
import com.ibm.fci.logger.I18nLogger;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.ConflictException;
import com.ibm.fci.rest.DataServiceImpl;
import com.ibm.fci.rest.ForbiddenException;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.fci.rest.ServiceConfiguration;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The localized UI strings (CFCONFIG.I18N_RESOURCE): one row per locale, group and key. The locales are
 * those that have strings; "en" is the default locale, which the labels of the other locales fall back to.
 * Locale names are written as L10NUtils normalizes them (lower case, "-": "en", "pt-br").
 */
public class I18nDataService extends DataServiceImpl {

	private static final ISSLogger logger = I18nLogger.singleton();

	private static final String DEFAULT_LOCALE = "en";

	private static volatile I18nDataService singleton;

	private final I18nJdbcUtils jdbc;

	private I18nDataService() {
		jdbc = I18nJdbcUtils.singleton();
	}

	public static I18nDataService singleton() {
		if (singleton == null) {
			synchronized (I18nDataService.class) {
				if (singleton == null) {
					singleton = new I18nDataService();
				}
			}
		}
		return singleton;
	}

	public String getI18nDefaultLocale() {
		return DEFAULT_LOCALE;
	}

	public String getCfmDefaultLocale() {
		return DEFAULT_LOCALE;
	}

	/**
	 * The default locale and the locales that have strings.
	 */
	public Set<String> getCfmAllLocales() {
		Set<String> locales = new TreeSet<String>();
		locales.add(DEFAULT_LOCALE);
		try {
			locales.addAll(jdbc.locales());
		} catch (SQLException e) {
			logger.exception(this, "getCfmAllLocales", e);
		}
		return locales;
	}

	/**
	 * All strings of all locales, in the order they were stored.
	 */
	@Override
	public List<IData> get(ULocale locale, Principal principal, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		return query(I18nJdbcUtils.SQL_SELECT_ALL);
	}

	/**
	 * The strings of the query's groups (any group when none is given), key and locale (with the strings
	 * of its language, e.g. "fr" for "fr-ca").
	 */
	@Override
	public List<IData> get(ULocale locale, Principal principal, IData query)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		if (!(query instanceof I18nQuery)) {
			throw new BadRequestException();
		}
		I18nQuery i18nQuery = (I18nQuery) query;
		StringBuilder where = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		if (i18nQuery.groups != null && !i18nQuery.groups.isEmpty()) {
			where.append(" and resource_group in (").append(String.join(", ", Collections.nCopies(i18nQuery.groups.size(), "?"))).append(")");
			params.addAll(i18nQuery.groups);
		}
		if (i18nQuery.key != null) {
			where.append(" and resource_key=?");
			params.add(i18nQuery.key);
		}
		if (i18nQuery.locale != null) {
			String name = L10NUtils.normalizeLanguageName(i18nQuery.locale);
			where.append(" and locale in (?, ?)");
			params.add(name);
			params.add(L10NUtils.parseLanguageName(name));
		}
		String sql = I18nJdbcUtils.SQL_SELECT + ((where.length() == 0) ? "" : " where" + where.substring(4)) + " order by id";
		return query(sql, params.toArray());
	}

	@Override
	public IData get(ULocale locale, Principal principal, int id)
			throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException {
		List<IData> resources = query(I18nJdbcUtils.SQL_SELECT_BY_ID, Integer.valueOf(id));
		if (resources.isEmpty()) {
			throw new NotFoundException();
		}
		return resources.get(0);
	}

	/**
	 * Stores a new string and answers it with its id. A string without locale, group or key, or one whose
	 * locale, group and key are already stored, is a bad request.
	 */
	@Override
	public IData create(ULocale locale, Principal principal, IData obj)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		final String fn = "create";
		Resource resource = valid(obj);
		try {
			logger.traceEntry(this, fn);
			int id = jdbc.insert(resource);
			return jdbc.query(I18nJdbcUtils.SQL_SELECT_BY_ID, Integer.valueOf(id)).get(0);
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
	 * Stores the string under its id and answers it as stored. An id that is not stored is not found; the
	 * locale, group and key of another string are a conflict.
	 */
	@Override
	public IData update(ULocale locale, Principal principal, IData obj) throws BadRequestException, ConflictException,
			ForbiddenException, InternalServerErrorException, NotFoundException {
		final String fn = "update";
		Resource resource = valid(obj);
		if (resource.id == null) {
			throw new BadRequestException();
		}
		try {
			logger.traceEntry(this, fn);
			int count = jdbc.execute(I18nJdbcUtils.SQL_UPDATE, resource.locale, resource.group, resource.key, resource.value,
					resource.id);
			if (count == 0) {
				throw new NotFoundException();
			}
			return jdbc.query(I18nJdbcUtils.SQL_SELECT_BY_ID, resource.id).get(0);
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
		execute(I18nJdbcUtils.SQL_DELETE_BY_ID, Integer.valueOf(id));
	}

	/**
	 * Deletes the string of the group and key in the locale (or in its language, e.g. "fr" for "fr-ca").
	 */
	public void delete(ULocale locale, Principal principal, String group, String key)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		if (group == null || key == null) {
			throw new BadRequestException();
		}
		String name = L10NUtils.getLocaleLanguageName(L10NUtils.getLocale(locale, principal));
		execute(I18nJdbcUtils.SQL_DELETE_BY_KEY, group, key, name, L10NUtils.parseLanguageName(name));
	}

	/**
	 * The strings of the group and key in all locales; a null group or key matches any.
	 */
	List<Resource> getResources(String group, String key) throws InternalServerErrorException {
		I18nQuery query = new I18nQuery();
		query.groups = (group == null) ? null : Arrays.asList(group);
		query.key = key;
		List<Resource> resources = new ArrayList<Resource>();
		try {
			for (IData resource : get(null, null, query)) {
				resources.add((Resource) resource);
			}
		} catch (BadRequestException | ForbiddenException e) {
			throw new InternalServerErrorException(e);
		}
		return resources;
	}

	private Resource valid(IData obj) throws BadRequestException {
		if (!(obj instanceof Resource)) {
			throw new BadRequestException();
		}
		Resource resource = (Resource) obj;
		if (resource.locale == null || resource.group == null || resource.key == null) {
			throw new BadRequestException();
		}
		resource.locale = L10NUtils.normalizeLanguageName(resource.locale);
		return resource;
	}

	private List<IData> query(String sql, Object... params) throws InternalServerErrorException {
		final String fn = "query";
		try {
			logger.traceEntry(this, fn);
			return new ArrayList<IData>(jdbc.query(sql, params));
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}

	private void execute(String sql, Object... params) throws InternalServerErrorException {
		final String fn = "execute";
		try {
			logger.traceEntry(this, fn);
			jdbc.execute(sql, params);
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}
}
