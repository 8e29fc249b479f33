/*
 * Exposes one read-only GET that lists every assessment action handler returned by
 * AssessmentActionHandlerDAO.getAll, serialized to a JSON array with a new ObjectMapper. A
 * serialization failure is logged and reported as 400 JSON_ERROR, and a DAO failure is reported as
 * a 500 that carries none of the DAO's message.
 */
package com.ibm.fci.rest.analysisconfig.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.config.AssessmentActionHandlerDAO;
import com.ibm.fci.dao.config.pojo.AssessmentActionHandler;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.annotations.OutputClass;

import io.swagger.annotations.Api;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * AssessmentActionTypeResource
 *
 * The AssessmentActionTypeResource provides access to assessment action type information
 *
 */
@Api(hidden = true)
@Path("/assessment_action_type")
public class AssessmentActionTypeResource extends AbstractResource {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n"; //$NON-NLS-1$
	/**
	 * Class name given, together with the method name, to the logging and throwException calls.
	 */
	private static final String CLS = AssessmentActionTypeResource.class.getName();

	/**
	 * GET request for a list of assessment handlers.
	 * 
	 * @return - a JSON string representing a list of assessment action handlers as {@link AssessmentActionHandler}. Else, a standard error response.
	 */
	@GET
	@Path("/action_handlers")
	@Produces({ "application/json" })
	@OutputClass("AssessmentActionHandler")
	public String getAllAssessmentActionHandlers() {
		String methodName = "getAllAssessmentActionHandlers"; //$NON-NLS-1$
		_logger.entering(CLS, methodName);
		String result = "";
		List<AssessmentActionHandler> list = null;
		try {
			list = AssessmentActionHandlerDAO.getAll();
			ObjectMapper mapper = new ObjectMapper();
			// Fetch and serialization share one try, so the mapper runs only after getAll
			// succeeds. A null list from the DAO would be written by Jackson as the JSON literal
			// null.
			result = mapper.writeValueAsString(list);
		} catch (JsonProcessingException e) {
			CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()},_logger, CLS, methodName);
			// Although nothing is read from the request, a failure while writing the list is still
			// answered as a 400 carrying the Jackson message.
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[]{e.getLocalizedMessage()});
		} catch (DAOException e) {
			throwException(CLS, methodName, 500,CFReason.INTERNAL_SERVER_ERROR);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}
}
