/*
 * Provides shared REST plumbing for folio resources, each pairing a GenericDAO with the pojo type
 * S it manages. getFull, getSummary and the public search open a transaction, read through the
 * protected get or search, and always end that transaction. create, update and delete use a
 * transaction supplied by the caller and leave ending it to that caller, typically through
 * completeTransaction. Every DAO wrapper uses the same exception policy: DAOInputException and
 * RestException pass up unchanged, while DAOException and any other exception become a 500.
 * Helpers add request validation, reason-aware logging and JSON/XML conversion chosen from the
 * HTTP headers.
 */
package com.ibm.fci.rest.folio.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.generic.GenericDAO;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.folio.extensions.ExtensionFactory;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;
import com.ibm.fci.rest.RestUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.xml.bind.JAXBException;

/**
 * T is the DAO type that reads and writes pojos of type S.
 */
public abstract class GenericResource<T extends GenericDAO<S>, S> extends AbstractResource {

	/**
	 * Copyright statement
	 */
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nExample Analytics Suite PID 5900-A0H\n\nExample Analytics Suite, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	private static final String CLS = GenericResource.class.getName();
	/**
	 * One DAO per resource instance, used by every CRUD and search method here.
	 */
	protected T dao;
	/**
	 * Lets unmarshall tell JAXB or Jackson which class to build.
	 */
	protected Class<S> pojoClass;

	/**
	 * Sets only the DAO and the pojo class. The security context, headers, request and role keep
	 * their inherited values, and marshall and unmarshall read those headers.
	 */
	public GenericResource(T dao, Class<S> pojoClass) {
		this.pojoClass = pojoClass;
		this.dao = dao;
	}

	public GenericResource(SecurityContext sec, HttpHeaders httpHeaders, HttpServletRequest httpRequest, String role, T dao, Class<S> pojoClass) {
		this.pojoClass = pojoClass;
		this.dao = dao;
		this.sec = sec;
		this.httpHeaders = httpHeaders;
		this.httpRequest = httpRequest;
		this.role = role;
	}

	/**
	 * Reads the full form of the object (isSummary false). A null result from the DAO is reported
	 * as a 500, not as a 404.
	 */
	public Response getFull(MultivaluedMap<String, String> queryParms, Long id) throws SQLException, DAOException, DAOInputException {
		final String METHOD_NAME = "getFull";
		_logger.entering(CLS, METHOD_NAME, new Object[] { queryParms, id });
		String result = null;
		UUID transactionId = null;
		S pojo = null;

		try {
			transactionId = TransactionManager.getInstance().startTransaction();
			pojo = get(id, queryParms, false, transactionId);
			if (pojo == null) {
				throwException(CLS, METHOD_NAME, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
			}
		}
		finally {
			// The transaction is always ended here, even when the read throws. No events are
			// published, unlike completeTransaction.
			TransactionManager.getInstance().endTransaction(transactionId);
		}

		_logger.exiting(CLS, METHOD_NAME, result);
		return Response.ok(pojo).build();
	}

	/**
	 * Identical to getFull except that the DAO is asked for the summary form (isSummary true).
	 */
	public Response getSummary(MultivaluedMap<String, String> queryParms, Long id) throws SQLException, DAOException, DAOInputException {
		final String METHOD_NAME = "getSummary";
		_logger.entering(CLS, METHOD_NAME, new Object[] { queryParms, id });
		String result = null;
		UUID transactionId = null;
		S pojo = null;

		try {
			transactionId = TransactionManager.getInstance().startTransaction();
			pojo = get(id, queryParms, true, transactionId);
			if (pojo == null) {
				throwException(CLS, METHOD_NAME, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
			}
		}
		finally {
			TransactionManager.getInstance().endTransaction(transactionId);
		}

		_logger.exiting(CLS, METHOD_NAME, result);
		return Response.ok(pojo).build();
	}

	/**
	 * Wraps the protected search in its own transaction and answers 200 with the SearchResponse as
	 * the body.
	 */
	public Response search(MultivaluedMap<String, String> queryParms, SearchRequest request) throws SQLException, DAOException, DAOInputException {
		final String METHOD_NAME = "search";
		_logger.entering(CLS, METHOD_NAME, new Object[] { queryParms, request });
		String result = null;
		UUID transactionId = null;
		SearchResponse<S> response = null;

		try {
			transactionId = TransactionManager.getInstance().startTransaction();
			response = search(queryParms, request, transactionId);
			if (response == null) {
				throwException(CLS, METHOD_NAME, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
			}
		}
		finally {
			TransactionManager.getInstance().endTransaction(transactionId);
		}

		_logger.exiting(CLS, METHOD_NAME, result);
		return Response.ok(response).build();
	}

	/**
	 * Uses the caller's transaction and does not end it. The body is the subclass's getIdAsPojo
	 * view of the new id, not the stored pojo.
	 */
	public Response create(S pojo, UUID transactionId) throws DAOInputException {
		final String METHOD_NAME = "create";
		_logger.entering(CLS, METHOD_NAME, new Object[] { pojo, transactionId });
		Long id = null;
		S idPojo = null;

		try {

			id = dao.create(pojo, transactionId);
			idPojo = getIdAsPojo(id);
		}
		catch (DAOInputException e) {
			// Input errors are rethrown so the endpoint can choose between 404 and 400.
			throw e;
		}
		catch (DAOException e) {
			logException(e, METHOD_NAME);
			// A data-layer failure is logged with its own reason, and the client gets only a
			// generic 500.
			throwException(CLS, METHOD_NAME, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
		}
		catch (RestException e) {
			throw e;
		}
		catch (Exception e) {
			logException(e, METHOD_NAME);
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
		}

		_logger.logp(Level.FINE, CLS, METHOD_NAME, "Created pojo [{0}]", pojo);
		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok(idPojo).build();
	}

	/**
	 * Answers 200 with no body. id selects the row to change and queryParms passes extra filters
	 * to the DAO.
	 */
	public Response update(MultivaluedMap<String, String> queryParms, Long id, S pojo, UUID transactionId) throws DAOInputException {
		final String METHOD_NAME = "update";
		_logger.entering(CLS, METHOD_NAME, new Object[] { queryParms, id, pojo, transactionId });

		try {
			dao.update(id, pojo, queryParms, transactionId);
			_logger.logp(Level.FINE, CLS, METHOD_NAME, "Updated pojo [{0}]", pojo);
		}
		catch (DAOInputException e) {
			throw e;
		}
		catch (DAOException e) {
			logException(e, METHOD_NAME);
			throwException(CLS, METHOD_NAME, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
		}
		catch (RestException e) {
			throw e;
		}
		catch (Exception e) {
			logException(e, METHOD_NAME);
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
		}

		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok().build();
	}

	/**
	 * Like update, it answers 200 with no body and leaves the transaction for the caller to end.
	 */
	public Response delete(MultivaluedMap<String, String> queryParms, Long id, UUID transactionId) throws DAOInputException {
		final String METHOD_NAME = "delete";
		_logger.entering(CLS, METHOD_NAME, new Object[] { queryParms, id, transactionId });

		try {
			dao.delete(id, queryParms, transactionId);
			_logger.logp(Level.FINE, CLS, METHOD_NAME, "Deleted [{0}]", id);
		}
		catch (DAOInputException e) {
			throw e;
		}
		catch (DAOException e) {
			logException(e, METHOD_NAME);
			throwException(CLS, METHOD_NAME, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
		}
		catch (RestException e) {
			throw e;
		}
		catch (Exception e) {
			logException(e, METHOD_NAME);
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
		}

		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok().build();
	}

	/**
	 * isSummary chooses between the summary and full form. The pojo may be null, and the public
	 * callers treat that as a 500.
	 */
	protected S get(Long id, MultivaluedMap<String, String> queryParms, boolean isSummary, UUID transactionId) throws DAOInputException {
		final String METHOD_NAME = "get";
		_logger.entering(CLS, METHOD_NAME, new Object[] { id, queryParms, isSummary, transactionId });
		S pojo = null;

		try {
			pojo = dao.get(id, queryParms, isSummary, transactionId);
			_logger.logp(Level.FINE, CLS, METHOD_NAME, "Retrieved pojo [{0}]", pojo);
		}
		catch (DAOInputException e) {
			throw e;
		}
		catch (DAOException e) {
			logException(e, METHOD_NAME);
			throwException(CLS, METHOD_NAME, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
		}
		catch (RestException e) {
			throw e;
		}
		catch (Exception e) {
			logException(e, METHOD_NAME);
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
		}

		_logger.exiting(CLS, METHOD_NAME, pojo);
		return pojo;
	}

	protected SearchResponse<S> search(MultivaluedMap<String, String> queryParms, SearchRequest request, UUID transactionId) throws DAOInputException {
		final String METHOD_NAME = "search";
		_logger.entering(CLS, METHOD_NAME, new Object[] { queryParms, request, transactionId });
		SearchResponse<S> response = null;

		try {
			// validate runs first and may replace a null request, so request.isSummary() below
			// never dereferences null.
			request = validate(request);
			response = dao.search(queryParms, request, request.isSummary(), transactionId);
			_logger.logp(Level.FINE, CLS, METHOD_NAME, "Retrieved pojos [{0}]", response);
		}
		catch (DAOInputException e) {
			throw e;
		}
		catch (DAOException e) {
			logException(e, METHOD_NAME);
			throwException(CLS, METHOD_NAME, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
		}
		catch (RestException e) {
			throw e;
		}
		catch (Exception e) {
			logException(e, METHOD_NAME);
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
		}

		_logger.exiting(CLS, METHOD_NAME, response);
		return response;
	}

	/**
	 * A null body becomes an empty SearchRequest. When paging is given, number must be at least 1
	 * and offset at least 0, and null fields or a null page pass. For example, number 0 throws
	 * FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE with args {"number","0"}.
	 */
	protected SearchRequest validate(SearchRequest request) throws DAOInputException {
		final String METHOD_NAME = "validate";
		_logger.entering(CLS, METHOD_NAME, request);

		// In case of POST with no content
		if (request == null)
			request = new SearchRequest();

		if (request.getPage() != null) {
			if (request.getPage().getNumber() != null && request.getPage().getNumber() < 1)
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] { "number",
						request.getPage().getNumber().toString() });
			if (request.getPage().getOffset() != null && request.getPage().getOffset() < 0)
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] { "offset",
						request.getPage().getOffset().toString() });
		}

		_logger.exiting(CLS, METHOD_NAME);
		return request;
	}

	/**
	 * A null list passes. Otherwise every property needs both a type and a value, and the first
	 * one missing either throws at once.
	 */
	protected void validate(List<Property> properties) throws DAOInputException {
		final String METHOD_NAME = "validate";
		_logger.entering(CLS, METHOD_NAME, properties);

		if (properties != null) {
			for (Property property : properties) {
				if (property.getType() == null)
					throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] { "Type", "Undefined" });
				if (property.getValue() == null)
					throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] { "Value", "Undefined" });
			}
		}

		_logger.exiting(CLS, METHOD_NAME);
	}

	protected void logException(Exception e, String methodName) {
		if (e instanceof DAOInputException || e instanceof DAOException) {
			CFReason reason = CFReason.UNKNOWN_ERROR;
			Object[] args = new Object[0];
			if (e instanceof DAOInputException) {
				reason = ((DAOInputException) e).getReason();
				args = ((DAOInputException) e).getArgs();
			}
			else if (e instanceof DAOException) {
				reason = ((DAOException) e).getReason();
				args = ((DAOException) e).getArgs();
			}

			if (reason.getType() == CFReason.ReasonType.I) {
				_logger.logp(Level.FINE, CLS, methodName, e.getLocalizedMessage());
			}
			else {
				reason.log(args, e, _logger, CLS, methodName);
			}
		}
		else {
			_logger.logp(Level.SEVERE, CLS, methodName, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Unmarshals passed in string to the specified pojo class.
	 * 
	 * @param input
	 *        The input string holding object
	 * @return The raw pojo object
	 */
	protected S unmarshall(String input) {
		final String METHOD_NAME = "unmarshall";
		_logger.entering(CLS, METHOD_NAME, input);

		S unmarshalled = null;
		// The parser follows the request's input media type. Only an XML-equivalent type uses
		// JAXB; anything else is parsed as JSON.
		MediaType inputType = RestUtil.getInputMediaType(httpHeaders);

		if (RestUtil.isEquivalent(MediaType.APPLICATION_XML_TYPE, inputType)) {
			try {
				unmarshalled = CFXmlObject.unmarshal(input, pojoClass);
			}
			catch (JAXBException e) {
				logException(e, METHOD_NAME);
				CFReason.XML_PARSING_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, METHOD_NAME);
				// Malformed XML is the client's fault, so it becomes a 400 carrying the parser's
				// message.
				throwException(CLS, METHOD_NAME, Response.Status.BAD_REQUEST.getStatusCode(), CFReason.XML_PARSING_ERROR, new Object[] { e.getLocalizedMessage() });
			}
		}
		else {
			// A fresh Jackson ObjectMapper is built on every call, and any parse failure becomes a
			// 400 with JSON_ERROR.
			ObjectMapper om = new ObjectMapper();
			try {
				unmarshalled = om.readValue(input, pojoClass);
			}
			catch (Exception e) {
				logException(e, METHOD_NAME);
				CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, METHOD_NAME);
				throwException(CLS, METHOD_NAME, Response.Status.BAD_REQUEST.getStatusCode(), CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
			}
		}

		_logger.exiting(CLS, METHOD_NAME, unmarshalled);
		return unmarshalled;
	}

	/**
	 * Serializes to XML when the media type is XML-equivalent, and otherwise to JSON through
	 * RestUtil.toJson with the security context and headers. Failures here are 500s because the
	 * object is produced by the server.
	 */
	protected String marshall(S pojo, MediaType mediaType) {
		final String METHOD_NAME = "marshall";
		_logger.entering(CLS, METHOD_NAME, new Object[] { pojo, mediaType.toString() });

		String marshalled = null;

		if (RestUtil.isEquivalent(MediaType.APPLICATION_XML_TYPE, mediaType)) {
			try {
				marshalled = CFXmlObject.marshal(pojo);
			}
			catch (Exception e) {
				logException(e, METHOD_NAME);
				CFReason.XML_PARSING_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, METHOD_NAME);
				throwException(CLS, METHOD_NAME, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.XML_PARSING_ERROR);
			}
		}
		else {
			try {
				marshalled = RestUtil.toJson(sec, httpHeaders, pojo);
			}
			catch (Exception e) {
				logException(e, METHOD_NAME);
				CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, METHOD_NAME);
				throwException(CLS, METHOD_NAME, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
			}
		}

		_logger.exiting(CLS, METHOD_NAME, marshalled);
		return marshalled;
	}

	protected String marshall(S pojo) {
		final String METHOD_NAME = "marshall";
		_logger.entering(CLS, METHOD_NAME, pojo);

		String marshalled = null;
		// The output format comes from the response media type that RestUtil derives from the
		// request headers.
		MediaType responseType = RestUtil.getResponseMediaType(httpHeaders);

		marshalled = marshall(pojo, responseType);

		_logger.exiting(CLS, METHOD_NAME, marshalled);
		return marshalled;
	}

	/**
	 * Builds the response body that create returns for a newly created id.
	 */
	protected abstract S getIdAsPojo(Long id);

	protected void completeTransaction(UUID transactionId) throws DAOException {
		// endTransaction reports whether the work was committed. Events registered under this
		// transaction id are published only after a commit and are deregistered otherwise.
		boolean isCommitted = TransactionManager.getInstance().endTransaction(transactionId);
		if (isCommitted) {
			ExtensionFactory.getPublishExtension().publishRegisteredEvents(transactionId);
		}
		else {
			ExtensionFactory.getPublishExtension().deregisterEvents(transactionId);
		}
	}
}
