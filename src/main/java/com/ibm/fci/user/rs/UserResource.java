/*
 * Exposes user records over REST as JSON: it lists users, reads one user by id and updates the
 * caller's own record. Each handler traces its inputs, resolves the locale and calls the user data
 * service with the caller's principal. The result goes into a 200 response with the inherited
 * no-cache setting. Non-admins see the list without details unless they ask only for themselves,
 * and they get 403 when they read anyone else's id. Every caller gets 403 when updating a record
 * other than their own. Known exception types map to 400 or 404, and everything else maps to 500.
 */
package com.ibm.fci.user.rs;

import com.ibm.fci.exceptions.ISSException;
import com.ibm.fci.l10n.L10NUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.SecurityLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.fci.rest.RestResource;
import com.ibm.fci.user.SecurityUtils;
import com.ibm.fci.user.User;
import com.ibm.fci.user.UserDataService;
import com.ibm.fci.user.UserQuery;
import com.ibm.icu.util.ULocale;

import io.swagger.annotations.Api;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Rest API definitions for users resource.
 */
@Api(hidden = true)
@Path("/users")
public class UserResource extends RestResource
{
  public static final String COPYRIGHT =

                                       "\n\nLicensed Materials - Property of Examplesoft\n\nExamplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n" +

                                       "Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +

                                       "(C) Copyright Examplesoft Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExamplesoft Corp.\n\n";

  private static final ISSLogger logger = SecurityLogger.singleton();

  /**
   * Static and public, so all instances share one mapper. The two GET handlers write with it,
   * while updateUser uses the inherited jsonMapper.
   */
  public static ObjectMapper     objectMapper   = new ObjectMapper();

  private UserDataService        userDataService = null;

  /**
   * Applies the NON_NULL rule to the shared static mapper each time an instance is built, so null
   * fields are left out of users written by the GET handlers.
   */
  public UserResource()
  {
    // Prevent nulls from being serialized
    objectMapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    userDataService = UserDataService.singleton();
  }

  /**
   * Lists users that match the uid list and the optional team. When no uid parameter is sent, the
   * default makes the list hold the single value "*". A request such as uid=alice&uid=bob gives a
   * list of both.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response get(
      @Context
      SecurityContext sc,
      @HeaderParam("Accept-Language")
      String acceptLanguage,
      @QueryParam("locale")
      String locale,
      @DefaultValue("*")
      @QueryParam("uid")
      List<String> uid,
      @DefaultValue("true")
      @QueryParam("details")
      boolean details,
      @QueryParam("team")
      String team)
  {
    final String methodName = "get";

    final boolean isTraceEnabled = logger.isTraceEnabled();

    Response response = null;

    try
    {
      logger.traceEntry(this, methodName);

      if (isTraceEnabled)
      {
        logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
        logger.trace(this, methodName, "uid=" + uid);
        logger.trace(this, methodName, "locale=" + locale);
      }

      String reqUid = uid.get(0);

      // Only the first uid is compared with the caller, and non-admins keep details only when the
      // request names exactly themselves. For caller alice: uid=alice keeps details; uid=bob or
      // the default "*" turns them off; uid=alice&uid=bob also turns them off because the list has
      // two entries.
      if (!isAdminUser(sc))
      {
        if (!reqUid.equals(sc.getUserPrincipal().getName()) || (uid.size() > 1))
        {
          details = false;
        }
      }

      ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

      UserQuery query = new UserQuery();
      query.setDetails(details);
      query.setUids(uid);
      query.setTeam(team);
      List<IData> users = userDataService.get(uLocale, sc.getUserPrincipal(), query);
      response = Response.status(Response.Status.OK).entity(objectMapper.writeValueAsString(users)).cacheControl(noCache).build();

      if (isTraceEnabled)
      {
        logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
      }

      return response;
    }
    catch (BadRequestException e)
    {
      // Listed before the general handler so that a BadRequestException is reported as 400 and not
      // 500.
      return handleException(logger, methodName, e, Response.Status.BAD_REQUEST.getStatusCode());
    }
    catch (Exception e)
    {
      return handleException(logger, methodName, e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    finally
    {
      logger.traceExit(this, methodName);
    }
  }

  /**
   * Returns one user as a JSON object. A non-admin who asks for another id gets an empty 403
   * before the locale or the data service is touched.
   */
  @GET
  @Path("/{uid}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response get(
      @Context
      SecurityContext sc,
      @HeaderParam("Accept-Language")
      String acceptLanguage,
      @QueryParam("locale")
      String locale,
      @PathParam("uid")
      String uid)
  {
    // This name differs from the listing method's, so traces can tell the two overloaded get
    // handlers apart.
    final String methodName = "getByUid";

    final boolean isTraceEnabled = logger.isTraceEnabled();

    Response response = null;

    try
    {
      logger.traceEntry(this, methodName);

      if (isTraceEnabled)
      {
        logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
        logger.trace(this, methodName, "uid=" + uid);
        logger.trace(this, methodName, "locale=" + locale);
      }

      if (!isAdminUser(sc))
      {
        String reqUid = sc.getUserPrincipal().getName();

        if (!reqUid.equals(uid))
        {
          return Response.status(Response.Status.FORBIDDEN).build();
        }
      }

      ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

      User user = userDataService.getByUid(uLocale, sc.getUserPrincipal(), uid);
      response = Response.status(Response.Status.OK).entity(objectMapper.writeValueAsString(user)).cacheControl(noCache).build();

      if (isTraceEnabled)
      {
        logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
      }

      return response;
    }
    catch (NotFoundException e)
    {
      // A NotFoundException from getByUid maps to 404, while other failures, including
      // serialization, fall through to 500.
      return handleException(logger, methodName, e, Response.Status.NOT_FOUND.getStatusCode());
    }
    catch (Exception e)
    {
      return handleException(logger, methodName, e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    finally
    {
      logger.traceExit(this, methodName);
    }
  }

  /**
   * Replaces the caller's own user record with the JSON body and returns the updated user. Unlike
   * the reads, this handler has no admin path, so an admin also gets 403 when the path uid is not
   * their own id.
   */
  @PUT
  @Path("{uid}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response updateUser(
      @Context
      SecurityContext sc,
      @HeaderParam("Accept-Language")
      String acceptLanguage,
      @PathParam("uid")
      String uid,
      String content)
      throws ISSException
  {
    final String methodName = "updateUser";

    final boolean isTraceEnabled = logger.isTraceEnabled();

    Response response = null;

    try
    {
      logger.traceEntry(this, methodName);

      if (isTraceEnabled)
      {
        logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
        logger.trace(this, methodName, "uid=" + uid);
        logger.trace(this, methodName, "content=" + content);
      }

      // Only the security context and the Accept-Language header feed the locale, because this
      // endpoint takes no locale query parameter.
      ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);

      // read input json
      User user = jsonMapper.readValue(content, User.class);
      String reqUid = SecurityUtils.getUserId(sc);

      // This check runs before authorization. A body whose uid differs from the path, such as path
      // alice with body uid bob, gets 400 even from alice, and a JSON null body also lands here.
      if (user == null || !uid.equals(user.uid))
      {
        return Response.status(Response.Status.BAD_REQUEST).build();
      }

      // Compared with the id from SecurityUtils rather than with the principal name that the GET
      // handlers use.
      if (!reqUid.equals(uid))
      {
        return Response.status(Response.Status.FORBIDDEN).build();
      }

      User updatedUser = (User)userDataService.update(uLocale, sc.getUserPrincipal(), user);
      response = Response.status(Response.Status.OK).entity(jsonMapper.writeValueAsString(updatedUser)).cacheControl(noCache).build();

      if (isTraceEnabled)
      {
        logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
      }

      return response;
    }
    catch (JsonParseException e)
    {
      // Malformed JSON and JSON that does not map onto User are both treated as client errors and
      // return 400.
      return handleException(logger, methodName, e, Response.Status.BAD_REQUEST.getStatusCode());
    }
    catch (JsonMappingException e)
    {
      return handleException(logger, methodName, e, Response.Status.BAD_REQUEST.getStatusCode());
    }
    catch (BadRequestException e)
    {
      return handleException(logger, methodName, e, Response.Status.BAD_REQUEST.getStatusCode());
    }
    catch (Exception e)
    {
      return handleException(logger, methodName, e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    finally
    {
      logger.traceExit(this, methodName);
    }
  }
}
