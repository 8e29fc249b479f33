/*
 * Exposes style entries over REST under /styles: GET at five path depths, POST to create, PUT to
 * update and DELETE by the full four-part key. Every handler resolves a ULocale through L10NUtils,
 * then calls the shared StyleDataService singleton with that locale and the caller's principal.
 * Except for DELETE, the handler serializes the result with the inherited jsonMapper and noCache
 * setting. Writes run inside a UserTransaction begun before the service call and committed after
 * it, and each caught exception passes the transaction to rollback first. Exceptions map to HTTP
 * statuses by type through the inherited handleException, and traceExit runs in finally on every
 * path.
 */
package com.ibm.fci.style.rs;

import com.ibm.fci.jta.JtaUtils;
import com.ibm.fci.l10n.L10NUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.StyleLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.ForbiddenException;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.rest.RestResource;
import com.ibm.fci.style.StyleDataService;
import com.ibm.fci.style.StyleEntry;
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
import javax.ws.rs.core.SecurityContext;

/**
 * Style configuration REST Resource
 */
@Api(hidden=true)
@Path("/styles")
public class StyleResource extends RestResource {

        public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nExample Product Suite PID 0000-000\n\n(C) Copyright Example Vendor 2017  All Rights Reserved\n\n";

        /**
         * One logger for all instances; each handler reads isTraceEnabled once per call and uses
         * it to guard the trace messages that build strings.
         */
        private static final ISSLogger logger = StyleLogger.singleton();
        /**
         * Set in the constructor from StyleDataService.singleton(), so every instance of this
         * resource delegates to the same service object; the null initializer is overwritten
         * before any handler can run.
         */
        private StyleDataService styleService = null;

        /**
         * By default JAX-RS creates a resource instance per request, so this runs per request; it
         * only fetches the shared service and keeps no per-request data.
         */
        public StyleResource() {
                styleService = StyleDataService.singleton();
        }


        /**
         * Lists entries at the /styles root. The later GET overloads repeat this flow and differ
         * only in how many path segments go into the query entry.
         */
        @GET
        @Produces(MediaType.APPLICATION_JSON)
        public Response get(@Context SecurityContext sc, @HeaderParam(value="Accept-Language") String acceptLanguage,
                    @QueryParam("locale") String locale) {
                String methodName="get";
                // Read once, so when tracing is off the success trace below is skipped, including
                // the string concatenation that builds its message.
                boolean isTraceEnabled = logger.isTraceEnabled();
                Response response = null;
                try {
                        // The locale query parameter and the Accept-Language header are both
                        // handed to L10NUtils along with the security context; the write handlers
                        // pass null in place of the query value.
                        ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

                    //Query based on the input properties
                    StyleEntry queryEntry = new StyleEntry();
                    // No path segment is given at this depth, so the query entry comes from the
                    // no-argument constructor. The service receives it along with the resolved
                    // locale and the caller's principal from the security context.
                    List<IData> entries = styleService.get(uLocale, sc.getUserPrincipal(), queryEntry);

                    // The whole list becomes the JSON body with status 200, and the inherited
                    // noCache cache-control setting is attached to the response.
                    response = Response.status(200).entity(jsonMapper.writeValueAsString(entries))
                        .cacheControl(noCache).build();

                    if (isTraceEnabled) logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());

                        return response;

                } catch (BadRequestException e) {
                        // Each catch chooses the status passed to handleException: 400 for
                        // BadRequestException, 403 for ForbiddenException, and 500 for
                        // InternalServerErrorException and any other exception. The specific
                        // clauses must stay ahead of the catch-all Exception clause.
                        return handleException(logger, methodName, e,  400);
                } catch (ForbiddenException e) {
                        return handleException(logger, methodName, e,  403);
                } catch (InternalServerErrorException e) {
                        return  handleException(logger, methodName, e,  500);
                } catch (Exception e) {
                        return  handleException(logger, methodName, e,  500);
                } finally {
                        // Runs whether the handler returned normally or through a catch, so every
                        // call ends with a traceExit record.
                        logger.traceExit(this, methodName);
                }
        }

        /**
         * Same flow as the root handler, but the query entry is built from the first path segment;
         * for example, GET /styles/home builds new StyleEntry("home").
         */
        @GET
        @Path("{page}")
        @Produces(MediaType.APPLICATION_JSON)
        public Response get(@Context SecurityContext sc, @HeaderParam(value="Accept-Language") String acceptLanguage,
                    @QueryParam("locale") String locale,
                        @PathParam("page") String page) {
                String methodName="get";
                boolean isTraceEnabled = logger.isTraceEnabled();
                Response response = null;
                try {
                        ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

                    //Query based on the input properties
                    StyleEntry queryEntry = new StyleEntry(page);
                    List<IData> entries = styleService.get(uLocale, sc.getUserPrincipal(), queryEntry);

                    response = Response.status(200).entity(jsonMapper.writeValueAsString(entries))
                        .cacheControl(noCache).build();

                    if (isTraceEnabled) logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());

                        return response;

                } catch (BadRequestException e) {
                        return handleException(logger, methodName, e,  400);
                } catch (ForbiddenException e) {
                        return handleException(logger, methodName, e,  403);
                } catch (InternalServerErrorException e) {
                        return  handleException(logger, methodName, e,  500);
                } catch (Exception e) {
                        return  handleException(logger, methodName, e,  500);
                } finally {
                        logger.traceExit(this, methodName);
                }
        }

        /**
         * Two segments go into the query; GET /styles/home/header builds new StyleEntry("home",
         * "header"), and the response is still the whole list from the service.
         */
        @GET
        @Path("{page}/{component}")
        @Produces(MediaType.APPLICATION_JSON)
        public Response get(@Context SecurityContext sc, @HeaderParam(value="Accept-Language") String acceptLanguage,
                    @QueryParam("locale") String locale,
                        @PathParam("page") String page,
                        @PathParam("component") String component) {
                String methodName="get";
                boolean isTraceEnabled = logger.isTraceEnabled();
                Response response = null;
                try {
                        ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

                    //Query based on the input properties
                    StyleEntry queryEntry = new StyleEntry(page, component);
                    List<IData> entries = styleService.get(uLocale, sc.getUserPrincipal(), queryEntry);

                    response = Response.status(200).entity(jsonMapper.writeValueAsString(entries))
                        .cacheControl(noCache).build();

                    if (isTraceEnabled) logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());

                        return response;

                } catch (BadRequestException e) {
                        return handleException(logger, methodName, e,  400);
                } catch (ForbiddenException e) {
                        return handleException(logger, methodName, e,  403);
                } catch (InternalServerErrorException e) {
                        return  handleException(logger, methodName, e,  500);
                } catch (Exception e) {
                        return  handleException(logger, methodName, e,  500);
                } finally {
                        logger.traceExit(this, methodName);
                }
        }

        /**
         * Three segments go into the query entry in path order (page, component, subComponent),
         * and the response is still the full list returned by the service.
         */
        @GET
        @Path("{page}/{component}/{subComponent}")
        @Produces(MediaType.APPLICATION_JSON)
        public Response get(@Context SecurityContext sc, @HeaderParam(value="Accept-Language") String acceptLanguage,
                    @QueryParam("locale") String locale,
                        @PathParam("page") String page,
                        @PathParam("component") String component,
                        @PathParam("subComponent") String subComponent) {
                String methodName="get";
                boolean isTraceEnabled = logger.isTraceEnabled();
                Response response = null;
                try {
                        ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

                    //Query based on the input properties
                    StyleEntry queryEntry = new StyleEntry(page, component, subComponent);
                    List<IData> entries = styleService.get(uLocale, sc.getUserPrincipal(), queryEntry);

                    response = Response.status(200).entity(jsonMapper.writeValueAsString(entries))
                        .cacheControl(noCache).build();

                    if (isTraceEnabled) logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());

                        return response;

                } catch (BadRequestException e) {
                        return handleException(logger, methodName, e,  400);
                } catch (ForbiddenException e) {
                        return handleException(logger, methodName, e,  403);
                } catch (InternalServerErrorException e) {
                        return  handleException(logger, methodName, e,  500);
                } catch (Exception e) {
                        return  handleException(logger, methodName, e,  500);
                } finally {
                        logger.traceExit(this, methodName);
                }
        }

        /**
         * Takes the full four-part key. JAX-RS converts contextId to int before this method runs,
         * so a non-numeric last segment such as /styles/a/b/c/x fails parameter conversion with a
         * 404 and never reaches the service.
         */
        @GET
        @Path("{page}/{component}/{subComponent}/{contextId}")
        @Produces(MediaType.APPLICATION_JSON)
        public Response get(@Context SecurityContext sc, @HeaderParam(value="Accept-Language") String acceptLanguage,
                    @QueryParam("locale") String locale,
                        @PathParam("page") String page,
                        @PathParam("component") String component,
                        @PathParam("subComponent") String subComponent,
                        @PathParam("contextId") int contextId) {
                String methodName="get";
                boolean isTraceEnabled = logger.isTraceEnabled();
                Response response = null;
                try {
                        ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

                    //Query based on the input properties
                    StyleEntry queryEntry = new StyleEntry(page, component, subComponent, contextId);
                    List<IData> entries = styleService.get(uLocale, sc.getUserPrincipal(), queryEntry);
                    StyleEntry entry = null;
                    // Only one object is returned at this depth: the first element of the list,
                    // cast to StyleEntry. If the service returns null or an empty list, entry
                    // stays null and that null is what gets serialized.
                    if (entries != null && entries.size() > 0) {
                        entry = (StyleEntry)entries.get(0);
                    }
                    response = Response.status(200).entity(jsonMapper.writeValueAsString(entry))
                        .cacheControl(noCache).build();

                    if (isTraceEnabled) logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());

                        return response;

                } catch (BadRequestException e) {
                        return handleException(logger, methodName, e,  400);
                } catch (ForbiddenException e) {
                        return handleException(logger, methodName, e,  403);
                } catch (InternalServerErrorException e) {
                        return  handleException(logger, methodName, e,  500);
                } catch (Exception e) {
                        return  handleException(logger, methodName, e,  500);
                } finally {
                        logger.traceExit(this, methodName);
                }
        }

                /**
                 * Creates a style entry from the JSON body, which JAX-RS deserializes into
                 * StyleEntry. The response body is the object that create returns, not the request
                 * body.
                 */
                @POST
                @Consumes(MediaType.APPLICATION_JSON)
                @Produces(MediaType.APPLICATION_JSON)
        public Response insert(@Context SecurityContext sc, @HeaderParam(value="Accept-Language") String acceptLanguage,
                                   StyleEntry entry) {
                String methodName="insert";
                boolean isTraceEnabled = logger.isTraceEnabled();
                Response response = null;
                UserTransaction ut = null;
                try {
                        logger.traceEntry(this, methodName);
                        if (isTraceEnabled) {
                            logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
                            logger.trace(this, methodName, "entry=" + entry);
                        }

                        // Passing null means only the security context and the Accept-Language
                        // header feed locale resolution for writes.
                        ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);

                        // The transaction is obtained and begun before the service call, so the
                        // create runs inside it. ut stays null if getLocale or getUserTransaction
                        // throws, and rollback then receives that null.
                        ut = JtaUtils.getUserTransaction();
                        ut.begin();
                        // The cast assumes create returns a StyleEntry. Any other type throws
                        // ClassCastException, which the catch-all maps to 500 after calling
                        // rollback.
                        entry = (StyleEntry) styleService.create(uLocale, sc.getUserPrincipal(), entry);
                        ut.commit();

                        response = Response.status(200).entity(jsonMapper.writeValueAsString(entry))
                                .cacheControl(noCache).build();

                        if (isTraceEnabled) logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());

                        return response;

                } catch (BadRequestException e) {
                        // On every failure path rollback runs before handleException; the status
                        // mapping is the same as in the read handlers.
                        rollback(ut);
                        return handleException(logger, methodName, e,  400);
                } catch (ForbiddenException e) {
                        rollback(ut);
                        return handleException(logger, methodName, e,  403);
                } catch (InternalServerErrorException e) {
                        rollback(ut);
                        return  handleException(logger, methodName, e,  500);
                } catch (Exception e) {
                        rollback(ut);
                        return  handleException(logger, methodName, e,  500);
                } finally {
                        logger.traceExit(this, methodName);
                }
        }

        /**
         * Updates an entry from the JSON body, following the same transaction pattern as insert;
         * this method has no path segments, so the service gets only what the body carries.
         */
        @PUT
        @Consumes(MediaType.APPLICATION_JSON)
        @Produces(MediaType.APPLICATION_JSON)
        public Response update(@Context SecurityContext sc, @HeaderParam(value="Accept-Language") String acceptLanguage,
                                   StyleEntry entry) {
                String methodName="update";
                boolean isTraceEnabled = logger.isTraceEnabled();
                Response response = null;
                UserTransaction ut = null;
                try {
                        logger.traceEntry(this, methodName);
                        if (isTraceEnabled) {
                            logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
                            logger.trace(this, methodName, "entry=" + entry);
                        }

                        ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);

                        ut = JtaUtils.getUserTransaction();
                        ut.begin();
                        // The value update returns replaces the request entry, so the response
                        // shows what the service handed back.
                        entry = (StyleEntry) styleService.update(uLocale, sc.getUserPrincipal(), entry);
                        ut.commit();

                        response = Response.status(200).entity(jsonMapper.writeValueAsString(entry))
                                .cacheControl(noCache).build();

                        if (isTraceEnabled) logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());

                        return response;

                } catch (BadRequestException e) {
                        rollback(ut);
                        return handleException(logger, methodName, e,  400);
                } catch (ForbiddenException e) {
                        rollback(ut);
                        return handleException(logger, methodName, e,  403);
                } catch (InternalServerErrorException e) {
                        rollback(ut);
                        return  handleException(logger, methodName, e,  500);
                } catch (Exception e) {
                        rollback(ut);
                        return  handleException(logger, methodName, e,  500);
                } finally {
                        logger.traceExit(this, methodName);
                }
        }

        @DELETE
        @Path("{page}/{component}/{subComponent}/{contextId}")
        public Response delete(@Context SecurityContext sc, @HeaderParam(value="Accept-Language") String acceptLanguage,
                        @PathParam("page") String page, @PathParam("component") String component,
                        @PathParam("subComponent") String subComponent, @PathParam("contextId") int contextId) {
                String methodName="delete";
                boolean isTraceEnabled = logger.isTraceEnabled();
                Response response = null;
                UserTransaction ut = null;
                try {
                        logger.traceEntry(this, methodName);
                        if (isTraceEnabled) {
                            logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
                            logger.trace(this, methodName, "page=" + page);
                            logger.trace(this, methodName, "component=" + component);
                            logger.trace(this, methodName, "subComponent=" + subComponent);
                            logger.trace(this, methodName, "contextId=" + contextId);
                        }

                        ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);

                        ut = JtaUtils.getUserTransaction();
                        ut.begin();
                        styleService.delete(uLocale, sc.getUserPrincipal(), page, component, subComponent, contextId);
                        ut.commit();

                        // 204 No Content with no entity; nothing from the delete call is used in
                        // the response.
                        response = Response.status(204).build();

                        // With no entity, this trace reads result=204:null, because concatenating
                        // a null reference yields the text null.
                        if (isTraceEnabled) logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());

                        return response;

                } catch (ForbiddenException e) {
                        rollback(ut);
                        return handleException(logger, methodName, e,  403);
                } catch (InternalServerErrorException e) {
                        rollback(ut);
                        return  handleException(logger, methodName, e,  500);
                } catch (Exception e) {
                        // Any exception not caught by the two clauses above is mapped to 500 here,
                        // after rollback.
                        rollback(ut);
                        return  handleException(logger, methodName, e,  500);
                } finally {
                        logger.traceExit(this, methodName);
                }
        }

}
