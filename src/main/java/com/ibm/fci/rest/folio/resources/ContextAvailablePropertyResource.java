/*
 * Serves search, create and update for context available properties under
 * /folio/contextAvailableProperty, passing each call on to the inherited GenericResource methods
 * backed by a ContextAvailablePropertyDAO. Every endpoint first checks that a context id is
 * present, and create and update also check the property type, before any transaction is opened.
 * Search lets the inherited search open and end its own transaction. Create and update open one
 * here and close it through completeTransaction in a finally block, so registered events are
 * published on commit or dropped otherwise. A DAOInputException with reason BASE_INVALID_OBJECT
 * becomes a 404, any other input error a 400, and anything unexpected a 500.
 */
package com.ibm.fci.rest.folio.resources;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.folio.pojo.ContextAvailableProperty;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folios.ContextAvailablePropertyDAO;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.rest.RestException;

import io.swagger.annotations.Api;

import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

@Api(hidden = true)
@Path("/folio/contextAvailableProperty")
public class ContextAvailablePropertyResource extends GenericResource<ContextAvailablePropertyDAO, ContextAvailableProperty> {

	/**
	 * Copyright statement
	 */
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nExample Analytics Suite PID 5900-A0H\n\nExample Analytics Suite, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	/**
	 * The classname
	 */
	private static final String CLS = ContextAvailablePropertyResource.class.getName();

	/**
	 * C'tor
	 */
	public ContextAvailablePropertyResource() {
		// A new DAO is built for each resource instance, and the pojo class is handed up for the
		// inherited JSON and XML unmarshalling.
		super(new ContextAvailablePropertyDAO(), ContextAvailableProperty.class);
	}

	/**
	 * Searches for properties associated with a given context.
	 * 
	 * @param request
	 *        The POST body from the HTTP servlet request. Request body is optional. Use a null object if omitted.
	 * @return The search response.
	 */
	
	@POST
    @Path("/search")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response search(SearchRequest request, @QueryParam("contextId") Long contextId) throws RestException {
		final String METHOD_NAME = "search";
		_logger.entering(CLS, METHOD_NAME, new Object[] { request, contextId });
		MultivaluedMap<String, String> queryParms = new CFMultivaluedMap();
		Response response = null;
		try {
			// contextId is a required query parameter. Omitting it raises
			// FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, which the catch below turns into a 400, not
			// a 404.
			if (contextId == null)
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] { "contextId", "undefined" });

			// The context id is the only filter given to the DAO. For example, ?contextId=42
			// becomes the map entry contextId -> ["42"].
			queryParms.add("contextId", contextId.toString());
			// The inherited search opens and always ends its own transaction, and it swaps a null
			// body for an empty SearchRequest during validation.
			response = super.search(queryParms, request);
		}
		catch (DAOInputException e) {
			logException(e, METHOD_NAME);
			// Only BASE_INVALID_OBJECT means the referenced object does not exist; every other
			// input reason is treated as a malformed request.
			if (e.getReason() == CFReason.BASE_INVALID_OBJECT) {
				throwException(CLS, METHOD_NAME, Response.Status.NOT_FOUND.getStatusCode(), e.getReason(), e.getArgs());
			}
			else {
				throwException(CLS, METHOD_NAME, Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
			}
		}
		catch (RestException e) {
			// A RestException already carries its HTTP status, so it is rethrown here rather than
			// being caught below and turned into a 500.
			throw e;
		}
		catch (Exception e) {
			logException(e, METHOD_NAME);
			throwException(CLS, METHOD_NAME, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
		}

		_logger.exiting(CLS, METHOD_NAME, response);
		return response;
	}

	/**
	 * Creates a context available property.
	 * 
	 * @param request
	 *        The request payload in JSON or XML. Request body is optional. Use a null object if omitted.
	 * @throws DAOException
	 */
	@POST
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response create(ContextAvailableProperty request) throws DAOException {
		final String METHOD_NAME = "create";
		_logger.entering(CLS, METHOD_NAME, new Object[] { request });
		Response response = null;
		UUID transactionId = null;

		// In case of POST with no content
		if (request == null)
			request = new ContextAvailableProperty();

		try {
			// A context with a non-null id is required. Without this check, update would hit a
			// NullPointerException when it reads the id as the key.
			if (request.getContext() == null || request.getContext().getId() == null)
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] { "contextId", "undefined" });
			// The property type may be identified either by id or by stereotype; it is rejected
			// only when both are missing.
			if (request.getPropertyType() == null || (request.getPropertyType().getId() == null && request.getPropertyType().getStereotype() == null))
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] { "propertyType", "undefined" });
			// The transaction opens only after validation, so bad input leaves transactionId null
			// and the finally block skips completion.
			transactionId = TransactionManager.getInstance().startTransaction();
			// The inherited create stores the pojo and replies with the object built by
			// getIdAsPojo from the new id. It leaves the transaction open for the finally block
			// below.
			response = create(request, transactionId);
		}
		catch (DAOInputException e) {
			logException(e, METHOD_NAME);
			if (e.getReason() == CFReason.BASE_INVALID_OBJECT) {
				throwException(CLS, METHOD_NAME, Response.Status.NOT_FOUND.getStatusCode(), e.getReason(), e.getArgs());
			}
			else {
				throwException(CLS, METHOD_NAME, Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
			}
		}
		catch (Exception e) {
			logException(e, METHOD_NAME);
			// Unexpected failures are logged twice, once at SEVERE by logException and once under
			// UNKNOWN_ERROR with the message, before being reported as a 500.
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
		}
		finally {
			// This runs on success and on failure alike. completeTransaction publishes the
			// registered events if the end call reports a commit, and deregisters them otherwise.
			if (transactionId != null) {
				completeTransaction(transactionId);
			}
		}

		_logger.exiting(CLS, METHOD_NAME, response);
		return response;
	}

	/**
	 * Updates the context available property identified by the context in the request.
	 * 
	 * @param request
	 *        The request payload in JSON or XML. Request body is optional. Use a null object if omitted.
	 * @throws DAOException
	 */
	@PUT
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response update(ContextAvailableProperty request) throws DAOException {
		final String METHOD_NAME = "update";
		_logger.entering(CLS, METHOD_NAME, new Object[] { request });
		Response response = null;

		UUID transactionId = null;

		// In case of PUT with no content
		if (request == null)
			request = new ContextAvailableProperty();

		try {
			
			if (request.getContext() == null || request.getContext().getId() == null)
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] { "contextId", "undefined" });
			if (request.getPropertyType() == null || (request.getPropertyType().getId() == null && request.getPropertyType().getStereotype() == null))
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] { "propertyType", "undefined" });
			transactionId = TransactionManager.getInstance().startTransaction();
			MultivaluedMap<String, String> queryParms = new CFMultivaluedMap();
			// The key passed to the DAO is the context id from the body, not a property id, and
			// the query map is left empty.
			response = update(queryParms, request.getContext().getId(), request, transactionId);
		}
		catch (DAOInputException e) {
			logException(e, METHOD_NAME);
			if (e.getReason() == CFReason.BASE_INVALID_OBJECT) {
				throwException(CLS, METHOD_NAME, Response.Status.NOT_FOUND.getStatusCode(), e.getReason(), e.getArgs());
			}
			else {
				throwException(CLS, METHOD_NAME, Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
			}
		}
		catch (Exception e) {
			logException(e, METHOD_NAME);
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
		}
		finally {
			if (transactionId != null) {
				completeTransaction(transactionId);
			}
		}

		_logger.exiting(CLS, METHOD_NAME, response);
		return response;
	}

	/**
	 * The id returned by the DAO's create is placed in the context, so create answers with a
	 * property holding only context.id. For example, id 7 gives {context:{id:7}}.
	 */
	@Override
	protected ContextAvailableProperty getIdAsPojo(Long id) {
		final String METHOD_NAME = "getIdAsPojo";
		_logger.entering(CLS, METHOD_NAME);

		ContextAvailableProperty pojo = new ContextAvailableProperty();
		GenericType context = new GenericType();
		context.setId(id);
		pojo.setContext(context);

		_logger.exiting(CLS, METHOD_NAME);
		return pojo;
	}
}
