/*
 * Accepts externally produced analysis assessments by POST, turns the request body into an
 * AnalysisAssessedResults object, persists it through AnalysisAssessedResultsController and
 * answers with the resulting folio list marshalled as XML. postExternalAnalyticResult reads the
 * media type from the inherited httpHeaders and hands the body to unmarshal, which picks an XML or
 * JSON parser and reports failures through throwException. Every failure ends as a response: a
 * RestException's own response is returned as is, persistence input and reason-coded errors become
 * 400, and anything else becomes 500.
 */
package com.ibm.fci.rest.externalAlert.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.analysis.message.AnalysisAssessedResults;
import com.ibm.fci.analysis.message.ResultFolioList;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.dao.audit.controller.AnalysisAssessedResultsController;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;
import com.ibm.fci.rest.RestUtil;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;

import org.xml.sax.SAXParseException;

@Path("/")
public class ExternalAnalyticResource extends AbstractResource {

	public static final String COPYRIGHT = "\n\n" + "Licensed Materials - Property of Examplesoft\n\n"
			+ "Examplesoft Financial Crimes Insight with Analytics PID 5900-A0H\n\n"
			+ "Examplesoft Financial Crimes Insight with Analytics, Private PID 5737-E41\n\n"
			+ "(C) Copyright Examplesoft Corp. 2017  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with\n" + "Examplesoft Corp.\n\n";

	// Class Name	
	private static final String CLS = ExternalAnalyticResource.class.getName();

	/** Logger */
	private static final CFMLogger _logger = CFMLogger.getLogger(ExternalAnalyticResource.class.getPackage().getName());
	
	/**
	 * Used to submit analysis results from externally monitored analysis
	 * 
	 * @param 	data
	 * 			external analytic assessment message
	 * @return 	response containing the marshalled list of result folios.
	 * 			Processing the message involves persisting relevant entities in the persistence store.
	 */
	@POST
	@ApiOperation(value = "Submit assessments from monitored analytics", notes = "This method used to submit analysis results from monitored analysis", tags = { "analysis" })
	@ApiImplicitParams({
			@ApiImplicitParam(name = "analysisAssessedResults", value = "An XML object corresponding to the "
					+ "AnalysisAssessedResults", required = true, dataType = "com.ibm.fci.analysis.message.AnalysisAssessedResults", paramType = "body") })
	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK | The method completed successfully. The result is returned.", 
			response = ResultFolioList.class),
		@ApiResponse(code = 400, message = "Bad Request | The message is not valid. Correct and resubmit.", 
			response = com.ibm.fci.rest.Error.class),
			@ApiResponse(code = 500, message = "Internal Error | An unexpected error occurred on the server.", 
					response = com.ibm.fci.rest.Error.class) })
	@Path("/analysis_result")
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	public Response postExternalAnalyticResult(@ApiParam(name = "analysisAssessedResults", required = true, hidden = true) String data) {
		final String methodName = "postExternalAnalyticResult";
		_logger.entering(CLS, methodName, data);
		// Each path through the try and its catches assigns this before the exit log reads its
		// status.
		Response response = null;
		try {
			// The parser is chosen from this header value, so a JSON body is also handled by
			// unmarshal.
			final MediaType inMediaType = RestUtil.getInputMediaType(httpHeaders);
			final AnalysisAssessedResults results =
					unmarshal(inMediaType, data, AnalysisAssessedResults.class);
			final ResultFolioList folioList =AnalysisAssessedResultsController.persist(results);
			response = Response.ok(CFXmlObject.marshal(folioList)).build();
		} catch (DAOInputException e) {
			response = exceptionResponse(CLS, methodName, 400, e.getReason(), e.getArgs());
		} catch (CFException e) {
			response = exceptionResponse(CLS, methodName, 400, e.getReasonCode(), e.getArgs());
		} catch (RestException e) {
			// This carries a response that was already built, such as the 400 or 500 from
			// unmarshal, so it is passed through without a second log entry.
			response = e.getResponse();
		} catch (Exception e) {
			// Any other failure is logged with its stack trace, while the client gets only a
			// generic internal error with no detail.
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e,
					_logger, CLS, methodName);
			response = exceptionResponse(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		// The guard skips building the exit entry when FINER logging is off.
		if (_logger.isLoggable(Level.FINER)) {
			_logger.exiting(CLS, methodName, response.getStatus());
		}
		return response;
	}

	/**
	 * Basic unmarshaling of the input data.
	 * @param mediaType
	 * @param data
	 * @param clazz
	 * @return Unmarshalled data
	 * @throws RestException
	 */
	private <T> T unmarshal(MediaType mediaType, String data, Class<T> clazz) throws RestException {
		final String methodName = "unmarshal";
		T result = null;
		// There are three cases: XML and JSON are parsed, and any other media type is rejected
		// with 400.
		if (RestUtil.isEquivalent(MediaType.APPLICATION_XML_TYPE, mediaType)) {
			try {
				result = CFXmlObject.unmarshal(data, clazz);
			} catch (JAXBException e) {
				// Builds one diagnostic line from the JAXB exception and each linked cause, e.g.
				// "javax.xml.bind.UnmarshalException: ... org.xml.sax.SAXParseException: <parser
				// message>".
				StringBuilder sb = new StringBuilder(200);			
				sb.append(e.getClass().getName()).append(": ");
				String s = e.getLocalizedMessage();
				if (!StringUtils.isBlank(s)) {
					sb.append(s);
				}
				Throwable chain = e.getLinkedException();
				while (chain != null) {
					if (sb.length() > 0) {
						sb.append(" ... ");
					}
					sb.append(chain.getClass().getName()).append(": ");
					sb.append(chain.getLocalizedMessage());
					// Each kind of exception stores its cause differently, so the walk follows the
					// JAXB linked exception, then the SAX wrapped exception, then the plain cause,
					// and stops at null.
					if (chain instanceof JAXBException) {
						chain = ((JAXBException) chain).getLinkedException();
					}
					else if (chain instanceof SAXParseException) {
						chain = ((SAXParseException) chain).getException();
					}
					else {
						chain = chain.getCause();
					}
				}
			
				// The same text is both logged and sent as the 400 argument, so the client sees
				// the parser's detail.
				CFReason.XML_PARSING_ERROR.log(new Object[] { sb.toString() }, e,
						_logger, CLS, methodName);
				throwException(CLS, methodName, 400, CFReason.XML_PARSING_ERROR,
						sb.toString());
			} catch (Throwable e) {
				CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e,
						_logger, CLS, methodName);
				throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
			}		
		} else if (RestUtil.isEquivalent(MediaType.APPLICATION_JSON_TYPE, mediaType)) {
			// Check JSON parsing errors
			ObjectMapper mapper = new ObjectMapper();		
			try {
				// A fresh ObjectMapper with default settings maps the JSON straight onto the
				// target class.
				result = mapper.readValue(data, clazz);
			} catch (JsonParseException e) {
				CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, e,
						_logger, CLS, methodName);
				throwException(CLS, methodName, 400, CFReason.JSON_ERROR,
						e.getLocalizedMessage());				
			} catch (JsonMappingException e) {
				CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, e,
						_logger, CLS, methodName);
				throwException(CLS, methodName, 400, CFReason.JSON_ERROR,
						e.getLocalizedMessage());
			} catch (Throwable e) {
				CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e,
						_logger, CLS, methodName);
				throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);				
			}	
		} else {
			// Without a matching parser there is no result to return, so the request is refused as
			// a 400 with the unsupported-media-type reason.
			throwException(CLS, methodName, 400, CFReason.UNSUPPORTED_MEDIA_TYPE);
		}
		return result;
	}
	

}
