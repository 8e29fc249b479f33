/*
 * Provides the shared create, read, update, delete and search steps that typed controllers run
 * against a GenericDAO for one pojo type. The data operations other than the public search take a
 * transaction id from the caller. Subclasses therefore start a transaction through
 * TransactionManager, run several of these calls under it, and finish with completeTransaction,
 * which publishes or drops the events registered under that id depending on whether the
 * transaction committed. The public search opens and ends its own transaction instead. Update,
 * delete and get pass DAO input and DAO errors through unchanged and wrap any other exception as
 * an unknown-error DAOException.
 */
package com.ibm.fci.folio.controller;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.generic.GenericDAO;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.folio.extensions.ExtensionFactory;

import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Level;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * T is the DAO type and S the pojo type it reads and writes; dao is protected so subclasses can
 * call DAO methods beyond the ones wrapped here.
 */
public abstract class GenericController<T extends GenericDAO<S>, S> {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	private static final String CLS = GenericController.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(GenericController.class.getPackage().getName());
	protected T dao;
	private Class<S> pojoClass;
	
	protected GenericController(T dao, Class<S> pojoClass){
		this.pojoClass = pojoClass;
		this.dao = dao;
	}
	
	/**
	 * Runs the transactional search inside its own transaction. The finally block ends it even
	 * when validation or the DAO throws, and the end result is not checked, so registered events
	 * are neither published nor deregistered here.
	 */
	public SearchResponse<S> search(MultivaluedMap<String, String> queryParms, SearchRequest request) throws SQLException, DAOException, DAOInputException  {
		String METHOD_NAME = "search" ;
		_logger.entering(CLS, METHOD_NAME, new Object[] {queryParms, request});
		// Stays null if startTransaction throws, and that null is what the finally block passes to
		// endTransaction.
		UUID transactionId = null;
		SearchResponse<S> response = null;
		try{
			// Start transaction
			transactionId = TransactionManager.getInstance().startTransaction();
			response = search(queryParms, request, transactionId);
		}finally{
			// End transaction
			TransactionManager.getInstance().endTransaction(transactionId);	
		}
		_logger.exiting(CLS, METHOD_NAME, response);
		return response;
	}
	
	/**
	 * Returns the id the DAO assigns to the new row; unlike update, delete and get it adds no
	 * exception wrapping, so DAO exceptions reach the caller exactly as thrown.
	 */
	protected Long create(S pojo, UUID transactionId) throws DAOInputException, DAOException  {
		String METHOD_NAME = "create" ;
		_logger.entering(CLS, METHOD_NAME, new Object[] {pojo, transactionId});
		Long id =  null;

		id = dao.create(pojo, transactionId);
		
		_logger.exiting(CLS, METHOD_NAME, id);
		return id;
	}
	
	/**
	 * Answers 200 OK whenever the DAO call returns normally; failures surface only as exceptions.
	 */
	public Response update(MultivaluedMap<String, String> queryParms, Long id, S pojo, UUID transactionId) throws DAOException, DAOInputException {
		String METHOD_NAME = "update" ;
		_logger.entering(CLS, METHOD_NAME, new Object[] {queryParms, id, pojo, transactionId});
		try {
			dao.update(id, pojo, queryParms, transactionId);
			_logger.logp(Level.FINE, CLS, METHOD_NAME, "Updated pojo [{0}]", pojo);
		} catch (DAOInputException | DAOException e) {
			throw e;
		} catch (Exception e) {
			throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
		}
		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok().build();
	}

	public void delete(MultivaluedMap<String, String> queryParms, Long id, UUID transactionId) throws DAOException, DAOInputException {
		String METHOD_NAME = "delete" ;
		_logger.entering(CLS, METHOD_NAME, new Object[] {queryParms, id, transactionId});
		try {
			dao.delete(id, queryParms, transactionId);
			_logger.logp(Level.FINE, CLS, METHOD_NAME, "Deleted [{0}]", id);
		} catch (DAOInputException | DAOException e) {
			throw e;
		} catch (Exception e) {
			throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
		}
		_logger.exiting(CLS, METHOD_NAME);
	}

	/**
	 * Passes isSummary through to the DAO; callers such as addNote treat a null result as not
	 * found.
	 */
	protected S get(Long id, MultivaluedMap<String, String> queryParms, boolean isSummary, UUID transactionId) throws DAOException, DAOInputException {
		String METHOD_NAME = "get" ;
		_logger.entering(CLS, METHOD_NAME, new Object[] {id, queryParms, isSummary, transactionId});
		S pojo = null;
		try {
			pojo = dao.get(id, queryParms, isSummary, transactionId);
			_logger.logp(Level.FINE, CLS, METHOD_NAME, "Retrieved pojo [{0}]", pojo);
		} catch (DAOInputException | DAOException e) {
			throw e;
		} catch (Exception e) {
			throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
		}
		_logger.exiting(CLS, METHOD_NAME, pojo);
		return pojo;
	}
	
	/**
	 * Validates before querying, then reads the summary flag from the validated request, which
	 * cannot be null here because validate replaces null with a default SearchRequest. A null DAO
	 * response becomes an unknown-error DAOException, so callers get either a response or an
	 * exception.
	 */
	protected SearchResponse<S> search(MultivaluedMap<String, String> queryParms, SearchRequest request, UUID transactionId) throws DAOException, DAOInputException {
		String METHOD_NAME = "search" ;
		_logger.entering(CLS, METHOD_NAME, new Object[] {queryParms, request, transactionId});
		request = validate(request);
		SearchResponse<S> response = dao.search(queryParms, request, request.isSummary(), transactionId);
		_logger.logp(Level.FINE, CLS, METHOD_NAME, "Retrieved pojos [{0}]", response);
		if (response == null) {
			throw new DAOException(CFReason.UNKNOWN_ERROR);
		}
		_logger.exiting(CLS, METHOD_NAME, response);
		return response;
	}
	
	/**
	 * Returns the request to use: a fresh default one for null, otherwise the same object after
	 * checks. The direction must equal "ASC" or "DESC" exactly, so "asc" is rejected. A page
	 * number must be at least 1 and an offset at least 0: number 0 or offset -1 throw, while
	 * offset 0 passes. Absent sort, order, page, number or offset fields are not checked.
	 */
	protected SearchRequest validate(SearchRequest request) throws DAOInputException {
		String METHOD_NAME = "validate" ;
		_logger.entering(CLS, METHOD_NAME, request);
		if (request == null) {
			// If there are no parameters, create an empty search object to hold the default values.
			request = new SearchRequest();
		}

		if (request.getSort() != null) {
			if (request.getSort().getOrder() != null) {
				if (!request.getSort().getOrder().getDirection().equals("ASC") && !request.getSort().getOrder().getDirection().equals("DESC")) {
					throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] { "order", request.getSort().getOrder() });
				}
			}
		}

		if (request.getPage() != null) {
			if (request.getPage().getNumber() != null) {
				if (request.getPage().getNumber() < 1) {
					throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] { "number", request.getPage().getNumber().toString() });
				}
			}

			if (request.getPage().getOffset() != null) {
				if (request.getPage().getOffset() < 0) {
					throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] { "offset", request.getPage().getOffset().toString() });
				}
			}
		}
		
		_logger.exiting(CLS, METHOD_NAME);
		return request;
	}

	/**
	 * Ends the transaction and uses the commit result to decide what happens to events registered
	 * under this id: they are published on commit and otherwise deregistered, so they are never
	 * sent.
	 */
	protected void completeTransaction(UUID transactionId) throws DAOException {
		boolean isCommitted = TransactionManager.getInstance().endTransaction(transactionId);
		if (isCommitted) {
			ExtensionFactory.getPublishExtension().publishRegisteredEvents(transactionId);
		}else{
			ExtensionFactory.getPublishExtension().deregisterEvents(transactionId);
		}
	}
}
