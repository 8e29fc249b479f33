/*
 * Answers GET /ping with an HTTP 200 response and hides the endpoint from Swagger documentation.
 * Any exception thrown while building that response is passed, with a 500 status, to the inherited
 * handleException.
 */
package com.ibm.fci.ping.rs;

import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.PingLogger;
import com.ibm.fci.rest.RestResource;

import io.swagger.annotations.Api;

import java.net.HttpURLConnection;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/ping")
@Api(hidden = true)
public class PingResource extends RestResource {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\n"
			+ "Example Product PID 5900-A0H\n\n"
			+ "Example Product, Private PID 5737-E41\n\n"
			+ "(C) Copyright Example Corp. 2017  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "Example Corp.\n\n";

	/**
	 * Logger shared by every instance, obtained once from PingLogger and given to handleException
	 * on failure.
	 */
	private static final ISSLogger logger = PingLogger.singleton();

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@Context SecurityContext securityContext,
			@HeaderParam("Accept-Language") String acceptLanguage,
			@QueryParam("locale") String locale) {
		String methodName = "get";
		Response rsp = null;

		try {
			// No entity is set, so the body stays empty whatever the locale or Accept-Language
			// values are.
			rsp = Response.status(HttpURLConnection.HTTP_OK).build();
		} catch (Exception e) {
			return handleException(logger, methodName, e,
					HttpURLConnection.HTTP_INTERNAL_ERROR);
		}

		return rsp;
	}
}
