/*
 * Serves locale collections under /collections. GET resolves the caller's locale, reads a
 * collection narrowed by group and key, and returns it as JSON that must not be cached. DELETE
 * removes the matching entries inside a user transaction and answers 204. Both methods follow the
 * same sequence: trace the inputs, resolve the locale, call the data layer, then map each
 * exception type to an HTTP status through the inherited handleException, with traceExit in the
 * finally block.
 */
package com.ibm.fci.i18n.rs;

import com.ibm.fci.i18n.I18nCollection;
import com.ibm.fci.i18n.I18nDataService;
import com.ibm.fci.jta.JtaUtils;
import com.ibm.fci.l10n.L10NUtils;
import com.ibm.fci.logger.I18nLogger;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.ForbiddenException;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.rest.RestResource;
import com.ibm.fci.rest.ServiceConfiguration;
import com.ibm.icu.util.ULocale;

import io.swagger.annotations.Api;

import javax.transaction.UserTransaction;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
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
@Path("/collections")
public class I18nCollectionResource extends RestResource {
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
  /**
   * One static logger is shared by every instance and every request of this resource.
   */
  private static final ISSLogger logger = I18nLogger.singleton();
  /**
   * The data service comes from a singleton, so every resource instance works against the same
   * service object.
   */
  private I18nDataService i18nDs = I18nDataService.singleton();

  public I18nCollectionResource() {
  }

  /**
   * Reads one collection for the resolved locale. The collections header is absent in most
   * requests and then binds as false through DefaultValue, so it is never null here.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response get(
      @Context SecurityContext sc,
      @HeaderParam(value = "Accept-Language") String acceptLanguage,
      @DefaultValue("false")
      @HeaderParam(value = "IBM-I18n-Collections") Boolean includeI18nCollections,
      @QueryParam("locale") String locale,
      @QueryParam("group") String group,
      @QueryParam("key") String key) {
    String methodName = "get";
    // The trace flag is read once, so the string concatenations below are built only when tracing
    // is on.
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

      // The header flag travels to I18nCollection.read inside a ServiceConfiguration under the
      // header's own name, not as a separate argument.
      ServiceConfiguration config = new ServiceConfiguration();
      config.put("IBM-I18n-Collections", includeI18nCollections);

      // Resolves the locale from the explicit locale query parameter, the Accept-Language header
      // and the security context. For GET, locale and key may both be null when the client omits
      // them.
      ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

      // The caller's principal is passed so the read can apply per-user rules. A
      // ForbiddenException raised there becomes a 403 below.
      I18nCollection i18nCollection =
          I18nCollection.read(uLocale, sc.getUserPrincipal(), group, key, config);

      // Serialisation happens here with the inherited jsonMapper. A serialisation failure lands in
      // the generic catch and becomes a 500.
      response = Response
          .status(Status.OK.getStatusCode())
          .entity(jsonMapper.writeValueAsString(i18nCollection))
          .cacheControl(noCache)
          .build();

      if (isTraceEnabled) {
        logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
      }

      return response;
    }
    catch (BadRequestException e) {
      // Catch order goes from the specific types to Exception, so each known exception gets its
      // own status and anything else becomes 500.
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
      // Runs on every exit path, including the returns inside try and catch, so entry and exit
      // traces stay paired.
      logger.traceExit(this, methodName);
    }
  }

  /**
   * Deletes every entry matching locale, group and key in one transaction. On success it returns
   * 204 with no body.
   */
  @DELETE
  @Produces(MediaType.APPLICATION_JSON)
  public Response delete(
      @Context SecurityContext sc,
      @HeaderParam(value = "Accept-Language") String acceptLanguage,
      @QueryParam("locale") String locale,
      @QueryParam("group") String group,
      @QueryParam("key") String key) {
    String methodName = "get";
    boolean isTraceEnabled = logger.isTraceEnabled();

    Response response = null;
    // Declared outside try so every catch block can hand it to rollback. It is still null if the
    // failure came before the transaction was obtained.
    UserTransaction ut = null;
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

      // The transaction is begun before the data-service delete, so all rows it removes are
      // committed or rolled back together.
      ut = JtaUtils.getUserTransaction();
      ut.begin();

      i18nDs.delete(uLocale, sc.getUserPrincipal(), group, key);

      // The commit comes before the response is built, so a 204 is returned only after the delete
      // is durable. A commit failure goes to the catches and triggers a rollback.
      ut.commit();

      response = Response
          .status(Status.NO_CONTENT.getStatusCode())
          .build();

      if (isTraceEnabled) {
        // A 204 has no entity, so the traced entity is null.
        logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
      }

      return response;
    }
    catch (BadRequestException e) {
      // Each failure path rolls back before building the error response, so no partial delete
      // remains.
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
}
