/*
 * Creates folios, optionally placing each new folio straight into a basket, and runs folio
 * searches that return only the result list. create starts its own transaction when none is given
 * and validates the folio through the action extension. It then inserts the folio and hands basket
 * placement to BasketController within the same transaction.
 */
package com.ibm.fci.folio.controller;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folios.FolioDAO;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.folio.extensions.ExtensionFactory;
import com.ibm.fci.rest.RestException;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class FolioController extends GenericController<FolioDAO, Folio> {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	private static final String CLS = FolioController.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(FolioController.class.getPackage().getName());

	public FolioController() {
		super(new FolioDAO(), Folio.class);
	}

	/**
	 * Returns the generated id and also writes it back onto pojo. Exceptions other than the DAO
	 * ones, such as RestException, propagate unwrapped; the transaction is still completed in
	 * finally when this call owns it.
	 */
	public Long create(Folio pojo, String role, UUID transactionId, String userId, boolean isAlert) throws RestException, DAOInputException, DAOException {
		final String METHOD_NAME = "create";
		_logger.entering(CLS, METHOD_NAME, new Object[] { pojo, role, transactionId, isAlert });
		Long folioId = null;
		boolean isLocalTransaction = (transactionId == null);
		try {

			if (transactionId == null) {
				transactionId = TransactionManager.getInstance().startTransaction();
			}

			ExtensionFactory.getActionExtension().validateFolio(pojo);

			folioId = super.create(pojo, transactionId);
			pojo.setId(folioId);

			if (pojo.getBasket() != null) { // If basket is set on the new folio, then assign it to the basket:

				Long basketId = pojo.getBasket().getId();
				// The basket is cleared before assignment, so the snapshot taken inside
				// assignToBasket shows no basket and the new basket and its stereotype are set by
				// that call.
				pojo.setBasket(null);

				// isLocalAction is false: no action validation, lock check, handlers or action history for the new folio
				new BasketController().assignToBasket(role, Arrays.asList(pojo), basketId, transactionId, false, userId);

			}
		} catch (DAOInputException | DAOException e) {
			throw e;
		} finally {
			if (isLocalTransaction) {
				completeTransaction(transactionId);
			}
		}
		// Logged only when no exception escapes.
		_logger.exiting(CLS, METHOD_NAME, folioId);
		return folioId;
	}

	/**
	 * Runs the folio search and returns only the data of the response.
	 */
	public List<Folio> search(CFMultivaluedMap<String, String> queryParams, SearchRequest request, UUID tid) throws DAOInputException, DAOException {
		return super.search(queryParams, request, tid).getData();
	}

}
