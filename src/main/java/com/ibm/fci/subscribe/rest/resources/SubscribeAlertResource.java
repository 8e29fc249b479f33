/*
 * Serves subscribe-alert records over REST: the two GET endpoints fetch lists from
 * SubscribeAlertDAO and write them out as JSON strings, and the two DELETE endpoints remove
 * records by one of two kinds of id. Each method follows the same path: a guarded FINER entry log,
 * then the DAO call and any serialization inside a try, then a catch ladder that maps Jackson, DAO
 * and unexpected failures to HTTP statuses through the inherited throwException. The class holds
 * no mutable state, and each request builds its own ObjectMapper.
 */
package com.ibm.fci.subscribe.rest.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.config.pojo.SubscribeAlertPOJO;
import com.ibm.fci.dao.subscribe.SubscribeAlertDAO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;

import io.swagger.annotations.Api;

import java.util.List;
import java.util.logging.Level;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Hidden from the generated Swagger documentation; every endpoint below sits under
 * /subscribe_alert.
 */
@Api(hidden = true)
@Path("/subscribe_alert")
public class SubscribeAlertResource extends AbstractResource

{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	/**
	 * Derived from the class at load time, so moving or renaming the class needs no edit here.
	 */
	private static final String PKG = SubscribeAlertResource.class.getPackage().getName();
	private static final String CLS = SubscribeAlertResource.class.getName();
	/**
	 * The logger is keyed by package name, so it is shared across the package; CLS identifies this
	 * class in each entry.
	 */
	private static final CFMLogger logger = CFMLogger.getLogger(PKG);

	/**
	 * Answers GET /subscribe_alert with every subscription the DAO returns, written as a JSON
	 * array; an empty list is written as "[]".
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String getAllSubscribeAlert()
	{
		// Only the DAO and catch-all branches use methodName, while the Jackson branches repeat
		// the literal, so a rename must change both.
		String methodName = "getAllSubscribeAlert";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "getAllSubscribeAlert");
		}
		String result = "";

		try {
			// A new mapper on each call means no serializer state is shared between concurrent
			// requests.
			ObjectMapper mapper = new ObjectMapper();
			// The DAO is queried before any writer exists, so a DAO failure reaches its own catch
			// without any JSON being produced.
			List<SubscribeAlertPOJO> elements = SubscribeAlertDAO.getAllSubscriptions();
			ObjectWriter writer = mapper.writer();
			result = writer.writeValueAsString(elements);
		} catch (JsonParseException e) {
			// Jackson failures while writing the list are logged, then reported as 400 with the
			// JSON_ERROR reason.
			CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, logger, CLS, "getAllSubscribeAlert");
			throwException(CLS, "getAllSubscribeAlert", Response.Status.BAD_REQUEST.getStatusCode(), CFReason.JSON_ERROR,
					new Object[] { e.getLocalizedMessage() });
		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, logger, CLS, "getAllSubscribeAlert");
			throwException(CLS, "getAllSubscribeAlert", Response.Status.BAD_REQUEST.getStatusCode(), CFReason.JSON_ERROR,
					new Object[] { e.getLocalizedMessage() });
		} catch (DAOInputException e) {
			// The DAO's own reason and arguments go to the response; both DAO exception kinds map
			// to 400.
			throwException(CLS, methodName, Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, methodName, Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
		} catch (RestException e) {
			// Rethrown unchanged so the catch-all below cannot turn it into a 500.
			throw e;
		} catch (Exception e) {
			// Only this branch hands the exception itself to the log; the client sees just the
			// generic internal-error reason.
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, logger, CLS, methodName);
			throwException(CLS, methodName, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),CFReason.INTERNAL_SERVER_ERROR);
		}
		return result;
	}

	/**
	 * Answers GET /subscribe_alert/{id} with a JSON array, not a single object, because the DAO
	 * returns a list; GET /subscribe_alert/7 yields whatever list the DAO gives for 7, possibly
	 * "[]". JAX-RS cannot turn a non-numeric segment such as "abc" into a long, so that request
	 * fails before this method runs.
	 */
	@GET
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public String getSubscribeById(@PathParam("id") long id)
	{	
		String methodName = "getSubscribeById";
		// Guarded so the id is not boxed for an entry log that FINER would discard.
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "getSubscribeById", id);
		}	
		
		String result = "";
		
		try {
			ObjectMapper mapper = new ObjectMapper();

			// The path id goes to the DAO unchecked, so zero or negative values are left for the
			// DAO to accept or reject.
			List<SubscribeAlertPOJO> elementList = SubscribeAlertDAO.getBySubscribeId(id);

			ObjectWriter writer = mapper.writer();
			result = writer.writeValueAsString(elementList);
		} catch (JsonParseException e) {
			CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, logger, CLS, "getSubscribeById");
			throwException(CLS, "getSubscribeById", Response.Status.BAD_REQUEST.getStatusCode(), CFReason.JSON_ERROR,
					new Object[] { e.getLocalizedMessage() });
		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, logger, CLS, "getSubscribeById");
			throwException(CLS, "getSubscribeById", Response.Status.BAD_REQUEST.getStatusCode(), CFReason.JSON_ERROR,
					new Object[] { e.getLocalizedMessage() });
		}	 catch (DAOInputException e) {
			throwException(CLS, methodName, Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, methodName, Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, logger, CLS, methodName);
			throwException(CLS, methodName, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),CFReason.INTERNAL_SERVER_ERROR);
		}
		return result;
	}

	/**
	 * Answers DELETE /subscribe_alert/subscribe_id/{id} and, on success, returns 200 with no body;
	 * the extra path segment keeps it apart from the alert-type delete, which also takes a long
	 * id.
	 */
	@DELETE
	@Path("/subscribe_id/{id}")
	public Response deleteSubscribeAlertBySubscribeById(@PathParam("id") long id)
	{
		String methodName = "deleteSubscribeAlertBySubscribeById";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "deleteSubscribeAlertBySubscribeById", id);
		}	

		try {
			// A false result from the DAO is treated as nothing to delete and reported as 404, not
			// as an error in the request.
			if (!SubscribeAlertDAO.deleteBySubscribeId(id))
			{
				// The argument carries the id as text, so id 42 is reported as "id=42". The 404 is
				// raised inside the try, and this is why the RestException branch comes before the
				// catch-all.
				throwException(CLS, methodName, Response.Status.NOT_FOUND.getStatusCode(), CFReason.OBJECT_NOT_FOUND, 
						new String[] { "id="+id } );
			}
		} catch (DAOInputException e) {
			throwException(CLS, methodName, Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, methodName, Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, logger, CLS, methodName);
			throwException(CLS, methodName, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),CFReason.INTERNAL_SERVER_ERROR);
		}

		// The DAO's true result is the only success signal, and the response carries no entity.
		return Response.ok().build();
	}


	/**
	 * Mirrors the subscribe-id delete for DELETE /subscribe_alert/alert_type_id/{id}, with the
	 * same status mapping and the same "id=" argument on a 404.
	 */
	@DELETE
	@Path("/alert_type_id/{id}")
	public Response deleteSubscribeAlertByAlertTypeId(@PathParam("id") long id)
	{
		String methodName = "deleteSubscribeAlertByAlertTypeId";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "deleteSubscribeAlertByAlertTypeId", id);
		}	

		try {
			// The boolean comes from deleteByAlertTypeId, so an id that matches no alert type
			// gives 404, while a failure the DAO raises gives 400.
			if (!SubscribeAlertDAO.deleteByAlertTypeId(id))
			{
				throwException(CLS, methodName, Response.Status.NOT_FOUND.getStatusCode(), CFReason.OBJECT_NOT_FOUND, 
						new String[] { "id="+id } );
			}
		} catch (DAOInputException e) {
			throwException(CLS, methodName, Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, methodName, Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, logger, CLS, methodName);
			throwException(CLS, methodName, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),CFReason.INTERNAL_SERVER_ERROR);
		}

		// This is reached after a true result, and the response is the same empty 200 as the other
		// delete.
		return Response.ok().build();
	}

}
