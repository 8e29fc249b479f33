package com.ibm.fci.theme.rs;

import com.ibm.fci.l10n.L10NUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.ThemeLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.ForbiddenException;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.fci.rest.RestResource;
import com.ibm.fci.rest.ServiceConfiguration;
import com.ibm.fci.theme.ThemeDataService;
import com.ibm.icu.util.ULocale;

import io.swagger.annotations.Api;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Resource to manage Page metadata
 */
@Api(hidden = true)
@Path("/pages")
public class PageResource extends RestResource {

   /////////////////////////////////////////////////////////////
   // Constants
   /////////////////////////////////////////////////////////////
   /** Copyright */
   public static final String COPYRIGHT =
      "\n\n" +
      "Licensed Materials - Property of IBM\n\n" +
      "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
      "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
      "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
      "US Government Users Restricted Rights - Use, duplication or\n" +
      "disclosure restricted by GSA ADP Schedule Contract with\n" +
      "IBM Corp.\n\n";

   /////////////////////////////////////////////////////////////
   // Static Attributes 
   /////////////////////////////////////////////////////////////
   /** Utility logging instance */
   private static final ISSLogger logger = ThemeLogger.singleton();

   /////////////////////////////////////////////////////////////
   // Defined Attributes
   ///////////////////////////////////////////////////////////// 
   /** Pages Data Service */
   private ThemeDataService themeDs = null;

   /**
    * Constructor
    */
   public PageResource() {
      super();
      // Classes listed in getClasses() get a new instance per request, so this constructor runs on
      // every call; the data service is fetched as a singleton rather than built each time.
      this.themeDs = ThemeDataService.singleton();
   }

   /**
    * Default GET path.  Returns all page definitions
    * 
    * URL:
    * .../pages
    * 
    * Request Headers:
    * Accept-Language:  The locale lang to process the request with
    * IBM-I18n-Collections: {true|false} Default: false
    * Ex:
    * Accept-Language: en
    * IBM-I18n-Collections: true
    * 
    * Query Parameters:
    *   locale: The locale identifier to process the request with (xx, or xx-CC, etc..)
    *
    * @param sc Injected security context holding the user principal.
    * @param acceptLanguage  The 'Accept-Language' request header portion.
    * @param includeI18nCollections The 'IBM-I18n-Collections' request header portion.
    * @param locale  The locale query parameter.
    * @return The response to the request.
    */
   @GET
   @Produces({MediaType.APPLICATION_JSON})
   public Response getAll(@Context SecurityContext sc,
               @HeaderParam("Accept-Language") String acceptLanguage,
               @HeaderParam("IBM-I18n-Collections")
               @DefaultValue("false")
               Boolean includeI18nCollections,
               @QueryParam("locale") String locale) {
      final String methodName = "getAll";
      // Read once so the trace checks below are consistent, and the string concatenation is
      // skipped entirely when tracing is off.
      final boolean isTraceEnabled = logger.isTraceEnabled();

      Response response = null;
      try {
         logger.traceEntry(this, methodName);

         // Display the input parameters
         if (isTraceEnabled) {
            logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
            logger.trace(this, methodName, "locale=" + locale);
            logger.trace(this, methodName, "includeI18nCollections" + includeI18nCollections);
         }         
         
         // Add a configuration object to detect the options that
         // are available with the GET request.
         final ServiceConfiguration config = new ServiceConfiguration( );
         // The header is optional: when absent, @DefaultValue makes this Boolean.FALSE. A value
         // other than "true" (any case) is parsed by Boolean.valueOf and also gives false.
         config.put( "IBM-I18n-Collections", includeI18nCollections);
         
         // TODO: Validate search criteria....
         // Get the locale 
         final ULocale uLocale = L10NUtils.getLocale( sc, locale, acceptLanguage );
         
         // The result depends on the caller's principal and resolved locale, which is why the
         // response below is built with the inherited noCache setting.
         final List<IData> themeObjCollection = 
                this.themeDs.get( uLocale, sc.getUserPrincipal(), config );
         // Return a response instance with the entity serialized by
         // the jsonMapper (ObjectMapper).
         // Set the HTTP status for the response
         response = Response.status( 200 ).
                             entity( this.jsonMapper.writeValueAsString( themeObjCollection ) ).
                             cacheControl(this.noCache).build();

         // Logs the whole serialized body, so trace output grows with the number of page
         // definitions returned.
         if (isTraceEnabled) {
            logger.trace(this, methodName, 
                         "result=" + response.getStatus() + ":" + response.getEntity());
         }

      // Handle a number of exceptions
      } catch (BadRequestException brex) {
         response = this.handleException(logger, methodName, brex, 400);

      } catch (ForbiddenException fex) {
         response = this.handleException(logger, methodName, fex, 403);

      } catch (InternalServerErrorException isex) {
         response = this.handleException(logger, methodName, isex, 500);

      } catch (Exception ex) {
         // Must stay last, since Java rejects a catch that follows a broader one. It also turns a
         // failure in writeValueAsString into a 500.
         response = this.handleException(logger, methodName, ex, 500);

      // Exit the trace for this method...
      } finally {
         // Runs on every path, including after handleException, so each traceEntry is paired with
         // an exit.
         logger.traceExit(this, methodName);
      }
      
      return response;
   }
   
   /**
    * GET /pages/{name} for retrieving the page definition for the corresponding name
    * 
    * URL:
    * .../pages/{name}
    * 
    * Request Headers:
    * Accept-Language:  The locale lang to process the request with
    * IBM-I18n-Collections: {true|false} Default: false
    * Ex:
    * Accept-Language: en
    * IBM-I18n-Collections: true
    * 
    * Query Parameters:
    *   locale: The locale identifier to process the request with (xx, or xx-CC, etc..)
    *   
    * @param sc Security context 
    * @param name  Name of the page definition to look up
    * @param acceptLanguage  The 'Accept-Language' request header portion.
    * @param includeI18nCollections The 'IBM-I18n-Collections' request header portion.
    * @param locale  The locale query parameter.
    * @return The response to the request.
    */
   @GET
   @Path("{name}")
   @Produces({MediaType.APPLICATION_JSON})
   public Response getByName( @Context final SecurityContext sc,
                              @HeaderParam("Accept-Language") String acceptLanguage,
                              @HeaderParam("IBM-I18n-Collections")
                              @DefaultValue("false")
                              Boolean includeI18nCollections,
                              @QueryParam("locale") String locale,
                              @PathParam("name") String name) {
      // Follows the same steps as getAll, except the data service is given the page name and
      // returns a single entry.
      final String methodName = "getByName";
      final boolean isTraceEnabled = logger.isTraceEnabled();

      Response response = null;
      try {
         logger.traceEntry(this, methodName);

         // Display the input parameters
         if (isTraceEnabled) {
            logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
            logger.trace(this, methodName, "locale=" + locale);
            logger.trace(this, methodName, "name=" + name);
            logger.trace(this, methodName, "includeI18nCollections" + includeI18nCollections);
         }         
         
         // Add a configuration object to detect the options that
         // are available with the GET request.
         final ServiceConfiguration config = new ServiceConfiguration( );
         // Same optional-header rule as getAll: absent or unrecognised values become false.
         config.put( "IBM-I18n-Collections", includeI18nCollections);
         
         // TODO: Validate search criteria....
         // Get the locale 
         final ULocale uLocale = L10NUtils.getLocale( sc, locale, acceptLanguage );
         
         // The name comes straight from the path segment and is passed on unvalidated. An unknown
         // name is reported through NotFoundException.
         final IData page = 
                this.themeDs.get( uLocale, sc.getUserPrincipal(), name, config );
         // Return a response instance with the entity serialized by
         // the jsonMapper (ObjectMapper).
         // Set the HTTP status for the response
         response = Response.status( 200 ).
                             entity( this.jsonMapper.writeValueAsString( page ) ).
                             cacheControl(this.noCache).build();

         if (isTraceEnabled) {
            logger.trace(this, methodName, 
                         "result=" + response.getStatus() + ":" + response.getEntity());
         }

      // Handle a number of exceptions
      } catch (BadRequestException brex) {
         response = this.handleException(logger, methodName, brex, 400);

      } catch (NotFoundException nfex) {
         // Only this method maps NotFoundException to 404, since a lookup by name can miss.
         response = this.handleException(logger, methodName, nfex, 404);

      } catch (ForbiddenException fex) {
         response = this.handleException(logger, methodName, fex, 403);

      } catch (InternalServerErrorException isex) {
         response = this.handleException(logger, methodName, isex, 500);

      } catch (Exception ex) {
         response = this.handleException(logger, methodName, ex, 500);

      // Exit the trace for this method...
      } finally {
         logger.traceExit(this, methodName);
      }
      
      return response;
   }

}
