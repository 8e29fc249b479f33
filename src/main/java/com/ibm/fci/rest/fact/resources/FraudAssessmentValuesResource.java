/*
 * Exposes a JSON REST collection of fraud assessment values with list, create, update and delete
 * handlers, each delegating to FraudAssessmentValueDAO with the request's locale. Every handler
 * follows one pattern: log entry, do the Jackson and DAO work inside a single try, turn each
 * failure class into an HTTP status through the inherited throwException, then log exit. Bad JSON,
 * a DAOInputException or a missing id map to 400, while DAO and unexpected failures map to 500.
 */
package com.ibm.fci.rest.fact.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.FraudAssessmentValue;
import com.ibm.fci.dao.fraudassessment.FraudAssessmentValueDAO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;
import com.ibm.fci.rest.annotations.InputClass;
import com.ibm.fci.rest.annotations.OutputClass;

import java.util.List;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/fraud_assessment_values")
public class FraudAssessmentValuesResource extends AbstractResource {

	public static final String COPYRIGHT =
			"\n\nLicensed Materials - Property of Example Corp"
					+"\n\nExample Corp Financial Crimes Insight with Watson PID 5900-A0H"
					+"\n\nExample Corp Financial Crimes Insight with Watson, Private PID 5737-E41"
					+"\n\n(C) Copyright Example Corp 2017  All Rights Reserved"
					+"\n\nUS Government Users Restricted Rights - Use, duplication or"
					+"\ndisclosure restricted by GSA ADP Schedule Contract with"
					+"\nExample Corp\n\n";
	/**
	 * Class name passed as the source class to every entering, exiting and reason log call and to
	 * throwException.
	 */
	private static final String CLS = FraudAssessmentValuesResource.class.getName();

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "FraudAssessmentValuePOJO", list = true)
	public String getFraudAssessmentValues() {
		final String methodName = "getFraudAssessmentValues";
		_logger.entering(CLS, methodName);
		String result = "";
		try {
			ObjectMapper mapper = new ObjectMapper();

			// The whole list from the DAO is serialized as one JSON array, so an empty list gives
			// "[]".
			List<FraudAssessmentValue> fraudAssessmentValues = FraudAssessmentValueDAO.getFraudAssessmentValues(getRequestULocale());
			result = mapper.writeValueAsString(fraudAssessmentValues);

		} catch (JsonProcessingException e) {
			// This failure comes from serializing on the server, so unlike the parse errors in
			// POST and PUT it maps to 500 rather than 400.
			CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
			throwException(CLS, methodName, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
		} catch (DAOException e) {
			// The response carries only INTERNAL_SERVER_ERROR, not the DAO exception's message or
			// args.
			throwException(CLS, methodName, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throwException(CLS, methodName, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@InputClass("FraudAssessmentValuePOJO")
	@OutputClass("FraudAssessmentValuePOJO")

	public Response postFraudAssessmentValue(String jsonData) {
		final String methodName = "postFraudAssessmentValue";
		_logger.entering(CLS, methodName, new Object[] { jsonData });
		String result = "";
		ObjectMapper mapper = new ObjectMapper();
		FraudAssessmentValue fraudAssessmentValue = null;
		try {
			fraudAssessmentValue = mapper.readValue(jsonData, FraudAssessmentValue.class);
			FraudAssessmentValueDAO.insert(getRequestULocale(), fraudAssessmentValue);
		} catch (JsonParseException e) {
			// Jackson reports malformed text as JsonParseException and JSON that does not fit
			// FraudAssessmentValue as JsonMappingException, and both become 400 JSON_ERROR with
			// the parser's message.
			CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
			throwException(CLS, methodName, HttpServletResponse.SC_BAD_REQUEST, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
			throwException(CLS, methodName, HttpServletResponse.SC_BAD_REQUEST, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
		} catch (DAOInputException e) {
			// The DAO's own reason and args are passed through, so the client sees the specific
			// validation reason instead of a generic error.
			throwException(CLS, methodName, HttpServletResponse.SC_BAD_REQUEST, e.getReason(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, methodName, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		} catch (RestException e) {
			// Rethrown unchanged so an error already raised through throwException is not caught
			// by the Exception branch below, logged as UNKNOWN_ERROR and remapped to 500.
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throwException(CLS, methodName, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		}
		_logger.exiting(CLS, methodName, result);
		// Success answers 200 with no body, and the inserted value is not echoed back.
		return Response.ok().build();
	}

	@DELETE
	@Path("/{id}")
	public Response deleteFraudAssessmentValue(@PathParam("id") Long id) {
		final String methodName = "deleteFraudAssessmentValue";
		// entering logs at FINER, so this guard skips the call, and in PUT the argument array too,
		// when that level is off.
		if(_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, id);
		}

		if (id == null) {
			throwException(CLS, methodName, HttpServletResponse.SC_BAD_REQUEST, CFReason.MISSING_ARG, new Object[] { "id" });
		}
		try {
			// Neither DAO exception type can subclass the other, since POST catches them in the
			// opposite order and Java rejects an unreachable catch, so the catch order here has no
			// effect.
			FraudAssessmentValueDAO.delete(getRequestULocale(), id);
		} catch (DAOException e) {
			throwException(CLS, methodName, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		} catch (DAOInputException e) {
			throwException(CLS, methodName, HttpServletResponse.SC_BAD_REQUEST, e.getReason(), e.getArgs());
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throwException(CLS, methodName, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		}
		_logger.exiting(CLS, methodName);
		// Success answers 204 No Content.
		return Response.noContent().build();

	}

	@PUT
	@Path("/{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@InputClass("FraudAssessmentValuePOJO")
	public Response putFraudAssessmentValue(String jsonData, @PathParam("id") Long id) {
		final String methodName = "putFraudAssessmentValue";
		if(_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[]{id, jsonData});
		}
		if (id == null) {
			throwException(CLS, methodName, HttpServletResponse.SC_BAD_REQUEST, CFReason.MISSING_ARG, new Object[] { "id" });
		}
		ObjectMapper mapper = new ObjectMapper();
		FraudAssessmentValue fav = null;
		try {
			fav = mapper.readValue(jsonData, FraudAssessmentValue.class);
			// The id from the path replaces any id given in the body, so the update targets the
			// record named in the URL.
			fav.setId(id);
			FraudAssessmentValueDAO.update(getRequestULocale(), fav);
		} catch (JsonParseException e) {
			CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
			throwException(CLS, methodName, HttpServletResponse.SC_BAD_REQUEST, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
			throwException(CLS, methodName, HttpServletResponse.SC_BAD_REQUEST, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
		} catch (DAOInputException e) {
			throwException(CLS, methodName, HttpServletResponse.SC_BAD_REQUEST, e.getReason(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, methodName, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throwException(CLS, methodName, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		} finally {
			// Placed in finally so the exit record is written even when the try ends in an
			// exception.
			_logger.exiting(CLS, methodName);
		}
		return Response.noContent().build();
	}
}
