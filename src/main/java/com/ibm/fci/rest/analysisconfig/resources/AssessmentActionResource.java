/*
 * Serves the assessment actions of one fraud assessment context over HTTP. GET returns them as a
 * JSON array, POST adds one action, and PUT hands a whole list to the DAO for update. Each handler
 * first resolves the {context} path segment through GenericTypeDAO as a FRAUD_ASSESSMENT_CONTEXT
 * stereotype and answers 400 with UNKNOWN_STEREOTYPE when no type matches. The write handlers also
 * require each submitted action to name that same context. Every handler builds its own
 * ObjectMapper and reports failures through the inherited throwException: bad JSON and DAO input
 * errors give 400, while other DAO or unexpected errors give 500.
 */
package com.ibm.fci.rest.analysisconfig.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.AssessmentActionDAO;
import com.ibm.fci.dao.config.pojo.AssessmentActionPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;
import com.ibm.fci.rest.annotations.InputClass;
import com.ibm.fci.rest.annotations.OutputClass;

import io.swagger.annotations.Api;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * AssessmentActionResource
 *
 * The AssessmentActionResource provides access to assessment action information
 *
 */
@Api(hidden = true)
@Path("/assessment_action")
public class AssessmentActionResource extends AbstractResource {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n"; //$NON-NLS-1$
	/**
	 * Class name passed, together with the method name, to each logging and throwException call in
	 * this class.
	 */
	private static final String CLS = AssessmentActionResource.class.getName();
	
	/**
	* GET request for all assessmental actions
	* 
	* @return - a JSON string representing a list of assessmental actions as {@link AssessmentActionPOJO}. Else, a standard error response.
	*/
	@GET
	@Path("/{context}")
	@Produces({"application/json"})
	@OutputClass("AssessmentActionPOJO")
	public String getAllAssessmentActions(@PathParam("context") String context) {
		String methodName = "getAllAssessmentActions"; //$NON-NLS-1$
		_logger.entering(CLS, methodName, new Object[]{context});
		String result = null;
		List<AssessmentActionPOJO> aa = null;

		try {
			// The stereotype lookup turns the context name from the URL into a type record whose
			// id keys the action query below. A null result means the name is unknown, and it is
			// reported as a 400 client error rather than a 500.
			GenericTypePOJO gtp = GenericTypeDAO.getByStereotype(StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, context);
			if (gtp == null) {
				throwException(CLS, methodName, 400, CFReason.UNKNOWN_STEREOTYPE, new Object[]{context,StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT.getTable()});
			}
			// Actions are fetched by the resolved numeric id, not by the context name itself.
			aa = AssessmentActionDAO.getAssessmentActionsByContextId(gtp.getId());
		} catch (DAOException e) {
			// A DAO failure in either lookup is reported as a generic 500 that carries none of the
			// DAO's message.
			throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
		}

		ObjectMapper mapper = new ObjectMapper();
		try {
			// Serialization runs outside the first try, so a failure here is logged with its
			// exception as UNKNOWN_ERROR before the 500 is raised.
			result = mapper.writeValueAsString(aa);
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()},
					e, _logger, CLS, methodName);
			throwException(CLS, methodName, 500,
					CFReason.INTERNAL_SERVER_ERROR);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}
	
	/**
	 * POST request to create an assessment action.
	 * 
	 * @param jsonData - a JSON string representing an assessment action as {@link AssessmentActionPOJO}.
	 * @return - The response after the DAO is successful. Else, a standard error response.
	 */
	@POST
	@Path("/{context}")
	@Produces({ "application/json" })
	@Consumes({ "application/json" })
	@InputClass("AssessmentActionPOJO")
	@OutputClass("AssessmentActionPOJO")
	public Response postAssessmentAction(String jsonData, @PathParam("context") String context) {
		String methodName = "postAssessmentAction"; //$NON-NLS-1$
		_logger.entering(CLS, methodName, new Object[]{jsonData, context});
		ObjectMapper mapper = new ObjectMapper();
		AssessmentActionPOJO action = null;

		try {
			// The body is parsed before the context is resolved, so a malformed body is answered
			// with JSON_ERROR even when the context in the URL is also unknown.
			action = mapper.readValue(jsonData, AssessmentActionPOJO.class);
			GenericTypePOJO gtp = GenericTypeDAO.getByStereotype(StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, context);
			if (gtp == null) {
				throwException(CLS, methodName, 400, CFReason.UNKNOWN_STEREOTYPE, new Object[]{context,StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT.getTable()});
			}
			
			// The body's own context must equal the path segment exactly, case included. An action
			// with no context fails this equals and is reported as
			// INVALID_FRAUD_ASSESSMENT_CONTEXT with a null argument.
			if (!context.equals(action.getContext())) 
				throwException(CLS,methodName, 400, CFReason.INVALID_FRAUD_ASSESSMENT_CONTEXT, new Object[]{action.getContext()});
			AssessmentActionDAO.insert(action);
		} catch (JsonParseException e) {
			// JsonParseException covers text that is not valid JSON, and JsonMappingException
			// covers JSON that does not fit AssessmentActionPOJO. Both answer 400 with the
			// parser's message.
			CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()},_logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()},_logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
		} catch (DAOInputException e) {
			// Input errors from the DAO keep their own reason code and arguments in the 400
			// response, while other DAO failures below become a bare 500.
			throwException(CLS, methodName, 400, e.getReason(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, methodName, 500,CFReason.INTERNAL_SERVER_ERROR);
		} catch (RestException e) {
			// A RestException from the try is rethrown as it is, so the catch-all below cannot
			// replace it with a 500.
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()},
					e, _logger, CLS, methodName);
			throwException(CLS, methodName, 500,
					CFReason.INTERNAL_SERVER_ERROR);
		}
		_logger.exiting(CLS, methodName);
		// Success answers 200 with an empty body.
		return Response.ok().build();
	}
	
	/**
	 * PUT request to update assessment actions.
	 * 
	 * @param jsonData - a JSON string representing a list of assessment actions as {@link AssessmentActionPOJO}.
	 * @return - The response after the DAO is successful. Else, a standard error response.
	 */
	@PUT
	@Path("/{context}")
	@Consumes({ "application/json" })
	@InputClass("AssessmentActionsPOJO")
	public Response putAssessmentAction(String jsonData, @PathParam("context") String context) {
		String methodName = "putAssessmentAction"; //$NON-NLS-1$
		// The entering log is guarded by a FINER check, so the request body is not packed into an
		// argument array when that level is off.
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[]{jsonData, context});
		}
		ObjectMapper mapper = new ObjectMapper();
		List<AssessmentActionPOJO> actions = null;

		try {
			// The body must be a JSON array. Arrays.asList wraps the parsed array in a fixed-size
			// list.
			actions = Arrays.asList(mapper.readValue(jsonData, AssessmentActionPOJO[].class));
			GenericTypePOJO gtp = GenericTypeDAO.getByStereotype(StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, context);
			if (gtp == null) {
				throwException(CLS, methodName, 400, CFReason.UNKNOWN_STEREOTYPE, new Object[]{context,StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT.getTable()});
			}
			// The context check covers all actions before update is called, and the first mismatch
			// raises INVALID_FRAUD_ASSESSMENT_CONTEXT naming that action's context. An empty array
			// passes this loop and reaches update as an empty list.
			for (AssessmentActionPOJO pojo : actions) {
				if (!context.equals(pojo.getContext()))
					throwException(CLS, methodName, 400, CFReason.INVALID_FRAUD_ASSESSMENT_CONTEXT, new Object[]{pojo.getContext()});
			}
			// Update receives the context name from the URL, not the resolved id that the GET
			// handler uses.
			AssessmentActionDAO.update(context, actions);
		} catch (JsonParseException e) {
			CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()},_logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[]{e.getLocalizedMessage()});
		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()},_logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[]{e.getLocalizedMessage()});
		} catch (DAOInputException e) {
			throwException(CLS, methodName, 400, e.getReason(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, methodName, 500,CFReason.INTERNAL_SERVER_ERROR);
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()},
					e, _logger, CLS, methodName);
			throwException(CLS, methodName, 500,
					CFReason.INTERNAL_SERVER_ERROR);
		} finally {
			// The exit log sits in finally, so it is written on error paths too, unlike the other
			// two handlers in this class.
			_logger.exiting(CLS, methodName);
		}
		// Success answers 204 No Content.
		return Response.noContent().build();
	}
}
