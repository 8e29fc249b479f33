package com.ibm.fci.session;

import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.SessionLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.DataServiceImpl;
import com.ibm.fci.rest.ForbiddenException;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.fci.rest.ServiceConfiguration;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The per-user session entries of the UI (CFCONFIG.SESSION_SETTINGS): each entry belongs to the user who
 * stored it and holds the settings of one namespace. A user reads, changes and deletes only its own
 * entries; the query for all entries answers those of every user.
 */
public class SessionDataService extends DataServiceImpl {

	private static final ISSLogger logger = SessionLogger.singleton();

	private static volatile SessionDataService singleton;

	private final SessionJdbcUtils jdbc;

	private SessionDataService() {
		jdbc = SessionJdbcUtils.singleton();
	}

	public static SessionDataService singleton() {
		if (singleton == null) {
			synchronized (SessionDataService.class) {
				if (singleton == null) {
					singleton = new SessionDataService();
				}
			}
		}
		return singleton;
	}

	/**
	 * The entries of all users.
	 */
	@Override
	public List<IData> get(ULocale locale, Principal principal, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		return query(SessionJdbcUtils.SQL_SELECT_ALL);
	}

	/**
	 * The caller's entries in the query's namespace, or all its entries when the query has none.
	 */
	@Override
	public List<IData> get(ULocale locale, Principal principal, IData query)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		if (!(query instanceof SessionSettings)) {
			throw new BadRequestException();
		}
		String namespace = ((SessionSettings) query).getNamespace();
		if (namespace == null) {
			return query(SessionJdbcUtils.SQL_SELECT_BY_UID, principal.getName());
		}
		return query(SessionJdbcUtils.SQL_SELECT_BY_NAMESPACE, principal.getName(), namespace);
	}

	@Override
	public IData get(ULocale locale, Principal principal, int id)
			throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException {
		SessionSettings entry = own(principal, id);
		if (entry == null) {
			throw new NotFoundException();
		}
		return entry;
	}

	/**
	 * Stores a new entry of the caller and answers it with its id; an entry without namespace is a bad
	 * request.
	 */
	@Override
	public IData create(ULocale locale, Principal principal, IData obj)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		final String fn = "create";
		if (!(obj instanceof SessionSettings) || ((SessionSettings) obj).getNamespace() == null) {
			throw new BadRequestException();
		}
		SessionSettings entry = (SessionSettings) obj;
		entry.setUid(principal.getName());
		try {
			logger.traceEntry(this, fn);
			int id = jdbc.insert(entry);
			return jdbc.query(SessionJdbcUtils.SQL_SELECT_BY_ID, Integer.valueOf(id)).get(0);
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}

	/**
	 * Stores the namespace and settings of the caller's entry with the id and answers it as stored. An
	 * entry without id or namespace is a bad request, an id that is not stored is not found.
	 */
	@Override
	public IData update(ULocale locale, Principal principal, IData obj)
			throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException {
		final String fn = "update";
		if (!(obj instanceof SessionSettings) || ((SessionSettings) obj).getId() == null
				|| ((SessionSettings) obj).getNamespace() == null) {
			throw new BadRequestException();
		}
		SessionSettings entry = (SessionSettings) obj;
		if (own(principal, entry.getId()) == null) {
			throw new NotFoundException();
		}
		try {
			logger.traceEntry(this, fn);
			jdbc.execute(SessionJdbcUtils.SQL_UPDATE, entry.getNamespace(), entry.settingsToString(), entry.getId());
			return jdbc.query(SessionJdbcUtils.SQL_SELECT_BY_ID, entry.getId()).get(0);
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}

	@Override
	public void delete(ULocale locale, Principal principal, int id) throws ForbiddenException, InternalServerErrorException {
		final String fn = "delete";
		if (own(principal, id) != null) {
			try {
				logger.traceEntry(this, fn);
				jdbc.execute(SessionJdbcUtils.SQL_DELETE, Integer.valueOf(id));
			} catch (SQLException e) {
				logger.exception(this, fn, e);
				throw new InternalServerErrorException(e);
			} finally {
				logger.traceExit(this, fn);
			}
		}
	}

	/**
	 * The entry with the id, null when there is none; an entry of another user is forbidden.
	 */
	private SessionSettings own(Principal principal, int id) throws ForbiddenException, InternalServerErrorException {
		List<IData> entries = query(SessionJdbcUtils.SQL_SELECT_BY_ID, Integer.valueOf(id));
		if (entries.isEmpty()) {
			return null;
		}
		SessionSettings entry = (SessionSettings) entries.get(0);
		if (!principal.getName().equals(entry.getUid())) {
			throw new ForbiddenException("The session entry " + id + " is not one of " + principal.getName());
		}
		return entry;
	}

	private List<IData> query(String sql, Object... params) throws InternalServerErrorException {
		final String fn = "get";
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
}
