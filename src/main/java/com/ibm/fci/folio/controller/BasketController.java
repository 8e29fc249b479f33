/*
 * Moves a batch of folios into one basket inside a transaction, either one the caller passes in or
 * one it starts and completes itself. assignToBasket checks its inputs and, for local actions,
 * runs action and lock checks on every folio first. It then clones each folio as a snapshot, looks
 * up the basket's stereotype and updates the folio through the shared FolioDAO. For local actions,
 * folios whose basket changed also trigger handlers and action history, and a second pass compares
 * the snapshots to register re-assignments for publishing.
 */
package com.ibm.fci.folio.controller;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Basket;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folios.BasketDAO;
import com.ibm.fci.dao.folios.FolioDAO;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.folio.extensions.ExtensionFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

public class BasketController extends GenericController<BasketDAO, Basket> {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	private static final String CLS = BasketController.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(BasketController.class.getPackage().getName());
	/**
	 * Static, so it is shared by every BasketController instance; every folio update in this class
	 * goes through it.
	 */
	private static FolioDAO folioDao = new FolioDAO();

	public BasketController() {
		super(new BasketDAO(), Basket.class);
	}

	/**
	 * A null transactionId means this call owns the transaction: it starts one after validation
	 * and completes it in the finally block, whether or not the work succeeds. isLocalAction gates
	 * validation, handlers, history and publishing; callers that pass false skip all of them.
	 */
	public void assignToBasket(String role, List<Folio> folios, Long basketId, UUID transactionId, boolean isLocalAction, String userid) throws DAOInputException, DAOException {
		final String METHOD_NAME = "assignToBasket";
		_logger.entering(CLS, METHOD_NAME, new Object[] { role, folios, basketId, transactionId, isLocalAction });
		boolean isLocalTransaction = transactionId == null;
		try {
			// These checks run before a transaction is started or any folio is touched.
			if (folios == null || folios.size() == 0) {
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] { "folioId", "undefined" });
			}
			if (basketId == null) {
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] { "basketId", "undefined" });
			}
			// Every folio is validated before any is updated, so one failing action or lock check
			// aborts the whole batch before any write.
			if (isLocalAction) {
				for (Folio folio : folios) { // Validate each folio in the request first.
					ExtensionFactory.getActionExtension().validateAction("assignToBasket", role, folio.getId(), false);
					ExtensionFactory.getLockingExtension().validateLock(folio, userid);
				}
			}

			if (transactionId == null) {
				transactionId = TransactionManager.getInstance().startTransaction();
			}

			Map<Long, Folio> originalFolios = new HashMap<Long, Folio>(); // A map of folios IDs to pre-modified folios. Used to determine which folios'
																			// baskets actually changed.

			// Folios are always updated in order of their ids
			Collections.sort(folios, FolioDAO.comparatorById);

			// The sort above reorders the caller's list in place. Each folio is cloned before its
			// basket is replaced, so the snapshot keeps the previous basket for the comparisons
			// below.
			for (Folio folio : folios) {
				Folio oldFolio = (Folio) folio.clone();
				originalFolios.put(folio.getId(), oldFolio);
				Basket newBasket = new Basket();
				newBasket.setId(basketId);
				// The basket id is looked up as an INBASKET stereotype on the transaction's
				// connection, once per folio. An unknown id raises BASE_CONSTRAINT_VIOLATION,
				// possibly after earlier folios in the batch were already updated.
				GenericTypePOJO inbasket = GenericTypeDAO.getByID(TransactionManager.getInstance().getConnection(transactionId), StereotypeLookupType.INBASKET, newBasket.getId());
				if (inbasket == null) {
					throw new DAOInputException(CFReason.BASE_CONSTRAINT_VIOLATION, new Object[] { basketId });
				}
				newBasket.setStereotype(inbasket.getStereotype());
				folio.setBasket(newBasket);

				MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
				queryParms.add("ignoreProps", Boolean.TRUE.toString());
				folioDao.update(folio.getId(), folio, queryParms, transactionId);

				if (isLocalAction && !folio.getBasket().equals(oldFolio.getBasket())) { // Only invoke the following logic if the folio's basket field actually
																						// changed.
					ExtensionFactory.getActionExtension().invokeHandlers("assignToBasket", folio.getId(), null, Arrays.asList(newBasket), userid,
							role, transactionId);
					ExtensionFactory.getActionExtension().createActionHistory(folio.getId(), "assignToBasket", userid, role, null,
							transactionId);
				}
			}

			// This pass runs only after every folio has been updated. Each updated folio is paired
			// with its snapshot by id, so the map must hold one entry per folio id.
			if (isLocalAction) {
				for (Folio newFolio : folios) {
					Folio oldFolio = originalFolios.get(newFolio.getId());
					if (ExtensionFactory.getPublishExtension().hasBasketBeenReAssigned(oldFolio, newFolio)) { // Only register a re-assignment if a folio's
																												// basket actually changed.
						ExtensionFactory.getPublishExtension().registerReAssignment(oldFolio, newFolio, null, transactionId);
					}
				}
			}
		} catch (DAOInputException | DAOException e) {
			// DAO exceptions keep their own reason. Anything else is wrapped as UNKNOWN_ERROR and
			// carries only the localized message.
			throw e;
		} catch (Exception e) {
			throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
		} finally {
			if (isLocalTransaction) {
				completeTransaction(transactionId);
			}
		}
		// Not reached when an exception propagates, so the exit is logged only on success.
		_logger.exiting(CLS, METHOD_NAME);
	}

}
