/*
 * Exposes REST endpoints under /sessionsettings to read, list, create, update and delete session
 * settings for the calling principal. Each handler resolves a locale with L10NUtils and passes it,
 * with the caller's principal, to the shared data service. Service exceptions are mapped to HTTP
 * status codes through the inherited handleException, and successful bodies carry the inherited
 * noCache header. The create, update and delete handlers wrap the service call in a JTA user
 * transaction that is begun before the call and committed after it. Every catch block in those
 * handlers rolls the transaction back.
 */
package com.ibm.fci.session.rs;

import com.ibm.fci.jta.JtaUtils;
import com.ibm.fci.l10n.L10NUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.SessionLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.ConflictException;
import com.ibm.fci.rest.ForbiddenException;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.IDataService;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.fci.rest.RestResource;
import com.ibm.fci.session.SessionDataService;
import com.ibm.fci.session.SessionSettings;
import com.ibm.icu.util.ULocale;

import io.swagger.annotations.Api;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.UserTransaction;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

@Path("/sessionsettings") 
@Api(hidden = true)
public class SessionResource extends RestResource
{
	public static final String	COPYRIGHT	= "\n\nLicensed Materials - Property of Example Corp\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
	/**
	 * A single static logger is shared by all instances, and every handler's trace entry and exit
	 * goes through it.
	 */
	private static final ISSLogger logger = SessionLogger.singleton(); 
	/**
	 * Assigned once in the constructor from the service singleton; every handler delegates data
	 * access to it through get, create, update or delete.
	 */
	private IDataService	sds	= null;

	/**
	 * Injected by the container but never read; the handlers take the security context as a method
	 * parameter instead.
	 */
	@SuppressWarnings("unused")
	@Context
	private SecurityContext	secContext;
	
	public SessionResource()
	{
		sds = SessionDataService.singleton();
	}
	
	/**
	 * The \\d+ template means only all-digit ids reach this method, so a path such as
	 * /sessionsettings/abc matches no handler here.
	 */
	@GET
	@Path("{id: \\d+}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSessionEntry(@Context SecurityContext sc,
									@HeaderParam("Accept-Language") String acceptLanguage,
									@QueryParam("locale") String locale,
									@PathParam("id") int id )
	{
		final String methodName = "getSessionEntry";
		
		// Read once and reused, so the string building for trace messages is skipped when tracing
		// is off.
		boolean traceEnabled = logger.isTraceEnabled();
		Response result = null;
		
		try {
			logger.traceEntry(this, methodName);
			
			if( traceEnabled ) {
				logger.trace(this, methodName, "id=" + id);
			}
			
			ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
			
			try {
				// The service returns IData and the cast assumes SessionSettings; a
				// ClassCastException would fall to the generic catch and give 500.
				SessionSettings sessionSettings = (SessionSettings)this.sds.get(uLocale, sc.getUserPrincipal(), id);
				result = Response.status(Response.Status.OK).entity(sessionSettings).cacheControl(noCache).build();
			}
			catch( NotFoundException e1 ) {
				// A missing id gives a bare 404 with no body, and handleException is not called
				// for it.
				result = Response.status(Status.NOT_FOUND).build();
			}
			
			if( traceEnabled ) {
				// In the 404 case the entity is null, so the trace shows the status followed by
				// "null".
				logger.trace(this, methodName, "result="+ result.getStatus() + ":" + result.getEntity());
			}
			
		}
		catch (ForbiddenException e) {
			// Format log messages and build the response
			result = handleException(logger, methodName, e, 403);
		}
		catch( Exception e ) {
			// Format log messages and build the response
			result = handleException(logger, methodName, e, 500);
		}
		finally {
			// Runs on every exit path, so each traceEntry is paired with a traceExit even when an
			// exception was handled.
			logger.traceExit(this, methodName);
		}
		return result;
	}

	/**
	 * With neither namespace nor type given, the empty SessionSettings built below is sent as the
	 * query object.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSessionEntries(@Context SecurityContext sc, 
						   		 @HeaderParam("Accept-Language") String acceptLanguage,
						   		 @QueryParam("locale") String locale,
						   		 @QueryParam("type") String queryType,
						   		 @QueryParam("namespace") String namespace )
	{
		final String methodName = "getSessionEntries";
		
		boolean traceEnabled = logger.isTraceEnabled();
		Response result = null;
		
		try {
			logger.traceEntry(this, methodName);
			
			if( traceEnabled ) {
				logger.trace(this, methodName, "type=" + queryType);
				logger.trace(this, methodName, "namespace=" + namespace);
			}
			
			ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

			// Build an entry set to query
			SessionSettings querySettings = new SessionSettings();
			
			// If namespace is specified, retrieve the values in the namespace
			// for user. If namespace is not specified, retrieve the values for
			// the session type.

			if( namespace != null ) {
				// When a namespace is given, queryType is not validated; a type of "all" still
				// wins at the branch below, and the namespace is then ignored.
				querySettings.setNamespace(namespace);
			}
			else {
				if( queryType != null ) {
					// Only "user" and "all" are kept; for example type=admin without a namespace
					// is logged and rewritten to "user", which sends the request down the
					// query-object path.
					if( queryType.equals("user") || queryType.equals("all") )
						; // Allowed
					else {
						logger.trace(this, methodName, "Unrecognized query type: " + queryType + "; defaulting to get all for user");
						queryType = "user";
					}
				}
			}
			
			// Go get the list of entries associated with the query object
			List<SessionSettings> sessionSettingsList = new ArrayList<SessionSettings>();
			// This empty list is never used, because both branches below replace it with the
			// service's list.
			List<IData> dataList = new ArrayList<IData>();
			
			// "all" asks the service for everything visible to the principal, with no query
			// object; any other value, including null, queries with querySettings.
			if( queryType != null && queryType.equals("all") )
				dataList = this.sds.get(uLocale, sc.getUserPrincipal());
			else			
				dataList = this.sds.get(uLocale, sc.getUserPrincipal(), querySettings);
			
			// Need to convert the list to a specific type since the service returned a list of IData types
			for( IData data : dataList ) {
				// Each element is cast one by one; an element of any other IData type raises
				// ClassCastException and turns the whole request into a 500.
				sessionSettingsList.add((SessionSettings)data);
			}
			
			// An empty result still returns 200 with an empty list as the entity, not 404.
			result = Response.status(Response.Status.OK).entity(sessionSettingsList).cacheControl(noCache).build();
			
			if( traceEnabled ) {
				logger.trace(this, methodName, "result="+ result.getStatus() + ":" + result.getEntity());
			}
		}
		catch (ForbiddenException e) {
			// Format log messages and build the response
			result = handleException(logger, methodName, e, 403);
		}
		catch( Exception e ) {
			// Format log messages and build the response
			result = handleException(logger, methodName, e, 500);
		}
		finally {
			logger.traceExit(this, methodName);
		}
		
		return result;
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response addSessionEntry(@Context SecurityContext sc,
				   					@HeaderParam("Accept-Language") String acceptLanguage,
				   					SessionSettings sd )
	{
		final String methodName = "addSessionEntry";
		
		boolean traceEnabled = logger.isTraceEnabled();
		Response result = null;
		// Stays null if getUserTransaction throws, so the rollback calls in the catch blocks may
		// receive null.
		UserTransaction ut = null;
		
		try {
			logger.traceEntry(this, methodName);

			// Only the Accept-Language header feeds the locale for writes; no locale query
			// parameter is read.
			ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);
			// Only BadRequestException is handled inside this try; it rolls back and yields a bare
			// 400, while every other exception reaches the outer catches, which roll back on their
			// own.
			try {
				ut = JtaUtils.getUserTransaction();
				
				// Begin transaction
				ut.begin();
				
				// Create session entry
				sd = (SessionSettings)this.sds.create(uLocale, sc.getUserPrincipal(), sd);

				// Commit
				ut.commit();
			
				// Built only after the commit succeeds; the entity is the object the service
				// returned, which replaced sd. A commit failure skips this line and ends in the
				// 500 path.
				result = Response.status(Response.Status.OK).entity(sd).cacheControl(noCache).build();
			}
			catch( BadRequestException e1 ) {
				// Rollback
				rollback(ut);
				
				result = Response.status(Status.BAD_REQUEST).build();
			}
			
			if( traceEnabled ) {
				logger.trace(this, methodName, "result="+ result.getStatus() + ":" + result.getEntity());
			}
		}
		catch (ForbiddenException e) {
			// Rollback
			rollback(ut);
			
			// Format log messages and build the response
			result = handleException(logger, methodName, e, 403);
		}
		catch( Exception e ) {
			// Rollback
			rollback(ut);
			
			// Format log messages and build the response
			result = handleException(logger, methodName, e, 500);
		}
		finally {
			logger.traceExit(this, methodName);
		}
		
		return result;
	}

	/**
	 * The id in the path is authoritative, because it overwrites any id in the request body before
	 * the update.
	 */
	@PUT
	@Path("{id: \\d+}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateSessionEntry(@Context SecurityContext sc,
						    	  @HeaderParam("Accept-Language") String acceptLanguage,
								  @PathParam("id") int id,
								  SessionSettings sd )
	{
		final String methodName = "updateSessionEntry";

		boolean traceEnabled = logger.isTraceEnabled();
		Response result = null;
		UserTransaction ut = null;
		
		try {
			logger.traceEntry(this, methodName);
			
			if( traceEnabled ) {
				logger.trace(this, methodName, "id=" + id);
			}
			
			ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);
			
			// A missing body gives 400 without ever opening a transaction, so ut stays null.
			if( sd != null ) {
				ut = JtaUtils.getUserTransaction();
				
				// Begin transaction
				ut.begin();
				
				// For example, PUT /sessionsettings/7 with a body carrying id 3 updates entry 7.
				sd.setId(id);
				SessionSettings updatedSettings = (SessionSettings)this.sds.update(uLocale, sc.getUserPrincipal(), sd);
	
				// Commit
				ut.commit();
	
				// The response carries the object the service returned, not the request body.
				result = Response.status(Response.Status.OK).entity(updatedSettings).cacheControl(noCache).build();
			}
			else
				result = Response.status(Status.BAD_REQUEST).build();
			
			if( traceEnabled ) {
				logger.trace(this, methodName, "result="+ result.getStatus() + ":" + result.getEntity());
			}
		}
		catch (ConflictException e) {
			// Rollback
			rollback(ut);

			// ConflictException maps to 409, kept apart from the 400 used for bad or unknown input
			// below.
			result = handleException(logger, methodName, e, 409);
		}
		catch (BadRequestException | NotFoundException e) {
			// Rollback
			rollback(ut);

			// Here NotFoundException is reported as 400, unlike getSessionEntry, which answers 404
			// for a missing id.
			result = handleException(logger, methodName, e, 400);
		}
		catch (ForbiddenException e) {
			// Rollback
			rollback(ut);

			result = handleException(logger, methodName, e, 403);
		}
		catch (Exception e) {
			// Rollback
			rollback(ut);

			result = handleException(logger, methodName, e, 500);
		}
		finally {
			logger.traceExit(this, methodName);
		}

		return result;
	}
	
	/**
	 * Only ForbiddenException gets its own status (403); any other exception is rolled back and
	 * becomes 500.
	 */
	@DELETE
	@Path("{id: \\d+}")
	public Response deleteSessionEntry( @Context SecurityContext sc, 
		       							@HeaderParam("Accept-Language") String acceptLanguage,
		       							@PathParam("id") int id )
	{
		final String methodName = "deleteSessionEntry";

		boolean traceEnabled = logger.isTraceEnabled();
		Response result = null;
		UserTransaction ut = null;
		
		try {
			logger.traceEntry(this, methodName);
			
			if( traceEnabled ) {
				logger.trace(this, methodName, "id=" + id);
			}
			
			ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);
			// Unlike create and update, the transaction is obtained directly in the outer try, so
			// any failure before this line leaves ut null for rollback.
			ut = JtaUtils.getUserTransaction();

			// Begin transaction
			ut.begin();

			// Delete data
			this.sds.delete(uLocale, sc.getUserPrincipal(), id);
			
			// Commit
			ut.commit();

			// A successful delete answers 204 with no body.
			result = Response.status(Response.Status.NO_CONTENT).build();
			
			if( traceEnabled ) {
				// The entity of this 204 response is null, so the trace ends in "null".
				logger.trace(this, methodName, "result="+ result.getStatus() + ":" + result.getEntity());
			}
		}
		catch (ForbiddenException e) {
			// Rollback
			rollback(ut);
			
			// Format log messages and build the response
			result = handleException(logger, methodName, e, 403);
		}
		catch( Exception e ) {
			// Rollback
			rollback(ut);
			
			// Format log messages and build the response
			result = handleException(logger, methodName, e, 500);
		}
		finally {
			logger.traceExit(this, methodName);
		}
		
		return result;
	}
}
