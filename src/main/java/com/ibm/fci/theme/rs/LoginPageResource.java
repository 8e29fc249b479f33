/*
 * Serves the login page customization over REST at /loginpage, reading it with GET and removing it
 * with DELETE, both through the shared LoginPageDataService. Each call first resolves a ULocale
 * with L10NUtils from the security context and the request's language inputs. It then hands that
 * locale and the caller's principal to the service. Any exception is turned into a response by the
 * inherited handleException with status 500, and the finally block writes the trace exit on every
 * path.
 */
package com.ibm.fci.theme.rs;

import com.ibm.fci.l10n.L10NUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.ThemeLogger;
import com.ibm.fci.rest.RestResource;
import com.ibm.fci.theme.LoginPageDataService;
import com.ibm.icu.util.ULocale;

import io.swagger.annotations.Api;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Resource of the login page customization (setting CF.UI.LoginPage)
 * 
 * GET    /loginpage  - the customization (a JSON object, empty when there is none)
 * DELETE /loginpage  - removes the customization
 */
@Api(hidden = true)
@Path("/loginpage")
public class LoginPageResource extends RestResource {

   private static final ISSLogger logger = ThemeLogger.singleton();

   /**
    * Filled once per resource instance by the constructor, so both handlers use the same service
    * instance.
    */
   private LoginPageDataService loginPageDs = null;

   public LoginPageResource() {
      super();
      this.loginPageDs = LoginPageDataService.singleton();
   }

   @GET
   @Produces({MediaType.APPLICATION_JSON})
   public Response get(@Context SecurityContext sc,
               @HeaderParam("Accept-Language") String acceptLanguage,
               @QueryParam("locale") String locale) {
      final String methodName = "get";
      try {
         logger.traceEntry(this, methodName);
         // The locale query parameter and the Accept-Language header are both passed on, and
         // L10NUtils decides between them.
         final ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
         // The body is whatever the service's result serializes to, sent as JSON with the
         // inherited noCache cache control.
         return Response.status(200).entity(this.loginPageDs.get(uLocale, sc.getUserPrincipal()).serialize())
               .cacheControl(this.noCache).build();
      } catch (Exception e) {
         // Failures in locale resolution, in the service or in serialization all take this path.
         return this.handleException(logger, methodName, e, 500);
      } finally {
         logger.traceExit(this, methodName);
      }
   }

   @DELETE
   public Response delete(@Context SecurityContext sc,
               @HeaderParam("Accept-Language") String acceptLanguage) {
      final String methodName = "delete";
      try {
         logger.traceEntry(this, methodName);
         // null stands in for the locale query parameter, which DELETE does not accept, so only
         // the security context and Accept-Language feed the locale.
         final ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);
         this.loginPageDs.delete(uLocale, sc.getUserPrincipal());
         // 204 carries no body, so nothing is serialized on success.
         return Response.status(204).build();
      } catch (Exception e) {
         return this.handleException(logger, methodName, e, 500);
      } finally {
         logger.traceExit(this, methodName);
      }
   }
}
