/*
 * Provides CRUD endpoints for single i18n resources under /resources, all backed by the shared
 * data-service singleton. Reads resolve the locale and return the result as JSON that must not be
 * cached. The list read switches between an unfiltered fetch and an I18nQuery filter. Every write
 * wraps exactly one data-service call in a user transaction: begin, call, commit, then build the
 * response. Each exception type maps to a status through the inherited handleException after a
 * rollback, and each method traces entry, inputs, result and exit through the shared logger.
 */
package com.ibm.fci.i18n.rs;

import com.ibm.fci.i18n.I18nDataService;
import com.ibm.fci.i18n.I18nQuery;
import com.ibm.fci.i18n.Resource;
import com.ibm.fci.jta.JtaUtils;
import com.ibm.fci.l10n.L10NUtils;
import com.ibm.fci.logger.I18nLogger;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.ConflictException;
import com.ibm.fci.rest.ForbiddenException;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.IDataService;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.fci.rest.RestResource;
import com.ibm.icu.util.ULocale;

import io.swagger.annotations.Api;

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

/*
 * This resource is used to access information that is part of a locale.
 */

@Api(hidden = true)
@Path("/resources")
public class I18nResource extends RestResource {
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

  /**
   * One static logger is shared by all instances and requests.
   */
  private static final ISSLogger logger = I18nLogger.singleton();

  /**
   * Typed as the generic data-service interface, so results come back as IData and each method
   * casts them to Resource.
   */
  private IDataService i18nDs = null;

  public I18nResource() {
    // Every instance takes the same singleton, so state held by the service is shared across
    // requests.
    i18nDs = I18nDataService.singleton();
  }

  /**
   * The digits-only path pattern means this method matches only numeric ids such as /resources/42.
   * A path like /resources/abc does not match here.
   */
  @GET
  @Path("{id: \\d+}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response get(
      @Context SecurityContext sc,
      @HeaderParam(value = "Accept-Language") String acceptLanguage,
      @QueryParam("locale") String locale,
      @PathParam("id") int id) {
    String methodName = "get";
    boolean isTraceEnabled = logger.isTraceEnabled();

    Response response = null;
    try {
      logger.traceEntry(this, methodName);

      if (isTraceEnabled) {
        logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
        logger.trace(this, methodName, "locale=" + locale);
        logger.trace(this, methodName, "id=" + id);
      }

      // The explicit locale parameter, Accept-Language and the security context decide the locale
      // used for the lookup.
      ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

      // The result is cast to Resource. A NotFoundException from the lookup becomes 404, and a
      // ClassCastException falls to the generic 500 handler.
      Resource resource = (Resource) i18nDs.get(uLocale, sc.getUserPrincipal(), id);

      response = Response
          .status(Status.OK.getStatusCode())
          .entity(jsonMapper.writeValueAsString(resource))
          .cacheControl(noCache)
          .build();

      if (isTraceEnabled) {
        logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
      }

      return response;
    }
    catch (BadRequestException e) {
      return handleException(logger, methodName, e, Status.BAD_REQUEST.getStatusCode());
    }
    catch (ForbiddenException e) {
      return handleException(logger, methodName, e, Status.FORBIDDEN.getStatusCode());
    }
    catch (InternalServerErrorException e) {
      return handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    catch (NotFoundException e) {
      return handleException(logger, methodName, e, Status.NOT_FOUND.getStatusCode());
    }
    catch (Exception e) {
      return handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    finally {
      logger.traceExit(this, methodName);
    }
  }

  /**
   * Lists resources. The group parameter may repeat, for example ?group=a&group=b, and JAX-RS
   * binds a missing group as an empty list rather than null.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response get(
      @Context SecurityContext sc,
      @HeaderParam(value = "Accept-Language") String acceptLanguage,
      @QueryParam("locale") String locale,
      @QueryParam("group") List<String> group,
      @QueryParam("key") String key) {
    String methodName = "get";
    boolean isTraceEnabled = logger.isTraceEnabled();

    Response response = null;
    try {
      logger.traceEntry(this, methodName);

      if (isTraceEnabled) {
        logger.trace(this, methodName, "sc=" + sc);
        logger.trace(this, methodName, "acceptLanguage= " + acceptLanguage);
        logger.trace(this, methodName, "locale=" + locale);
        logger.trace(this, methodName, "group=" + group);
        logger.trace(this, methodName, "key=" + key);
      }

      ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

      List<IData> resources = null;
      // The unfiltered fetch is used only when no group, no locale parameter and no key are given.
      // The test uses the raw locale parameter, so an Accept-Language header alone does not switch
      // to the query path.
      if (group.isEmpty() && locale == null && key == null) {
        resources = i18nDs.get(uLocale, sc.getUserPrincipal());
      }
      else {
        I18nQuery query = new I18nQuery();
        query.groups = group;
        // The filter stores a language name derived from the same inputs, separate from uLocale,
        // which still goes to the service call.
        query.locale = L10NUtils.getLocaleLanguageName(sc, locale, acceptLanguage);
        // The key may be null, for example when only groups are given, and is passed through as
        // null.
        query.key = key;

        resources = i18nDs.get(uLocale, sc.getUserPrincipal(), query);
      }

      response = Response
          .status(Status.OK.getStatusCode())
          .entity(jsonMapper.writeValueAsString(resources))
          .cacheControl(noCache)
          .build();

      if (isTraceEnabled) {
        logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
      }

      return response;
    }
    catch (BadRequestException e) {
      return handleException(logger, methodName, e, Status.BAD_REQUEST.getStatusCode());
    }
    catch (ForbiddenException e) {
      return handleException(logger, methodName, e, Status.FORBIDDEN.getStatusCode());
    }
    catch (InternalServerErrorException e) {
      return handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    catch (Exception e) {
      return handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    finally {
      logger.traceExit(this, methodName);
    }
  }

  /**
   * Creates a resource from the JSON body and returns the created resource with status 200.
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response insert(
      @Context SecurityContext sc,
      @HeaderParam(value = "Accept-Language") String acceptLanguage,
      Resource resource) {
    String methodName = "insert";
    boolean isTraceEnabled = logger.isTraceEnabled();

    Response response = null;
    UserTransaction ut = null;
    try {
      logger.traceEntry(this, methodName);

      if (isTraceEnabled) {
        logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
        logger.trace(this, methodName, "resource=" + resource);
      }

      // A null locale argument means only Accept-Language and the security context decide the
      // locale for writes.
      ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);

      ut = JtaUtils.getUserTransaction();
      ut.begin();
      // The request body is replaced by the value create returns, so the response shows what the
      // service stored rather than what was sent.
      resource = (Resource) i18nDs.create(uLocale, sc.getUserPrincipal(), resource);
      ut.commit();

      response = Response
          .status(Status.OK.getStatusCode())
          .entity(jsonMapper.writeValueAsString(resource))
          .cacheControl(noCache)
          .build();

      if (isTraceEnabled) {
        logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
      }

      return response;
    }
    catch (BadRequestException e) {
      rollback(ut);
      return handleException(logger, methodName, e, Status.BAD_REQUEST.getStatusCode());
    }
    catch (ForbiddenException e) {
      rollback(ut);
      return handleException(logger, methodName, e, Status.FORBIDDEN.getStatusCode());
    }
    catch (InternalServerErrorException e) {
      rollback(ut);
      return handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    catch (Exception e) {
      rollback(ut);
      return handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    finally {
      logger.traceExit(this, methodName);
    }
  }

  /**
   * Updates the resource whose numeric id is in the path. The body must carry the same id.
   */
  @PUT
  @Path("{id: \\d+}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response updateResource(
      @Context SecurityContext sc,
      @HeaderParam(value = "Accept-Language") String acceptLanguage,
      @PathParam("id") int id,
      Resource resource) {
    String methodName = "updateResource";
    boolean isTraceEnabled = logger.isTraceEnabled();

    Response response = null;
    UserTransaction ut = null;
    try {
      logger.traceEntry(this, methodName);

      if (isTraceEnabled) {
        logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
        logger.trace(this, methodName, "id=" + id);
        logger.trace(this, methodName, "resource=" + resource);
      }

      ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);

      // The body id has to be present and equal to the path id. For PUT /resources/7, a body with
      // id 7 proceeds, while id 8, a missing id or no body gives a bare 400. In that case no
      // transaction is started and the data service is not called.
      if (resource == null || resource.id == null || id != resource.id) {
        response = Response
            .status(Status.BAD_REQUEST.getStatusCode())
            .build();
      }
      else {
        ut = JtaUtils.getUserTransaction();
        // Begin, update and commit run in order, so the 200 response is built only after the
        // update is committed.
        ut.begin();
        Resource updatedResource = (Resource) i18nDs.update(uLocale, sc.getUserPrincipal(), resource);
        ut.commit();

        response = Response
            .status(Status.OK.getStatusCode())
            .entity(jsonMapper.writeValueAsString(updatedResource))
            .cacheControl(noCache)
            .build();
      }

      if (isTraceEnabled) {
        logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
      }

      return response;
    }
    catch (BadRequestException e) {
      rollback(ut);
      return handleException(logger, methodName, e, Status.BAD_REQUEST.getStatusCode());
    }
    catch (ConflictException e) {
      // A ConflictException is mapped to 409; only this method handles it separately.
      rollback(ut);
      return handleException(logger, methodName, e, Status.CONFLICT.getStatusCode());
    }
    catch (ForbiddenException e) {
      rollback(ut);
      return handleException(logger, methodName, e, Status.FORBIDDEN.getStatusCode());
    }
    catch (InternalServerErrorException e) {
      rollback(ut);
      return handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    catch (NotFoundException e) {
      // A NotFoundException from update, for example an id that does not exist, becomes 404 after
      // the rollback.
      rollback(ut);
      return handleException(logger, methodName, e, Status.NOT_FOUND.getStatusCode());
    }
    catch (Exception e) {
      rollback(ut);
      return handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    finally {
      logger.traceExit(this, methodName);
    }
  }

  /**
   * Deletes one resource by numeric id and answers 204 with no body. This method declares no
   * Produces type.
   */
  @DELETE
  @Path("{id: \\d+}")
  public Response delete(
      @Context SecurityContext sc,
      @HeaderParam(value = "Accept-Language") String acceptLanguage,
      @PathParam("id") int id) {
    String methodName = "delete";
    boolean isTraceEnabled = logger.isTraceEnabled();

    Response response = null;
    UserTransaction ut = null;
    try {
      logger.traceEntry(this, methodName);

      if (isTraceEnabled) {
        logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
        logger.trace(this, methodName, "id=" + id);
      }

      ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);

      ut = JtaUtils.getUserTransaction();
      ut.begin();
      // The principal is passed so the service can reject the delete with a ForbiddenException,
      // which maps to 403.
      i18nDs.delete(uLocale, sc.getUserPrincipal(), id);
      ut.commit();

      response = Response
          .status(Status.NO_CONTENT.getStatusCode())
          .build();

      if (isTraceEnabled) {
        logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
      }

      return response;
    }
    catch (ForbiddenException e) {
      rollback(ut);
      return handleException(logger, methodName, e, Status.FORBIDDEN.getStatusCode());
    }
    catch (InternalServerErrorException e) {
      rollback(ut);
      return handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    catch (Exception e) {
      // As in the other write paths, the rollback runs before the error response is built.
      rollback(ut);
      return handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
    finally {
      // Runs on every exit path, keeping entry and exit traces paired for delete.
      logger.traceExit(this, methodName);
    }
  }
}
