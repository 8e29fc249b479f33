/*
 * Serves the colour scheme REST endpoints by turning each HTTP request into one call on the shared
 * ColorSchemeDataService. Every handler logs entry, builds a ULocale from the security context, an
 * optional locale value and the Accept-Language header, then calls the service with the caller's
 * principal. Results are written as JSON with status 200 and the inherited noCache control.
 * Exceptions are turned into HTTP status codes through the inherited handleException. The finally
 * block logs exit whether the handler returns normally, returns early or fails.
 */
package com.ibm.fci.theme.rs;

import com.ibm.fci.l10n.L10NUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.ThemeLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.ConflictException;
import com.ibm.fci.rest.ForbiddenException;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.fci.rest.RestResource;
import com.ibm.fci.rest.ServiceConfiguration;
import com.ibm.fci.theme.ColorScheme;
import com.ibm.fci.theme.ColorSchemeDataService;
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

import org.codehaus.jackson.JsonProcessingException;

/**
 * Resource to manage the colour schemes of the theme
 * 
 * GET    /colorschemes         - all colour schemes
 * GET    /colorschemes/{name}  - one colour scheme
 * POST   /colorschemes         - stores a new colour scheme
 * PUT    /colorschemes/{name}  - changes a colour scheme (the body's lastUpdateDate must be the stored one)
 * DELETE /colorschemes/{name}  - removes a colour scheme
 * 
 * No user transaction is begun: ColorSchemeJdbcUtils commits its changes itself (an update and the read of the
 * new lastUpdateDate in one local transaction).
 */
@Api(hidden = true)
@Path("/colorschemes")
public class ColorSchemeResource extends RestResource {

   private static final ISSLogger logger = ThemeLogger.singleton();

   /**
    * Set once in the constructor from the service singleton, so every instance of this resource
    * uses the same data service.
    */
   private ColorSchemeDataService schemeDs = null;

   public ColorSchemeResource() {
      super();
      this.schemeDs = ColorSchemeDataService.singleton();
   }

   @GET
   @Produces({MediaType.APPLICATION_JSON})
   public Response getAll(@Context SecurityContext sc,
               @HeaderParam("Accept-Language") String acceptLanguage,
               @HeaderParam("IBM-I18n-Collections") @DefaultValue("false") Boolean includeI18nCollections,
               @QueryParam("locale") String locale) {
      final String methodName = "getAll";
      try {
         logger.traceEntry(this, methodName);
         final ServiceConfiguration config = new ServiceConfiguration();
         // The header defaults to false when absent and reaches the service only through this
         // configuration entry.
         config.put("IBM-I18n-Collections", includeI18nCollections);
         final ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
         final List<IData> schemes = this.schemeDs.get(uLocale, sc.getUserPrincipal(), config);
         // The list is serialized with the inherited jsonMapper; a serialization failure falls
         // through to the generic 500 branch.
         return Response.status(200).entity(this.jsonMapper.writeValueAsString(schemes)).cacheControl(this.noCache).build();
      } catch (BadRequestException e) {
         // The specific exception branches must come before the catch of Exception, because Java
         // rejects a catch for a subtype placed after its supertype.
         return this.handleException(logger, methodName, e, 400);
      } catch (ForbiddenException e) {
         return this.handleException(logger, methodName, e, 403);
      } catch (Exception e) {
         return this.handleException(logger, methodName, e, 500);
      } finally {
         logger.traceExit(this, methodName);
      }
   }

   @GET
   @Path("{name}")
   @Produces({MediaType.APPLICATION_JSON})
   public Response getByName(@Context SecurityContext sc,
               @HeaderParam("Accept-Language") String acceptLanguage,
               @HeaderParam("IBM-I18n-Collections") @DefaultValue("false") Boolean includeI18nCollections,
               @QueryParam("locale") String locale,
               @PathParam("name") String name) {
      final String methodName = "getByName";
      try {
         logger.traceEntry(this, methodName);
         final ServiceConfiguration config = new ServiceConfiguration();
         config.put("IBM-I18n-Collections", includeI18nCollections);
         final ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
         // Same flow as getAll, except the service is asked for one scheme by the path name. A
         // NotFoundException from it is answered with 404 below.
         final IData scheme = this.schemeDs.get(uLocale, sc.getUserPrincipal(), name, config);
         return Response.status(200).entity(this.jsonMapper.writeValueAsString(scheme)).cacheControl(this.noCache).build();
      } catch (BadRequestException e) {
         return this.handleException(logger, methodName, e, 400);
      } catch (NotFoundException e) {
         return this.handleException(logger, methodName, e, 404);
      } catch (ForbiddenException e) {
         return this.handleException(logger, methodName, e, 403);
      } catch (Exception e) {
         return this.handleException(logger, methodName, e, 500);
      } finally {
         logger.traceExit(this, methodName);
      }
   }

   /**
    * Creates a scheme from the raw request body. Unlike update, there is no path name to check the
    * body against.
    */
   @POST
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public Response insert(@Context SecurityContext sc,
               @HeaderParam("Accept-Language") String acceptLanguage,
               String content) {
      final String methodName = "insert";
      try {
         logger.traceEntry(this, methodName);
         // The write handlers pass null in place of a locale query parameter, since they accept
         // none.
         final ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);
         // Malformed JSON makes readValue throw JsonProcessingException, which is answered with
         // 400 rather than 500.
         final ColorScheme scheme = this.jsonMapper.readValue(content, ColorScheme.class);
         // The response body is whatever the service returns for the created scheme, not the
         // request content echoed back.
         final IData created = this.schemeDs.create(uLocale, sc.getUserPrincipal(), scheme);
         return Response.status(200).entity(this.jsonMapper.writeValueAsString(created)).cacheControl(this.noCache).build();
      } catch (JsonProcessingException | BadRequestException e) {
         return this.handleException(logger, methodName, e, 400);
      } catch (ForbiddenException e) {
         return this.handleException(logger, methodName, e, 403);
      } catch (Exception e) {
         return this.handleException(logger, methodName, e, 500);
      } finally {
         logger.traceExit(this, methodName);
      }
   }

   /**
    * The name in the path must be the name in the body.
    */
   @PUT
   @Path("{name}")
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public Response update(@Context SecurityContext sc,
               @HeaderParam("Accept-Language") String acceptLanguage,
               @PathParam("name") String name,
               String content) {
      final String methodName = "update";
      try {
         logger.traceEntry(this, methodName);
         final ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);
         final ColorScheme scheme = this.jsonMapper.readValue(content, ColorScheme.class);
         // The body's name must match the path. For example, a PUT to /colorschemes/dlBlue whose
         // body has name dlRed returns 400 before the service is called. A body that maps to a
         // null object is rejected the same way.
         if (scheme == null || !name.equals(scheme.name)) {
            // This early 400 bypasses handleException and carries no entity. The finally block
            // still runs and traces the exit.
            return Response.status(400).build();
         }
         // Conflict, forbidden and not-found failures thrown by the service are answered with 409,
         // 403 and 404 below.
         final IData updated = this.schemeDs.update(uLocale, sc.getUserPrincipal(), scheme);
         return Response.status(200).entity(this.jsonMapper.writeValueAsString(updated)).cacheControl(this.noCache).build();
      } catch (JsonProcessingException | BadRequestException e) {
         return this.handleException(logger, methodName, e, 400);
      } catch (ConflictException e) {
         return this.handleException(logger, methodName, e, 409);
      } catch (ForbiddenException e) {
         return this.handleException(logger, methodName, e, 403);
      } catch (NotFoundException e) {
         return this.handleException(logger, methodName, e, 404);
      } catch (Exception e) {
         return this.handleException(logger, methodName, e, 500);
      } finally {
         logger.traceExit(this, methodName);
      }
   }

   /**
    * On success this returns 204 with no body.
    */
   @DELETE
   @Path("{name}")
   public Response delete(@Context SecurityContext sc,
               @HeaderParam("Accept-Language") String acceptLanguage,
               @PathParam("name") String name) {
      final String methodName = "delete";
      try {
         logger.traceEntry(this, methodName);
         final ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);
         this.schemeDs.delete(uLocale, sc.getUserPrincipal(), name);
         return Response.status(204).build();
      } catch (Exception e) {
         // Unlike the other handlers, every exception here, of any type, is answered with 500.
         return this.handleException(logger, methodName, e, 500);
      } finally {
         logger.traceExit(this, methodName);
      }
   }
}
