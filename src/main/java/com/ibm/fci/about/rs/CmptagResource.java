/*
 * Serves GET /cmptags and returns the cmptag list as JSON for the caller's locale and user. Each
 * request resolves a locale from the security context, the locale query parameter and the
 * Accept-Language header. It then asks the shared CmptagDataService singleton for the list and
 * serializes the result with the inherited JSON mapper into an uncached 200 response. Any
 * exception goes to the inherited handler with status 500, and trace entry and exit surround every
 * call.
 */
package com.ibm.fci.about.rs;

import com.ibm.fci.about.CmptagDataService;
import com.ibm.fci.l10n.L10NUtils;
import com.ibm.fci.logger.AboutLogger;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.IDataService;
import com.ibm.fci.rest.RestResource;
import com.ibm.icu.util.ULocale;

import io.swagger.annotations.Api;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * hidden = true keeps this resource out of the generated Swagger documentation.
 */
@Api(hidden = true)
@Path("/cmptags")
public class CmptagResource extends RestResource {
	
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
	 * Typed as the interface. The constructor fills it with the data service singleton, so every
	 * instance reads the same service.
	 */
	private IDataService cds = null;
	
	public CmptagResource() {
		super();
		cds = CmptagDataService.singleton();
	}

    /**
     * <p> Get cmptag list. </p>
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(
    		@Context SecurityContext sc,
    		@HeaderParam(HttpHeaders.ACCEPT_LANGUAGE) String acceptLanguage,
			@QueryParam("locale") String locale) {

		String methodName = "get";
		// Read once, so string building for the trace lines is skipped entirely when tracing is
		// off.
		boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;

		try {
		    logger.traceEntry(this, methodName);
		    if (isTraceEnabled) {
		    	logger.trace(this, methodName, "sc="+sc);
		    	logger.trace(this, methodName, "acceptLanguage="+acceptLanguage);
		    	logger.trace(this, methodName, "locale="+locale);
		    }
		    ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
		    List<IData> tags = cds.get(uLocale,sc.getUserPrincipal());
		    // An empty list still yields status 200; only an exception changes the status.
		    response = Response.status(200).entity(jsonMapper.writeValueAsString(tags)).cacheControl(noCache).build();

		    if (isTraceEnabled) {
		    	logger.trace(this, methodName, "result="+response.getStatus()+":"+response.getEntity());
		    }
		    return (response);
		}
		catch (Exception e) {
		    // Every failure maps to 500, whatever its cause, because this handler has no not-found
		    // case.
		    return (handleException(logger, methodName, e, 500));
		}
		finally {
		    // Runs on both the success path and the error path, after the returned response has
		    // been built.
		    logger.traceExit(this, methodName);
		}
    }
}
