/*
 * Sets or clears the note attached to a folio's document reference. The public action method
 * validates the ids, checks action permission and the folio lock for local actions, and manages
 * the transaction. It delegates the write to the four-argument overload. Afterwards it updates the
 * folio timestamp in every case; for local actions it also runs handlers, records action history
 * and publishes a folio update event.
 */
package com.ibm.fci.folio.controller;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.folio.pojo.Document;
import com.ibm.fci.dao.folio.pojo.DocumentReference;
import com.ibm.fci.dao.folios.DocumentReferenceDAO;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.folio.extensions.ExtensionFactory;

import java.util.Arrays;
import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

public class DocumentReferenceController extends GenericController<DocumentReferenceDAO, DocumentReference> {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	private static final String CLS = DocumentReferenceController.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(DocumentReferenceController.class.getPackage().getName());

	public DocumentReferenceController() {
		super(new DocumentReferenceDAO(), DocumentReference.class);
	}

	/**
	 * A null transactionId makes this call own a new transaction. That transaction is started only
	 * after validation and is completed in the finally block even when the work fails.
	 */
	public void modifyDocumentReference(String role, Long folioId, Long documentId, Long noteId, UUID transactionId, boolean isLocalAction, String userId)
			throws DAOException, DAOInputException {
		final String METHOD_NAME = "modifyDocumentReference";
		_logger.entering(CLS, METHOD_NAME, new Object[] { role, folioId, documentId, noteId, transactionId, isLocalAction });
		boolean isLocalTransaction = transactionId == null;
		try {
			if (folioId == null) {
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] { "folioId", "undefined" });
			}
			if (documentId == null) {
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] { "documentId",
						"undefined" });
			}

			// The permission and lock checks run before the transaction starts, and only for local
			// actions.
			if (isLocalAction) {
				ExtensionFactory.getActionExtension().validateAction("modifyDocument", role, folioId, false);
				ExtensionFactory.getLockingExtension().validateLock(folioId, userId);
			}

			if (transactionId == null) {
				transactionId = TransactionManager.getInstance().startTransaction();
			}

			modifyDocumentReference(folioId, documentId, noteId, transactionId);

			// The timestamp is updated for local and non-local calls alike; only the steps below
			// depend on isLocalAction.
			ExtensionFactory.getActionExtension().updateFolioTimestamp(folioId, transactionId);
			if (isLocalAction) {
				ExtensionFactory.getActionExtension().invokeHandlers("modifyDocument", folioId, null, Arrays.asList(documentId), userId, role,
						transactionId);
				ExtensionFactory.getActionExtension().createActionHistory(folioId, "modifyDocument", userId, role, null, transactionId);
				ExtensionFactory.getPublishExtension().registerFolioEvent("update", folioId, transactionId);
			}
		} catch (DAOInputException | DAOException e) {
			// DAO exceptions propagate unchanged; any other failure becomes UNKNOWN_ERROR with its
			// localized message.
			throw e;
		} catch (Exception e) {
			throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
		} finally {
			if (isLocalTransaction) {
				completeTransaction(transactionId);
			}
		}
		_logger.exiting(CLS, METHOD_NAME);
	}

	/**
	 * The reference is identified by folio id and document id, which also become the query
	 * parameters. Both must be non-null, because their toString calls would throw
	 * NullPointerException; the public overload checks this, but direct callers must ensure it
	 * themselves.
	 */
	public void modifyDocumentReference(Long folioId, Long documentId, Long noteId, UUID transactionId) throws DAOInputException, DAOException {
		final String METHOD_NAME = "modifyDocumentReference";
		_logger.entering(CLS, METHOD_NAME, new Object[] { folioId, documentId, noteId, transactionId });
		DocumentReference docRefPojo = new DocumentReference();
		docRefPojo.setFolioId(folioId);
		Document docPojo = new Document();
		docPojo.setId(documentId);
		docRefPojo.setDocument(docPojo);
		docRefPojo.setNoteId(noteId);
		// query parameters
		MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
		queryParms.add("folioId", folioId.toString());
		queryParms.add("documentId", documentId.toString());

		// A null noteId clears the note by deleting the matching reference and creating a fresh
		// one without a note. A non-null noteId updates the matching reference in place.
		if (noteId == null) {
			docRefPojo.setNoteId(null);
			super.delete(queryParms, folioId, transactionId);
			super.create(docRefPojo, transactionId);
		} else {
			super.update(queryParms, folioId, docRefPojo, transactionId);
		}
		_logger.exiting(CLS, METHOD_NAME);
	}

}
