/*
 * Adds and removes folio notes, checking folio actions and locks through the extension factory
 * before any database work and wrapping the writes in a transaction. addNote stores one note row
 * per folio, optionally links documents to each, updates each folio's timestamp, and can join a
 * caller's transaction. removeNote always runs in its own transaction. For local actions, handlers
 * and action history run and a folio update event is registered, which completeTransaction
 * publishes only if the commit succeeds. Removing a note while keeping references first strips the
 * note id from document references by deleting and recreating them.
 */
package com.ibm.fci.folio.controller;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.folio.pojo.DocumentReference;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.folio.pojo.Note;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folios.DocumentReferenceDAO;
import com.ibm.fci.dao.folios.NoteDAO;
import com.ibm.fci.dao.folios.NoteTypeDAO;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.folio.extensions.ExtensionFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

public class NoteController extends GenericController<NoteDAO, Note>{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	private static final String CLS = NoteController.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(FolioController.class.getPackage().getName());
	/**
	 * Shared by every instance and created once at class load; supplies the note types a role may
	 * see for the removal check.
	 */
	protected static NoteTypeDAO noteTypeDAO;
	static { noteTypeDAO = new NoteTypeDAO(); }

	/**
	 * Shared, class-loaded DAO used to rewrite document references that point at a removed note.
	 */
	protected static DocumentReferenceDAO docRefDAO;
	static { docRefDAO = new DocumentReferenceDAO(); }

	public NoteController() {
		super(new NoteDAO(), Note.class);
	}

	/**
	 * A null transactionId means this call owns the transaction and ends it in finally; a non-null
	 * id means the caller's transaction is joined and the caller must complete it. Text, folio
	 * ids, actions and locks are checked before any transaction starts. The returned Note holds
	 * only the id created for the last folio in sorted order, so folios [7, 3] create two notes
	 * and return the id made for folio 7.
	 */
	public Note addNote(Note note, String role, List<Long> folioIds, List<Long> documentIds, boolean isLocalAction, UUID transactionId, String userId) throws DAOInputException, DAOException {
		String METHOD_NAME = "addNote" ;
		_logger.entering(CLS, METHOD_NAME, new Object[] {note, role, folioIds, documentIds, isLocalAction});
		boolean isLocalTransaction = transactionId == null;
		Note result = null;
		
		try {
			if (note.getText() == null || note.getText().isEmpty()) {
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] {"text", note.getText()});
			}

			if (folioIds == null || folioIds.size() == 0) {
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] {"folioId", "undefined"});
			}

			// If this is a local action, validate the action and the lock for all of the folios.
			if (isLocalAction) {
				for (Long folioId : folioIds) {
					ExtensionFactory.getActionExtension().validateAction("addNote", role, folioId, false);
					ExtensionFactory.getLockingExtension().validateLock(folioId, userId);
				}
			}

			if (transactionId == null) {
				transactionId = TransactionManager.getInstance().startTransaction();
			}

			// A parentId of 0 counts as no parent; any other value must resolve to an existing
			// note within this transaction.
			if (note.getParentId() != null && note.getParentId() != 0) {
				Note parent = get(note.getParentId(), null, false, transactionId);
				if (parent == null) {
					throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] {"parentId", note.getParentId()});
				}
			}

			MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
			queryParms.add("augment", "Basket.Core");
			// One document controller is reused for every folio and document in the loop.
			DocumentReferenceController documentController = new DocumentReferenceController();

			// Sort the folio ids so they are always processed in the same order.
			Collections.sort(folioIds);

			// The same Note instance is reused for each folio, with its folioId and id overwritten
			// on every pass.
			for (Long folioId : folioIds) {
				// A null userId leaves whatever user id the note arrived with.
				if (userId != null) {
					note.setUserId(userId);
				}
				note.setFolioId(folioId);
				Long noteId = super.create(note, transactionId);
				note.setId(noteId);

				if (documentIds != null) {
					for (Long documentId : documentIds) {
						documentController.modifyDocumentReference(role, folioId, documentId, noteId, transactionId, false, userId);
					}
				}

				// Runs for every folio, whether or not the action is local.
				ExtensionFactory.getActionExtension().updateFolioTimestamp(folioId, transactionId);

				if (isLocalAction) {
					ExtensionFactory.getActionExtension().invokeHandlers("addNote", folioId, null, Arrays.asList(note), userId, role, transactionId);
					ExtensionFactory.getActionExtension().createActionHistory(folioId, "addNote", userId, role, null, transactionId);
					// Register the folio update event; it is published when the transaction commits.
					ExtensionFactory.getPublishExtension().registerFolioEvent("update", folioId, transactionId);
				}
			}

			result = new Note();
			result.setId(note.getId());
		} catch (DAOInputException | DAOException e) {
			throw e;
		} catch (Exception e) {
			throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] {e.getLocalizedMessage()});
		} finally {
			// Only a transaction started here is completed here; if validation failed before it
			// started, completeTransaction receives a null id.
			if (isLocalTransaction) {
				completeTransaction(transactionId);
			}
		}

		_logger.exiting(CLS, METHOD_NAME, result);
		return result;
	}
	
	/**
	 * Always runs in its own transaction and always applies the handler, history and event steps.
	 * With removeReferences false, document references pointing at the note are kept and only
	 * unlinked; with true, the note is deleted without touching them here.
	 */
	public void removeNote(String role, Long folioId, Long noteId, boolean removeReferences, String userId) throws DAOInputException, DAOException {
		String METHOD_NAME = "removeNote" ;
		_logger.entering(CLS, METHOD_NAME, new Object[] {role, folioId, noteId, removeReferences});
		UUID transactionId = null;
		
		try {
			if (folioId == null) {
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] {"folioId", "undefined"});
			}

			if (noteId == null) {
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] {"noteId", "undefined"});
			}

			// Validate the remove action and the folio lock
			ExtensionFactory.getActionExtension().validateAction("removeNote", role, folioId, false);
			ExtensionFactory.getLockingExtension().validateLock(folioId, userId);

			transactionId = TransactionManager.getInstance().startTransaction();
			// A missing note does not stop the removal; the folio and type checks below apply only
			// when the note exists.
			Note note = super.get(noteId, null, false, transactionId);

			// The note must be attached to the folio that the action was validated for
			if (note != null && !folioId.equals(note.getFolioId())) {
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] {"noteId", noteId.toString()});
			}

			// A note without a type skips the role visibility check.
			if (note != null && note.getType() != null) {
				// Check if the note is permitted based on the user's role
				List<GenericType> visibleNoteTypes = noteTypeDAO.getVisibleNoteTypes(role, true, transactionId);
				// Membership uses GenericType.equals, so the note's type must match a visible
				// entry as that method defines equality.
				if (!visibleNoteTypes.contains(note.getType())) {
					throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_ACTION, new Object[] {"removeNote", noteId.toString(), role});
				}
			}

			if (!removeReferences) {
				findAndNullNoteReferences(noteId, transactionId);
			}

			super.delete(null, noteId, transactionId);

			ExtensionFactory.getActionExtension().invokeHandlers("removeNote", folioId, null, Arrays.asList(note), userId, role, transactionId);
			ExtensionFactory.getActionExtension().updateFolioTimestamp(folioId, transactionId);
			ExtensionFactory.getActionExtension().createActionHistory(folioId, "removeNote", userId, role, null, transactionId);
			// Register the folio update event; it is published when the transaction commits.
			ExtensionFactory.getPublishExtension().registerFolioEvent("update", folioId, transactionId);
		} catch (DAOInputException | DAOException e) {
			throw e;
		} catch (Exception e) {
			throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] {e.getLocalizedMessage()});
		} finally {
			// Runs on failure too; transactionId is still null when a check throws before the
			// transaction starts.
			completeTransaction(transactionId);
		}

		_logger.exiting(CLS, METHOD_NAME);
	}

	/**
	 * Finds references by noteId using a default SearchRequest, so the matches returned follow the
	 * DAO's default paging. Each match is then deleted by its folio id and document id and created
	 * again without a note id.
	 */
	private void findAndNullNoteReferences(Long noteId, UUID transactionId) throws DAOException, DAOInputException {
		String METHOD_NAME = "findAndNullNoteReferences" ;
		_logger.entering(CLS, METHOD_NAME, new Object[] {noteId, transactionId});
		MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
		queryParms.add("noteId", noteId.toString());
	
		// A note can be attached to a document reference. Once the note is deleted,
		// the references should not be deleted, but only their note reference.
		List<DocumentReference> docRefs = docRefDAO.search(queryParms, new SearchRequest(), false, transactionId).getData();

		for (DocumentReference docRef : docRefs) {
			// Clearing drops the noteId filter, which only the search above needed, so the delete
			// is filtered by document id alone.
			queryParms.clear();
			queryParms.add("documentId", docRef.getDocument().getId().toString());
			docRefDAO.delete(docRef.getFolioId(), queryParms, transactionId);
			docRef.setNoteId(null);
			// Recreates the reference from the same object in the same transaction, so the delete
			// and the create commit or fail together.
			docRefDAO.create(docRef, transactionId);
		}

		_logger.exiting(CLS, METHOD_NAME);
	}
}
