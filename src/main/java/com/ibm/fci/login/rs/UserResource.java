/*
 * Serves the logged-in user's own record over REST: GET reads it through the shared
 * UserDataService, and PUT replaces it inside a JTA transaction. Both handlers take the caller's
 * identity from the SecurityContext and resolve a locale from the request for the data service.
 * They write JSON with the inherited jsonMapper and disable caching with noCache. Failures become
 * HTTP responses through the inherited handleException. PUT maps each exception type to its own
 * status and first rolls back any transaction it opened.
 */
package com.ibm.fci.login.rs;

import com.ibm.fci.exceptions.ISSException;
import com.ibm.fci.jta.JtaUtils;
import com.ibm.fci.l10n.L10NUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.LoginLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.ConflictException;
import com.ibm.fci.rest.ForbiddenException;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.fci.rest.RestResource;
import com.ibm.fci.servlet.filter.CSRFToken;
import com.ibm.fci.user.SecurityUtils;
import com.ibm.fci.user.User;
import com.ibm.fci.user.UserDataService;
import com.ibm.fci.user.UserQuery;
import com.ibm.icu.util.ULocale;

import io.swagger.annotations.Api;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.UserTransaction;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * The user resource.
 * 
 * Hidden from the swagger documentation.
 * 
 * GET  /users        - Returns information about the current logged in user
 * PUT  /users/<uid>  - Updates information about the logged in user. The <uid> must match the logged in user.
 */
@Api(hidden=true)
@Path("/users")
public class UserResource extends RestResource {
	public final static String COPYRIGHT = "\n\n" +
			"Licensed Materials - Property of Example Corp\n\n" +
			"Example Product PID 5900-A0H\n\n" +
			"Example Product, Private PID 5737-E41\n\n" +
			"(C) Copyright Example Corp. 2017  All Rights Reserved\n\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with\n" +
			"Example Corp.\n\n";
	
	private static final ISSLogger logger = LoginLogger.singleton();

	/**
	 * Assigned once in the constructor from the singleton, so every request works against the same
	 * data service instance.
	 */
	private UserDataService uds = null;

	/**
	 * Constructor
	 */
	public UserResource() {
		this.uds = UserDataService.singleton();
	}

	/**
	 * GET Returns information about the current logged in user.
	 * 
	 * @param sc security context object
	 * @return the response
	 */
	@GET
	@Produces({ "application/json" })
	public Response get(
			@Context SecurityContext sc,
			@HeaderParam("Accept-Language") String acceptLanguage,
			@QueryParam("locale") String locale) {
		final String methodName = "get";
		// Read once so the trace strings below are only built when tracing is on.
		final boolean isTraceEnabled = logger.isTraceEnabled();

		Response response = null;

		try {
			logger.traceEntry(this, methodName);
			if (isTraceEnabled) {
				logger.trace(this, methodName, "sc=" + sc);
				logger.trace(this, methodName, "acceptLanguage= " + acceptLanguage);
				logger.trace(this, methodName, "locale=" + locale);
			}

			List<User> users = new ArrayList<>();

			// The query parameter, Accept-Language header and security context are all passed in,
			// and L10NUtils decides which one wins.
			ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

			Principal principal = sc.getUserPrincipal();

			// Get the user information for the current logged in user
			UserQuery query = new UserQuery();
			// The query is limited to the caller's own uid, so GET can never return another user's
			// record.
			query.addUid(principal.getName());
			List<IData> idatas = uds.get(uLocale, principal, query);

			// Build response
			if (idatas != null && idatas.size() > 0) {
				users.add((User) idatas.get(0));
			}

			// Every successful GET carries a freshly generated token for the principal in a
			// header, next to a list of zero or one users.
			response = Response.status(200)
					.header("IBM-FCI-Token", CSRFToken.generate(principal))
					.entity(jsonMapper.writeValueAsString(users))
					.cacheControl(noCache)
					.build();

			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
			}
		} catch (final InternalServerErrorException e) {
			response = handleException(logger, methodName, e, 500);
		} catch (final Exception e) {
			response = handleException(logger, methodName, e, 500);
		} finally {
			logger.traceExit(this, methodName);
		}

		return response;
	}


	///////////////////////////// User's PUT /////////////////////////////

	@PUT
	@Path("{uid}")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response updateUser(
			@Context SecurityContext sc,
			@HeaderParam("Accept-Language") String acceptLanguage,
			@PathParam("uid") String uid,
			String content) throws ISSException {
		final String methodName = "updateUser";
		final boolean isTraceEnabled = logger.isTraceEnabled();

		Response response = null;
		UserTransaction ut = null;

		try {
			logger.traceEntry(this, methodName);
			if (isTraceEnabled) {
				logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
				logger.trace(this, methodName, "uid=" + uid);
				logger.trace(this, methodName, "content=" + content);
			}

			// No query-parameter override here, so only the header and the security context feed
			// the locale.
			ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);

			// get the user JSON from the REST client
			final User user = jsonMapper.readValue(content, User.class);

			// Check the uids. All three must match.
			String loggedInUser = SecurityUtils.getUserId(sc);
			// Path uid, body uid and authenticated id must agree pairwise. For example, with login
			// "alice", path "alice" and body uid "bob", the second test fails and the answer is
			// 400 without touching data.
			if (user == null
					|| !uid.equals(user.uid)
					|| !loggedInUser.equals(user.uid)
					|| !loggedInUser.equals(uid)) {
				response = Response.status(Response.Status.BAD_REQUEST).build();
			} else {
				// start a transaction
				ut = JtaUtils.getUserTransaction();
				ut.begin();

				// If update throws, commit is skipped and the matching catch rolls back.
				User updatedUser = (User) uds.update(uLocale, sc.getUserPrincipal(), user);
	
				// commit the transaction
				ut.commit();
	
				// The body is the record returned by update, not the one the client sent.
				response = Response.status(200)
						.entity(jsonMapper.writeValueAsString(updatedUser))
						.cacheControl(noCache)
						.build();
			}

			// Both branches above assign response, so it is never null here.
			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
			}
		} catch (final BadRequestException e) {
			rollback(ut);
			response = handleException(logger, methodName, e, 400);
		} catch (final ConflictException e) {
			rollback(ut);
			response = handleException(logger, methodName, e, 409);
		} catch (final ForbiddenException e) {
			rollback(ut);
			response = handleException(logger, methodName, e, 403);
		} catch (final InternalServerErrorException e) {
			rollback(ut);
			response = handleException(logger, methodName, e, 500);
		} catch (final NotFoundException e) {
			rollback(ut);
			response = handleException(logger, methodName, e, 404);
		} catch (final Exception e) {
			rollback(ut);
			response = handleException(logger, methodName, e, 500);
		} finally {
			logger.traceExit(this, methodName);
		}

		return response;
	}
}
