package com.ibm.fci.provider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.rest.RestUtil;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * A request body that is not valid JSON, or does not fit the object it is read into, is answered with
 * 400 and a JSON_ERROR error carrying the parser's message.
 */
@Provider
public class CFJSONProcessingExceptionMapper implements ExceptionMapper<JsonProcessingException> {

	private static final String CLS = CFJSONProcessingExceptionMapper.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(CFJSONProcessingExceptionMapper.class.getPackage().getName());

	@Context
	private SecurityContext sec;

	@Context
	private HttpHeaders httpHeaders;

	@Override
	public Response toResponse(JsonProcessingException exception) {
		Object[] args = new Object[] { exception.getOriginalMessage() };
		CFReason.JSON_ERROR.log(args, exception, _logger, CLS, "toResponse");
		return Response.status(Response.Status.BAD_REQUEST)
				.entity(RestUtil.toError(sec, httpHeaders, MediaType.APPLICATION_JSON_TYPE, Response.Status.BAD_REQUEST.getStatusCode(), CFReason.JSON_ERROR, args))
				.type(MediaType.APPLICATION_JSON_TYPE).build();
	}
}
