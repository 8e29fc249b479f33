/*
 * Serves read-only JSON views of authorizations under /authorizations. Each handler first resolves
 * a locale from the security context, the locale query parameter and the Accept-Language header.
 * It then asks the shared AuthorizationDataService for data on behalf of the caller's principal.
 * The result is written as a JSON string with no-cache headers. One handler fetches a single
 * authorization by numeric id. The other returns either every authorization the service gives back
 * for the caller, or only those matching an AuthorizationQuery built from the query parameters.
 * Exceptions go through handleException and return 404 or 500, and trace exit is logged on every
 * path.
 */
package com.ibm.fci.authorization.rs;

import com.ibm.fci.authorization.AuthorizationDataService;
import com.ibm.fci.authorization.AuthorizationQuery;
import com.ibm.fci.l10n.L10NUtils;
import com.ibm.fci.logger.AuthorizationLogger;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.fci.rest.RestResource;
import com.ibm.icu.util.ULocale;

import io.swagger.annotations.Api;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * <p>Authorizations are used to allow users or groups of users access to an object.  Each authorization
 * relates an identity (user, group) to the ability to access a resource (object).</p>
 *
 */
@Api(hidden=true)
@Path("/authorizations")
public class AuthorizationResource extends RestResource {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
	"Acme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
	"(C) Copyright Acme Corp. 2017  All Rights Reserved" + "\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp." + "\n\n"; 
    /**
     * A single static logger, shared by all instances and both handlers.
     */
    private static final ISSLogger logger = AuthorizationLogger.singleton();
    private AuthorizationDataService authorizationDataService = null;

    /**
     * Single-letter identity codes for users and groups. The identityType parameter is copied into
     * the query as given, without being checked against these codes.
     */
    public static final String TYPE_USER = "U";
    public static final String TYPE_GROUP = "G";

	public AuthorizationResource() {
		authorizationDataService = AuthorizationDataService.singleton();
	}

	/**
	 * The \d+ pattern means only all-digit ids reach this method, so a request for
	 * /authorizations/abc does not match it.
	 */
	@GET
	@Path("{id: \\d+}") // Only allow a number for the API.
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@Context SecurityContext sc, @HeaderParam("Accept-Language") String acceptLanguage, 
			@QueryParam("locale") String locale, @PathParam("id") int id) {
		final String methodName = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try {
    		ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
    		IData data = authorizationDataService.get(uLocale, sc.getUserPrincipal(), id);
    		Response response = Response.status(Response.Status.OK).entity(jsonMapper.writeValueAsString(data)).cacheControl(noCache).build();
    		if (isTraceEnabled) logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
    		return response;
		} catch (NotFoundException e) {
			return handleException(logger, methodName, e, 404);
		} catch (Exception e) {
			return handleException(logger, methodName, e, 500);
		} finally {
			// Runs after the response is built or the exception is handled, so exit is traced on
			// both success and error paths.
			logger.traceExit(this, methodName);
		}
	}
	
	/**
	 * Handles /authorizations itself, with no id in the path.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@Context SecurityContext sc, @HeaderParam("Accept-Language") String acceptLanguage, 
			@QueryParam("locale") String locale, @QueryParam("includeGroups") Boolean include_groups,
			@QueryParam("writeAccess") Boolean write_access,
			@QueryParam("identityType") String identity_type, @QueryParam("identity") String identity,
			@QueryParam("resourceId") String resource_id, @QueryParam("resourceType") String resource_type
	) {
		final String methodName = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try {
    		ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
    		if (isTraceEnabled) {
    			logger.trace(this, methodName, "includeGroups=" + include_groups);
    			logger.trace(this, methodName, "identityType=" + identity_type);
    			logger.trace(this, methodName, "resourceId=" + resource_id);
    			logger.trace(this, methodName, "identity=" + identity);
    			logger.trace(this, methodName, "resourceType=" + resource_type);
    			logger.trace(this, methodName, "writeAccess=" + write_access);
    		}
    		List<IData> list = null;
    		// If none of the identity or resource parameters are present
    		if (identity_type==null && identity==null && resource_id==null && resource_type==null) {
    			// Return all authorizations visible to the caller
    			list = authorizationDataService.get(uLocale, sc.getUserPrincipal());
    		} else { // At least one identity or resource parameter was specified.
    			// includeGroups and writeAccess do not count toward choosing this branch. For
    			// example, ?writeAccess=true on its own takes the list-all branch above, and
    			// writeAccess is ignored.
    			AuthorizationQuery authorizationQuery = new AuthorizationQuery();
    	        authorizationQuery.identityType = identity_type;
    	        authorizationQuery.identity = identity;
    	        authorizationQuery.writeAccess = write_access;
    	        // The null check stops a missing Boolean from being unboxed and throwing.
    	        // includeGroups is set only when it is true and an identity is given. With
    	        // includeGroups=true and identityType=G but no identity, the field keeps its
    	        // default.
    	        if (include_groups != null && include_groups && authorizationQuery.identity != null) {
    	            authorizationQuery.includeGroups = include_groups;
    	        }
    	        if (resource_id != null) {
    	            // A non-numeric resourceId throws NumberFormatException. That is caught below
    	            // and returned as a 500.
    	            authorizationQuery.resourceId = Integer.parseInt(resource_id);
    	        }
    	        authorizationQuery.resourceType = resource_type;
    			list = authorizationDataService.get(uLocale, sc.getUserPrincipal(), authorizationQuery);
    		}
    		Response response = Response.status(Response.Status.OK).entity(jsonMapper.writeValueAsString(list)).cacheControl(noCache).build();
    		if (isTraceEnabled) logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
    		return response;
		} catch (Exception e) {
			// This handler has no 404 case, so every failure, including a bad resourceId, is
			// reported as a 500.
			return handleException(logger, methodName, e, 500);
		} finally {
			logger.traceExit(this, methodName);
		}
	}


}
