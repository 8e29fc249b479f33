package com.ibm.fci.rest;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.icu.util.ULocale;

import io.swagger.annotations.ApiParam;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * The AbstractResource class provides all the common capabilities shared between the service implementations.
 */
public abstract class AbstractResource {
  public static final String COPYRIGHT =
      "\n\nLicensed Materials - Property of Examplesoft\n\nExamplesoft Financial Crimes Insight with Watson PID 5900-A0H" +
      "\n\nExamplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Examplesoft Corp. 2017, 2018  All Rights Reserved\n\n" +
      "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\n" +
      "Examplesoft Corp.\n\n";
  
  protected final static CFMLogger _logger = CFMLogger.getLogger(AbstractResource.class.getPackage().getName());

  /**
   * Security information of the current request.
   */
  @Context
  protected SecurityContext           sec;
  /**
   * Exposure of httpHeaders allows processing the accept and content headers.
   */
  @Context
  protected HttpHeaders               httpHeaders;
  /**
   * The current HTTP request.
   */
  @Context
  protected HttpServletRequest        httpRequest;
  
  @ApiParam(value = "User ID / password for user with appropriate role", required = true)
  @HeaderParam("IBM-FCI-Role") protected String role;

  /**
   * Selects the supported media type used for responses.
   * 
   */
  protected MediaType selectMediaType() {
    return RestUtil.getResponseMediaType(httpHeaders);
  }

  /**
   * Return a JAXRS Response entity with a specific error.
   * 
   */
  protected Response exceptionResponse(String className, String methodName, int httpCode, CFReason reason, Object[] args) {
    return Response.status(httpCode).entity(RestUtil.toError(sec, httpHeaders, httpCode, reason, args))
        .type(RestUtil.getResponseMediaType(httpHeaders)).build();
  }
  
  /**
   * Return a JAXRS Response entity with a specific error.
   * 
   */
  protected Response exceptionResponse(String className, String methodName, int httpCode, CFReason reason) {
    return Response.status(httpCode).entity(RestUtil.toError(sec, httpHeaders, httpCode, reason))
        .type(RestUtil.getResponseMediaType(httpHeaders)).build();
  }

  /**
   * Throw an error with a specific http return code and an exception.
   * 
   */
  protected void throwException(String className, String methodName, int httpCode, CFReason reason, Exception e) {
    throw new RestException(sec, httpHeaders, httpCode, reason, e);
  }
  
  /**
   * Throw an error with a specific http return code.
   * 
   */
  protected void throwException(String className, String methodName, int httpCode, CFReason reason) {
    throw new RestException(sec, httpHeaders, httpCode, reason);
  }
  
  /**
   * Throw an error with a specific http return code and message arguments.
   * 
   */
  protected void throwException(String className, String methodName, int httpCode, CFReason reason,
      Object... args) {
    throw new RestException(sec, httpHeaders, httpCode, reason, args);
  }

  /**
   * Throw an error with a specific http return code, specific media type, and an exception.
   * 
   */
  protected void throwException(String className, String methodName, MediaType mediaType, int httpCode, CFReason reason,
      Exception e) {
    throw new RestException(sec, httpHeaders, mediaType, httpCode, reason, e);
  }
  
  /**
   * Throw an error with a specific http return code and specific media type.
   * 
   */
  protected void throwException(String className, String methodName, MediaType mediaType, int httpCode,
      CFReason reason) {
    throw new RestException(sec, httpHeaders, mediaType, httpCode, reason);
  }
  
  /**
   * Throw an error with a specific http return code, specific media type, and message arguments.
   * 
   */
  protected void throwException(String className, String methodName, MediaType mediaType, int httpCode,
      CFReason reason, Object... args) {
    throw new RestException(sec, httpHeaders, mediaType, httpCode, reason, args);
  }

  /**
   * Get the locale for the current HTTP request.
   */
  protected Locale getRequestLocale() {
    return httpRequest == null ? null : httpRequest.getLocale();
  }

  /**
   * Get the ULocale for the current HTTP request.
   */
  protected ULocale getRequestULocale() {
    return ULocale.forLocale(getRequestLocale());
  }

  /**
   * Checks whether the current user has the role given in the role header.
   */
  protected boolean isUserInRole() {
    return httpRequest.isUserInRole(role);
  }
}
