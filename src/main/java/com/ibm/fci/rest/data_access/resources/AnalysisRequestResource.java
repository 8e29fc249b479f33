package com.ibm.fci.rest.data_access.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.analysis.message.AnalysisRequest;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.handlers.AnalysisRequestHandler;
import com.ibm.fci.handlers.HttpAnalysisResponse;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBException;

/**
 * Submits an analysis request (the XML of AnalysisRequest) to the analysis director through the
 * request queue /FCI.ANALYSIS.REQUEST. An interactive request (importPattern="interactive") with
 * wait seconds greater than 0 waits that long for the director's acknowledgement and the analyses'
 * responses on /FCI.INT.RESPONSE; any other request returns once it is queued. The answer is the
 * HttpAnalysisResponse in JSON: errorCode 0 when the request was accepted, 1 when the wait ended
 * without an acknowledgement.
 */
@Path("/analysis_request")
public class AnalysisRequestResource extends AbstractResource {

	private static final String CLS = AnalysisRequestResource.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(AnalysisRequestResource.class.getPackage().getName());

	@POST
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_JSON)
	public String postAnalysisRequest(String data, @QueryParam("wait") @DefaultValue("0") long waitTime) {
		final String methodName = "postAnalysisRequest";
		_logger.entering(CLS, methodName, new Object[] { data, waitTime });

		String result = null;
		try {
			AnalysisRequest request = CFXmlObject.unmarshal(data, AnalysisRequest.class);
			HttpAnalysisResponse response = new AnalysisRequestHandler().run(request, waitTime);
			result = new ObjectMapper().writeValueAsString(response);
		} catch (JAXBException e) {
			Throwable cause = e.getLinkedException() != null ? e.getLinkedException() : e;
			CFReason.XML_PARSING_ERROR.log(new Object[] { cause.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.XML_PARSING_ERROR, new Object[] { cause.getLocalizedMessage() });
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}
}
