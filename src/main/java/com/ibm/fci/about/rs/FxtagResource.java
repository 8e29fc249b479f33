/*
 * Serves the fxtag list at GET /fxtags and a single fxtag at GET /fxtags/{id}, both as JSON. Each
 * handler resolves a locale from the security context, the locale query parameter and the
 * Accept-Language header. It passes that locale and the user principal to the FxtagDataService
 * singleton held in fds, then writes the result through the inherited JSON mapper into an uncached
 * 200 response. Failures go to the inherited handler with a status code: 404 for NotFoundException
 * on the id lookup, and 500 for anything else.
 */
package com.ibm.fci.about.rs;

import com.ibm.fci.about.FxtagDataService;
import com.ibm.fci.l10n.L10NUtils;
import com.ibm.fci.logger.AboutLogger;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.IDataService;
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
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Hidden from Swagger docs; both GET handlers share the /fxtags root, and the {id} segment selects
 * the single-tag overload.
 */
@Api(hidden = true)
@Path("/fxtags")
public class FxtagResource extends RestResource {

	public static final String COPYRIGHT = "\n\n"
			+"Licensed Materials - Property of Examplesoft\n\n"
			+"Examplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n"
			+"Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
			+"(C) Copyright Examplesoft Ltd. 2017  All Rights Reserved\n\n"
			+"US Government Users Restricted Rights - Use, duplication or\n"
			+"disclosure restricted by GSA ADP Schedule Contract with\n"
			+"Examplesoft Ltd.\n\n";

	private static final ISSLogger logger = AboutLogger.singleton();
	/**
	 * Set in the constructor to the service singleton; the id lookup relies on that when it casts
	 * this field back to FxtagDataService.
	 */
	private IDataService fds = null;

	public FxtagResource() {
		super();
		fds = FxtagDataService.singleton();
	}

    /**
     * <p> Get fxtag list. </p>
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(
    		@Context SecurityContext sc,
    		@HeaderParam(HttpHeaders.ACCEPT_LANGUAGE) String acceptLanguage,
			@QueryParam("locale") String locale) {

		String methodName = "get";
		boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;

		try {
		    logger.traceEntry(this, methodName);
		    // Parameter values are logged only when tracing is on, which spares the string
		    // concatenation otherwise.
		    if (isTraceEnabled) {
		    	logger.trace(this, methodName, "sc="+sc);
		    	logger.trace(this, methodName, "acceptLanguage="+acceptLanguage);
		    	logger.trace(this, methodName, "locale="+locale);
		    }
		    ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
		    List<IData> tags = fds.get(uLocale,sc.getUserPrincipal());
		    // An empty list still yields status 200; only an exception changes the status.
		    response = Response.status(200).entity(jsonMapper.writeValueAsString(tags)).cacheControl(noCache).build();

		    if (isTraceEnabled) {
		    	logger.trace(this, methodName, "result="+response.getStatus()+":"+response.getEntity());
		    }
		    return (response);
		}
		catch (Exception e) {
		    return (handleException(logger, methodName, e, 500));
		}
		finally {
		    logger.traceExit(this, methodName);
		}
    }

    /**
     * <p> Get fxtag by id. </p>
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{id}")
    public Response get(
    		@Context SecurityContext sc,
    		@HeaderParam(HttpHeaders.ACCEPT_LANGUAGE) String acceptLanguage,
			@QueryParam("locale") String locale,
    		@PathParam("id") String id) {

		// Shares the name "get" with the list handler, so in the trace output the two overloads
		// are told apart only by the extra id line.
		String methodName = "get";
		boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;

		try {
		    logger.traceEntry(this, methodName);
		    if (isTraceEnabled) {
		    	logger.trace(this, methodName, "sc="+sc);
		    	logger.trace(this, methodName, "acceptLanguage="+acceptLanguage);
		    	logger.trace(this, methodName, "locale="+locale);
		    	logger.trace(this, methodName, "id="+id);
		    }
		    // Resolved the same way as in the list handler, so one request gets the same locale
		    // from either path.
		    ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
		    // The by-id get is called on the concrete FxtagDataService. The cast holds because the
		    // constructor assigned that class's singleton, e.g. /fxtags/abc passes id "abc" here.
		    IData tag = ((FxtagDataService)fds).get(uLocale,sc.getUserPrincipal(),id);
		    response = Response.status(200).entity(jsonMapper.writeValueAsString(tag)).cacheControl(noCache).build();

		    if (isTraceEnabled) {
		    	logger.trace(this, methodName, "result="+response.getStatus()+":"+response.getEntity());
		    }
		    return (response);
		}
		catch (NotFoundException e) {
		    return (handleException(logger, methodName, e, 404));
		}
		catch (Exception e) {
		    return (handleException(logger, methodName, e, 500));
		}
		finally {
		    // Runs on every exit path, including both error returns.
		    logger.traceExit(this, methodName);
		}
    }	
}
