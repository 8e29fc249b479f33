/*
 * Serves REST endpoints under /sysprops to read, list, create, update and delete sysprop records.
 * Each handler follows the same path: it traces entry and its parameters, puts the
 * i18n-collections header flag into a ServiceConfiguration, resolves a locale from the security
 * context and headers, and then calls the shared SyspropDataService with the caller's principal.
 * Results are serialized to JSON with the base class's mapper and cache-control value. Typed REST
 * exceptions are turned into HTTP statuses through the inherited handleException. Path ids may be
 * numeric or a name: reads and deletes try the numeric form first, while update requires a numeric
 * id.
 */
package com.ibm.fci.sysprop.rs;

import com.ibm.fci.l10n.L10NUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.SyspropLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.ConflictException;
import com.ibm.fci.rest.ForbiddenException;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.fci.rest.RestResource;
import com.ibm.fci.rest.ServiceConfiguration;
import com.ibm.fci.sysprop.Sysprop;
import com.ibm.fci.sysprop.SyspropDataService;
import com.ibm.icu.util.ULocale;

import io.swagger.annotations.Api;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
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
import javax.ws.rs.core.SecurityContext;

/**
 * With hidden = true, generated Swagger documentation leaves these endpoints out, but they can
 * still be called.
 */
@Api(hidden = true)
@Path("/sysprops")
public class SyspropResource extends RestResource {
	public final static String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\n" +
			"Example Compliance Suite PID 5900-A0H\n\n" +
			"Example Compliance Suite, Private PID 5737-E41\n\n" +
			"(C) Copyright Example Corp. 2017  All Rights Reserved\n\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with\n" +
			"Example Corp.\n\n";
	
	// ***********************************************************************************************
	// Global Variables
	// ***********************************************************************************************
	/**
	 * Instance of the logging framework.
	 */
	private static final ISSLogger logger = SyspropLogger.singleton();
	
    // ***********************************************************************************************
    // Instance Variables.
    // ***********************************************************************************************
	/**
     * Data service backing the sysprop endpoints.
     */
	private SyspropDataService syspropDs = null;

	// ***********************************************************************************************
	// Constructor Methods
	// ***********************************************************************************************
	public SyspropResource() {
		super();
		
		// The constructor takes the data service from its singleton accessor. Every handler calls
		// through this field, so it must be set before any request method runs.
		syspropDs = SyspropDataService.singleton();
	}
	
	// ***********************************************************************************************
	// Public Methods
	// ***********************************************************************************************
	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getById(@Context SecurityContext  sc,
							@HeaderParam("Accept-Language") String acceptLanguage,
							@DefaultValue("false") @HeaderParam("IBM-I18n-Collections") Boolean includeI18nCollections,
							@QueryParam("locale") String locale,
							@PathParam("id") String id) {

		final String methodName = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		    
		// Each catch below also assigns this, so any Exception still ends in a built response
		// rather than a thrown one.
		Response response = null;
		
		try {
			logger.traceEntry(this, methodName);				
		
			// The guard skips building the trace strings when tracing is off.
			if (isTraceEnabled) {
				logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
				logger.trace(this, methodName, "id=" + id);
				logger.trace(this, methodName, "locale=" + locale);
				logger.trace(this, methodName, "includeI18nCollections" + includeI18nCollections);
			}
			
			// Process the Configuration
			ServiceConfiguration config = new ServiceConfiguration();
			// The header defaults to false when absent, and the flag reaches the data service only
			// through this configuration object.
			config.put("IBM-I18n-Collections", includeI18nCollections);
			
			// Determine the locale
			ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
			
			// Get the sysprop, by numeric id if possible, otherwise by name
			Sysprop sysprop = null;
			try {
				// An id that parses as an int, such as "42" or "007" (read as 7), uses the numeric
				// lookup. Anything else, such as "abc" or "12a", throws NumberFormatException and
				// falls through to the lookup by name below.
				sysprop = (Sysprop)syspropDs.get(uLocale, sc.getUserPrincipal(), Integer.parseInt(id), config);
			}
			catch (NumberFormatException e) {
				sysprop = (Sysprop)syspropDs.get(uLocale, sc.getUserPrincipal(), id, config);
			}
			
			// Send back the response
			response = Response.status(200).
						entity(jsonMapper.writeValueAsString(sysprop)).
						cacheControl(noCache).
						build();
			
			// The traced entity is the JSON string built above, not the Sysprop object.
			if (isTraceEnabled)
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
		} catch (BadRequestException e) {
			// Each typed exception maps to its own status. The general Exception catch must stay
			// last, because Java rejects a subclass catch placed after its superclass, and it
			// turns everything else into 500.
			response = handleException(logger, methodName, e, 400);
		} catch (ForbiddenException e) {
			response = handleException(logger, methodName, e, 403);
		} catch (InternalServerErrorException e) {
			response = handleException(logger, methodName, e, 500);
		} catch (NotFoundException e) {
			response = handleException(logger, methodName, e, 404);
		} catch (Exception e) {
			response = handleException(logger, methodName, e, 500);
		}
		finally {
			// Exit is traced on every path, including after a handled exception.
			logger.traceExit(this, methodName);
		}
		
		return response;
	}
	
	/**
	 * Lists sysprops at the collection path, optionally narrowed by the stereotype query
	 * parameter, and returns them as a JSON array with status 200.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@Context SecurityContext  sc,
			  				  @HeaderParam("Accept-Language") String acceptLanguage,
			  				  @DefaultValue("false") @HeaderParam("IBM-I18n-Collections") Boolean includeI18nCollections,
			  				  @QueryParam("locale") String locale,
			  				  @QueryParam("stereotype") String stereotype) {

		final String methodName = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		    
		Response response = null;
		
		try {
			logger.traceEntry(this, methodName);				
		
			if (isTraceEnabled) {
				logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
				logger.trace(this, methodName, "locale=" + locale);
				logger.trace(this, methodName, "stereotype=" + stereotype);
				logger.trace(this, methodName, "includeI18nCollections" + includeI18nCollections);
			}
			
			// Process the Configuration
			ServiceConfiguration config = new ServiceConfiguration();
			config.put("IBM-I18n-Collections", includeI18nCollections);
			
			// Determine the locale
			ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

			// Get the sysprops, filtered by stereotype when one is given
			if (stereotype != null) {
				// A Sysprop with only stereotype set is passed as a query object. Any non-null
				// value takes this branch, including the empty string that "?stereotype="
				// produces.
				Sysprop query = new Sysprop();
				query.stereotype = stereotype;
				List<IData> sysprops = syspropDs.get(uLocale, sc.getUserPrincipal(), query, config);
				response = Response.status(200).
							entity(jsonMapper.writeValueAsString(sysprops)).
							cacheControl(noCache).
							build();
			}
			else {
				// Without a stereotype, the overload that takes no query object supplies the full
				// list.
				List<IData> sysprops = syspropDs.get(uLocale, sc.getUserPrincipal(), config);
				response = Response.status(200).
							entity(jsonMapper.writeValueAsString(sysprops)).
							cacheControl(noCache).
							build();
			}

			if (isTraceEnabled)
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
		} catch (BadRequestException e) {
			response = handleException(logger, methodName, e, 400);
		} catch (ForbiddenException e) {
			response = handleException(logger, methodName, e, 403);
		} catch (InternalServerErrorException e) {
			response = handleException(logger, methodName, e, 500);
		} catch (Exception e) {
			response = handleException(logger, methodName, e, 500);
		}
		finally {
			logger.traceExit(this, methodName);
		}
		
		return response;
	}

	/**
	 * Creates a sysprop from the JSON body and returns, with status 200, the object that the data
	 * service's create returns. No locale query parameter is accepted here, so null is passed in
	 * its place when resolving the locale.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response insert(@Context SecurityContext sc,
							   @HeaderParam("Accept-Language") String acceptLanguage,
							   @DefaultValue("false") @HeaderParam("IBM-I18n-Collections") Boolean includeI18nCollections,
							   Sysprop sysprop) {

		final String methodName = "insert";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		    
		Response response = null;
		
		try {
			logger.traceEntry(this, methodName);				
		
			if (isTraceEnabled) {
				logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
				logger.trace(this, methodName, "sysprop=" + sysprop);
				logger.trace(this, methodName, "includeI18nCollections" + includeI18nCollections);
			}
			
			// Process the Configuration
			ServiceConfiguration config = new ServiceConfiguration();
			config.put("IBM-I18n-Collections", includeI18nCollections);
			
			// Determine the locale
			ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);
			
			// The body variable is overwritten with create's result, so the response and the
			// result trace show what create returned rather than the request as received.
			sysprop = (Sysprop)syspropDs.create(uLocale, sc.getUserPrincipal(), sysprop, config);
			
			// Send back the response
			response = Response.status(200).
						entity(jsonMapper.writeValueAsString(sysprop)).
						cacheControl(noCache).
						build();
			
			if (isTraceEnabled)
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
		} catch (BadRequestException e) {
			response = handleException(logger, methodName, e, 400);
		} catch (ForbiddenException e) {
			response = handleException(logger, methodName, e, 403);
		} catch (InternalServerErrorException e) {
			response = handleException(logger, methodName, e, 500);
		} catch (Exception e) {
			response = handleException(logger, methodName, e, 500);
		}
		finally {
			logger.traceExit(this, methodName);
		}
		
		return response;
	}
	
	/**
	 * Updates the sysprop named by the numeric path id. The body must carry the same id, and the
	 * response holds the object returned by the data service's update.
	 */
	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response update(@Context SecurityContext sc,
							   @HeaderParam("Accept-Language") String acceptLanguage,
							   @DefaultValue("false") @HeaderParam("IBM-I18n-Collections") Boolean includeI18nCollections,
							   @PathParam("id") String id, 
							   Sysprop sysprop) {

		final String methodName = "updateSysprop";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		    
		Response response = null;
		
		try {
			logger.traceEntry(this, methodName);				
		
			if (isTraceEnabled) {
				logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
				logger.trace(this, methodName, "id=" + id);
				logger.trace(this, methodName, "sysprop=" + sysprop);
				logger.trace(this, methodName, "includeI18nCollections" + includeI18nCollections);
			}
			
			// Process the Configuration
			ServiceConfiguration config = new ServiceConfiguration();
			config.put("IBM-I18n-Collections", includeI18nCollections);
			
			// Determine the locale
			ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);
			
			// The path id must match the id in the body
			Integer pathId = parseId(id);
			// All four checks must pass: a body, a body id, a numeric path id, and equal values.
			// intValue() compares the numbers, whereas == on two Integer objects would compare
			// references. For example, path "5" with body id 5 updates, while body id 6, a missing
			// body id, or path "abc" (parseId gives null) yields 400.
			if ((sysprop != null)  &&  (sysprop.id != null)  &&  (pathId != null)  &&  (pathId.intValue() == sysprop.id.intValue())) {
				Sysprop updatedSysprop = (Sysprop)syspropDs.update(uLocale, sc.getUserPrincipal(), sysprop, config);
				response = Response.status(200).
							entity(jsonMapper.writeValueAsString(updatedSysprop)).
							cacheControl(noCache).
							build();
			}			
			else {
				// This 400 response has no entity and does not pass through handleException, so
				// nothing is logged for it beyond the result trace.
				response = Response.status(400).
						build();
			}
			
			if (isTraceEnabled)
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
		} catch (BadRequestException e) {
			response = handleException(logger, methodName, e, 400);
		} catch (ConflictException e) {
			// Of all the handlers, only update maps ConflictException, giving 409.
			response = handleException(logger, methodName, e, 409);
		} catch (ForbiddenException e) {
			response = handleException(logger, methodName, e, 403);
		} catch (InternalServerErrorException e) {
			response = handleException(logger, methodName, e, 500);
		} catch (NotFoundException e) {
			response = handleException(logger, methodName, e, 404);
		} catch (Exception e) {
			response = handleException(logger, methodName, e, 500);
		}
		finally {
			logger.traceExit(this, methodName);
		}
		
		return response;
	}
	
	/**
	 * Deletes a sysprop by numeric id or by name and answers 204 with no body when the data
	 * service returns without throwing.
	 */
	@DELETE
	@Path("{id}")
	public Response delete(@Context SecurityContext sc,
							   @HeaderParam("Accept-Language") String acceptLanguage,
							   @PathParam("id") String id) {

		final String methodName = "delete";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		    
		Response response = null;
		
		try {
			logger.traceEntry(this, methodName);				
		
			if (isTraceEnabled) {
				logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
				logger.trace(this, methodName, "id=" + id);
			}
			
			// Determine the locale
			ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);
			
			// Delete by numeric id if possible, otherwise by name
			try {
				// This uses the same numeric-then-name fallback as getById: "42" deletes by number
				// and "abc" deletes by name.
				syspropDs.delete(uLocale, sc.getUserPrincipal(), Integer.parseInt(id));
			}
			catch (NumberFormatException e) {
				syspropDs.delete(uLocale, sc.getUserPrincipal(), id);				
			}
			
			response =  Response.status(204).build();
						
			if (isTraceEnabled)
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
		} catch (ForbiddenException e) {
			// Delete has only these two typed catches, so any exception not matched by them is
			// handled by the general catch and returns 500.
			response = handleException(logger, methodName, e, 403);
		} catch (InternalServerErrorException e) {
			response = handleException(logger, methodName, e, 500);
		} catch (Exception e) {
			response = handleException(logger, methodName, e, 500);
		}
		finally {
			logger.traceExit(this, methodName);
		}
		
		return response;
	}

	// ***********************************************************************************************
	// Private Methods
	// ***********************************************************************************************
	private static Integer parseId(String id) {
		// Returns null instead of throwing for non-numeric text, which lets update treat a
		// name-style path id as a mismatch. A null argument also makes Integer.valueOf throw
		// NumberFormatException, so it yields null as well.
		try {
			return Integer.valueOf(id);
		}
		catch (NumberFormatException e) {
			return null;
		}
	}
}
