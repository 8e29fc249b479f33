/*
 * Serves GET /teams as a JSON array of the teams that the team data service returns for the
 * calling principal, following the same steps as the roles endpoint. The locale comes from the
 * security context, the locale query parameter and the Accept-Language header. The list is written
 * with the inherited jsonMapper into a 200 response with the inherited no-cache setting. Any
 * exception becomes a 500 through the inherited handleException, and entry and exit are traced.
 */
package com.ibm.fci.user.rs;

import com.ibm.fci.l10n.L10NUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.SecurityLogger;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.RestResource;
import com.ibm.fci.user.TeamDataService;
import com.ibm.icu.util.ULocale;

import io.swagger.annotations.Api;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Rest API definitions for teams resource.
 */
@Api(hidden = true)
@Path("/teams")
public class TeamResource extends RestResource
{
  public static final String COPYRIGHT =

                                       "\n\nLicensed Materials - Property of Examplesoft\n\nExamplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n" +

                                       "Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +

                                       "(C) Copyright Examplesoft Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExamplesoft Corp.\n\n";

  private static final ISSLogger logger = SecurityLogger.singleton();

  /**
   * Taken from the team service singleton in the constructor, so all instances share one service.
   */
  private TeamDataService        teamDataService = null;

  public TeamResource()
  {
    teamDataService = TeamDataService.singleton();
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getTeams(
      @Context
      SecurityContext sc,
      @HeaderParam("Accept-Language")
      String acceptLanguage,
      @QueryParam("locale")
      String locale,
      @QueryParam("uid")
      String uid)
  {
    final String methodName = "getTeams";

    // Read once, so the result trace below follows the same trace setting for the whole call.
    final boolean isTraceEnabled = logger.isTraceEnabled();

    Response response = null;

    try
    {
      logger.traceEntry(this, methodName);

      // Prevent nulls from being serialized
      jsonMapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

      ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

      List<IData> teams = teamDataService.get(uLocale, sc.getUserPrincipal());

      // Serializing before the response is built means a mapping failure is caught below and
      // reported as a 500.
      response = Response.status(Response.Status.OK).entity(jsonMapper.writeValueAsString(teams)).cacheControl(noCache).build();

      if (isTraceEnabled)
      {
        logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
      }

      return response;
    }
    catch (Exception e)
    {
      return handleException(logger, methodName, e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    finally
    {
      // Also runs after the catch returns, which keeps entry and exit traces paired.
      logger.traceExit(this, methodName);
    }
  }
}
