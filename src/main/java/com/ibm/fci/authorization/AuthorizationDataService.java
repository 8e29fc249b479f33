/*
 * Answers authorization lookups by turning each request into an SQL where clause with bound
 * parameters and passing it to the shared JDBC helper. The query-object get adds one " and ..."
 * fragment per set field, then turns the first " and" into " where". The unfiltered get passes an
 * empty clause, and the id get returns the first row found. With includeGroups, the user's roles
 * and teams widen the identity match. Every read goes through query, which turns SQLException into
 * InternalServerErrorException.
 */
package com.ibm.fci.authorization;

import com.ibm.fci.logger.AuthorizationLogger;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.DataServiceImpl;
import com.ibm.fci.rest.ForbiddenException;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.fci.rest.ServiceConfiguration;
import com.ibm.fci.user.User;
import com.ibm.fci.user.UserDataService;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the authorizations: which identities (users, roles) may use which resources (e.g. theme pages).
 */
public class AuthorizationDataService extends DataServiceImpl {

	private static final ISSLogger logger = AuthorizationLogger.singleton();

	private static volatile AuthorizationDataService singleton;

	private final AuthorizationJdbcUtils jdbc;

	private AuthorizationDataService() {
		jdbc = AuthorizationJdbcUtils.singleton();
	}

	/**
	 * Double-checked locking: the volatile field makes the instance built inside the lock fully
	 * visible to threads that skip the lock.
	 */
	public static AuthorizationDataService singleton() {
		if (singleton == null) {
			synchronized (AuthorizationDataService.class) {
				if (singleton == null) {
					singleton = new AuthorizationDataService();
				}
			}
		}
		return singleton;
	}

	@Override
	public List<IData> get(ULocale locale, Principal principal, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		return query("");
	}

	/**
	 * The authorizations that match every field the query sets. With includeGroups and an identity, the
	 * identity's roles and teams count as the identity too.
	 */
	@Override
	public List<IData> get(ULocale locale, Principal principal, IData query)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		if (!(query instanceof AuthorizationQuery)) {
			throw new BadRequestException();
		}
		AuthorizationQuery authQuery = (AuthorizationQuery) query;
		StringBuilder where = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		if (authQuery.identity != null) {
			List<String> identities = new ArrayList<String>();
			identities.add(authQuery.identity);
			// Boolean.TRUE.equals treats a null includeGroups as false.
			if (Boolean.TRUE.equals(authQuery.includeGroups)) {
				identities.addAll(groups(locale, principal, authQuery.identity));
			}
			where.append(" and identity_name in (").append(String.join(", ", Collections.nCopies(identities.size(), "?"))).append(")");
			params.addAll(identities);
		}
		if (authQuery.identityType != null) {
			where.append(" and identity_type=?");
			params.add(authQuery.identityType);
		}
		if (authQuery.resourceType != null) {
			where.append(" and resource_type=?");
			params.add(authQuery.resourceType);
		}
		if (authQuery.resourceId != null) {
			where.append(" and resource_id=?");
			params.add(authQuery.resourceId);
		}
		if (authQuery.writeAccess != null) {
			where.append(" and write_access=?");
			// The column holds "Y" or "N", not a boolean.
			params.add(authQuery.writeAccess.booleanValue() ? "Y" : "N");
		}
		// substring(4) drops the leading " and" but keeps the space after it, so " and
		// identity_type=?" becomes " where identity_type=?".
		return query((where.length() == 0) ? "" : " where" + where.substring(4), params.toArray());
	}

	@Override
	public IData get(ULocale locale, Principal principal, int id)
			throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException {
		// The helper orders rows by id, so if several rows match, the first one is returned.
		List<IData> auths = query(" where id=?", Integer.valueOf(id));
		if (auths.isEmpty()) {
			throw new NotFoundException();
		}
		return auths.get(0);
	}

	/**
	 * The roles and teams of the user uid; none when the registry does not know it.
	 */
	private List<String> groups(ULocale locale, Principal principal, String uid) throws InternalServerErrorException {
		List<String> groups = new ArrayList<String>();
		try {
			User user = UserDataService.singleton().getByUid(locale, principal, uid);
			groups.addAll(user.getRoles());
			groups.addAll(user.getTeams());
		} catch (NotFoundException e) {
			// An unknown user is logged but not rethrown, so the query still matches the identity
			// itself.
			logger.exception(this, "groups", e);
		}
		return groups;
	}

	private List<IData> query(String where, Object... params) throws InternalServerErrorException {
		// This name appears in the trace and exception logs for every caller of query.
		final String fn = "get";
		try {
			logger.traceEntry(this, fn);
			// The copy is needed because a List<Authorization> cannot be returned as a
			// List<IData>.
			return new ArrayList<IData>(jdbc.query(where, params));
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}
}
