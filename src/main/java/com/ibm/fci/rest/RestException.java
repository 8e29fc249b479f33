/*
 * Turns an HTTP status and a reason into a thrown JAX-RS exception that carries a complete
 * response. Each constructor builds the error body with RestUtil.toError, adding the cause or
 * message arguments when they are given. It then passes the built Response to
 * WebApplicationException, so throwing it ends the request with that status and body. The first
 * three constructors take the content type from the request headers; the last three use a media
 * type the caller supplies.
 */
package com.ibm.fci.rest;

import com.ibm.fci.CFReason;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class RestException extends WebApplicationException {
  public static final String COPYRIGHT =
      "\n\nLicensed Materials - Property of Examplesoft\n\nExamplesoft Financial Crimes Insight with Watson PID 5900-A0H" +
      "\n\nExamplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Examplesoft Corp. 2017, 2018  All Rights Reserved\n\n" +
      "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\n" +
      "Examplesoft Corp.\n\n";
  
  private static final long serialVersionUID = 1L;

  /**
   * The response type comes from RestUtil.getResponseMediaType(httpHeaders), the same helper
   * AbstractResource.selectMediaType uses.
   */
  public RestException(SecurityContext sec, HttpHeaders httpHeaders, int httpCode, CFReason reason) {
    super(Response.status(httpCode).entity(RestUtil.toError(sec, httpHeaders, httpCode, reason))
        .type(RestUtil.getResponseMediaType(httpHeaders)).build());
  }

  public RestException(SecurityContext sec, HttpHeaders httpHeaders, int httpCode, CFReason reason, Exception e) {
    super(Response.status(httpCode).entity(RestUtil.toError(sec, httpHeaders, httpCode, reason, e))
        .type(RestUtil.getResponseMediaType(httpHeaders)).build());
  }
  
  /**
   * The message arguments go to toError as one array; AbstractResource's varargs throwException
   * passes its arguments through here.
   */
  public RestException(SecurityContext sec, HttpHeaders httpHeaders, int httpCode, CFReason reason, Object[] args) {
    super(Response.status(httpCode).entity(RestUtil.toError(sec, httpHeaders, httpCode, reason, args))
        .type(RestUtil.getResponseMediaType(httpHeaders)).build());
  }

  /**
   * The given mediaType is passed to toError and also set as the response type, in place of the
   * type the request headers would select.
   */
  public RestException(SecurityContext sec, HttpHeaders httpHeaders, MediaType mediaType, int httpCode,
      CFReason reason) {
    super(Response.status(httpCode).entity(RestUtil.toError(sec, httpHeaders, mediaType, httpCode, reason))
        .type(mediaType).build());
  }

  public RestException(SecurityContext sec, HttpHeaders httpHeaders, MediaType mediaType, int httpCode,
      CFReason reason, Exception e) {
    super(Response.status(httpCode).entity(RestUtil.toError(sec, httpHeaders, mediaType, httpCode, reason, e))
        .type(mediaType).build());
  }
  
  public RestException(SecurityContext sec, HttpHeaders httpHeaders, MediaType mediaType, int httpCode,
      CFReason reason, Object[] args) {
    super(Response.status(httpCode).entity(RestUtil.toError(sec, httpHeaders, mediaType, httpCode, reason, args))
        .type(mediaType).build());
  }
}
