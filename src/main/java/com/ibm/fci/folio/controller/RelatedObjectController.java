/*
 * Manages the links between a folio and its related objects: it adds links, and removes or
 * suppresses them. Both public methods follow the same path. They validate the folioId and every
 * list entry, run workflow and lock checks through ExtensionFactory, start a transaction if the
 * caller passed none, and fill in missing object type ids from stereotypes. They then write
 * through the inherited dao and GenericController helpers, and finish with the timestamp, handler,
 * history and publish steps. A transaction started here is completed in the finally block, while
 * one passed in is left to its caller. DAOInputException and DAOException pass through unchanged,
 * and any other exception is wrapped as an UNKNOWN_ERROR DAOException.
 */
package com.ibm.fci.folio.controller;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.RelatedObject;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.folios.RelatedObjectDAO;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.generic.UpdateStereotypeTranslator;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.folio.extensions.ExtensionFactory;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Binds GenericController to RelatedObjectDAO, so the inherited dao field and the get, update and
 * delete helpers all work on RelatedObject rows.
 */
public class RelatedObjectController
        extends GenericController<RelatedObjectDAO, RelatedObject> {
    public final static String COPYRIGHT =
            "\n\nLicensed Materials - Property of Example Corp\n\nExample Corp Financial Crimes Insight PID 5900-A0H\n\nExample Corp Financial Crimes Insight, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

    private static final String CLS = RelatedObjectController.class.getName();
    private static final CFMLogger _logger = CFMLogger.getLogger(FolioController.class.getPackage().getName());

     public RelatedObjectController() {
        super(new RelatedObjectDAO(), RelatedObject.class);
    }
    
    /**
     * Links each object to the folio and skips objects that are already linked. validateObjectId
     * adds a DAO check that the object id exists for its type. isLocalAction gates the workflow,
     * lock, handler, history and publish steps, so with false only validation, type resolution and
     * writes run.
     */
    public void addRelatedObject(List<RelatedObject> relatedObjects, String role, Long folioId, boolean validateObjectId,
            UUID transactionId, boolean isLocalAction, String userId) throws DAOInputException, DAOException {
        final String METHOD_NAME = "addRelatedObject";
        _logger.entering(CLS, METHOD_NAME, new Object[] { relatedObjects, role, folioId, validateObjectId, transactionId,
                isLocalAction, userId });

        // Captured before transactionId may be replaced below, so the finally block completes only
        // a transaction this method started itself.
        boolean isLocalTransaction = (transactionId == null);

        try {
            // check folioId
            if (folioId == null) {
                throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
                        new Object[] { "folioId", "undefined" });
            }

            // check RelatedObject
            if (relatedObjects == null || relatedObjects.size() == 0) {
                throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
                        new Object[] { "objectId", "undefined" });
            }

            // check objectId && objectTypeId
            for (RelatedObject relatedObject : relatedObjects) {
                // A null entry or null objectId rejects the whole list before any write, because
                // every entry is checked before a transaction is opened.
                if ((relatedObject == null) || (relatedObject.getObjectId() == null)) {
                    throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
                            new Object[] { "objectId", "undefined" });
                }
                // A type is usable if it has a nonzero id or, failing that, a stereotype. For
                // example, id 0 with a null stereotype is rejected, while id 0 with a stereotype
                // is resolved in the write loop.
                if ((relatedObject.getObjectType() == null)
                        || ((relatedObject.getObjectType().getId() == null
                                || relatedObject.getObjectType().getId() == 0L)
                                && (relatedObject.getObjectType().getStereotype() == null))) {
                    throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
                            new Object[] { "objectTypeId", "undefined" });
                }
            }

            if (isLocalAction) {
                // Check workflows to see if the workflowStatus of the folio allows
                // this action
                ExtensionFactory.getActionExtension().validateAction("addRelatedObject", role, folioId, false);

                ExtensionFactory.getLockingExtension().validateLock(folioId, userId);
            }

            // Started only after the input, workflow and lock checks have passed.
            if (transactionId == null) {
                transactionId = TransactionManager.getInstance().startTransaction();
            }

            boolean isCreated = false;
            for( RelatedObject relatedObject : relatedObjects ){
                // get objectTypeId from stereotype if not there already
                if ((relatedObject.getObjectType().getId() == null) || (relatedObject.getObjectType().getId() == 0L)) {
                    UpdateStereotypeTranslator translater = new UpdateStereotypeTranslator();
                    Long id = translater.getIdFromStereotype(StereotypeLookupType.OBJECT_TYPE,
                            relatedObject.getObjectType().getStereotype(),
                            TransactionManager.getInstance().getConnection(transactionId));
                    relatedObject.getObjectType().setId(id);
                }

                // check and validate objectId
                if (validateObjectId && !dao.isObjectIdValid(TransactionManager.getInstance().getConnection(transactionId),
                        relatedObject.getObjectId(), relatedObject.getObjectType().getId())) {
                    // The transaction is flagged as failed before throwing, because entries
                    // earlier in the list may already have been created in it.
                    TransactionManager.getInstance().updateTransactionState(transactionId, false);
                    throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
                            new Object[] { "objectId/objectTypeId", relatedObject.getObjectId().toString() + "/"
                                    + relatedObject.getObjectType().getId().toString() });
                }

                // Overwrites any folioId the caller set on the entry, so every row is written
                // against the folio being changed.
                relatedObject.setFolioId(folioId);

                // Check if the object is already in the folio. Only write if it's not
                if ( !checkAlreadyRelated(folioId, relatedObject.getObjectId(), relatedObject.getObjectType().getId(), transactionId) ) {
                    dao.create(relatedObject, transactionId);
                    isCreated = true;
                }
            }

            // update the folio meta data with last updated date
            if (isCreated)
                ExtensionFactory.getActionExtension().updateFolioTimestamp(folioId, transactionId);

            if (isLocalAction) {
                // Execute custom handlers to perform after event processing
                ExtensionFactory.getActionExtension().invokeHandlers("addRelatedObject", folioId, null, relatedObjects, userId, role, transactionId);

                // Create a history record in the ActionHistory collection
                ExtensionFactory.getActionExtension().createActionHistory(folioId, "addRelatedObject", userId, role, null, transactionId);

                // Register an event on the publish queue
                ExtensionFactory.getPublishExtension().registerFolioEvent("update", folioId, transactionId);
            }
        } catch (DAOInputException | DAOException e) {
            // Rethrown as is so callers keep the specific reason. The catch below wraps anything
            // else, such as a runtime exception from an extension, and keeps only its message.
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

    // ---------------------------
    // Check for duplicate relationships
    // ---------------------------
    private boolean checkAlreadyRelated(Long folioId, Long objectId, Long objectTypeId, UUID transactionId) throws DAOException, DAOInputException {
        // Searches on folioId, objectId and objectTypeId and returns true if any row matches, or
        // false with no write if none does. Only the first match is inspected: if it is
        // suppressed, the flag is cleared and the row updated so the link shows again.
        final String METHOD_NAME = "checkForSupressed";
        _logger.entering(CLS, METHOD_NAME, new Object[] { folioId, objectId, objectTypeId });
        boolean alreadyRelated = false;

        // Query for existing relationships
        SearchResponse<RelatedObject> relatedObjectSearch = null;
        MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<>();
        queryParms.add("folioId",folioId.toString());
        queryParms.add("objectId",objectId.toString());
        queryParms.add("objectTypeId",objectTypeId.toString());
        relatedObjectSearch = dao.search(queryParms, new SearchRequest(), false, transactionId);

        if ( !relatedObjectSearch.getData().isEmpty() ) {

            RelatedObject relatedObject = relatedObjectSearch.getData().get(0);

            // If the row exists, but is marked as "suppressed", set the value to false so that it will be displayed again
            if ( relatedObject.getSuppressed() ) {
                relatedObject.setSuppressed(false);
                // The same three filters that found the row are passed as the key identifying it
                // for the update.
                dao.update(folioId, relatedObject, queryParms, transactionId);
            }
            alreadyRelated = true;
        }

        _logger.exiting(CLS, METHOD_NAME, alreadyRelated );
        return alreadyRelated;
    }

    /**
     * Unlike addRelatedObject, this always runs the workflow and lock checks and every post-step.
     * Each entry is checked in this order: a permanent row is rejected, a detected row is
     * suppressed (or rejected if it is already suppressed), and any other row is deleted.
     */
    public void removeRelatedObject(String role, Long folioId, List<RelatedObject> relatedObjects, UUID transactionId, String userId) throws DAOInputException, DAOException {
        final String METHOD_NAME = "removeRelatedObject";
        _logger.entering(CLS, METHOD_NAME, new Object[] {role, folioId, relatedObjects });

        // As in addRelatedObject, this decides whether the finally block completes the
        // transaction.
        boolean isLocalTransaction = transactionId == null;

        try {
            // check folioId
            if (folioId == null) {
                throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
                        new Object[] { "folioId", "undefined" });
            }

            // check RelatedObject
            if (relatedObjects == null || relatedObjects.size() == 0) {
                throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
                        new Object[] { "objectId", "undefined" });
            }

            // check objectId && objectTypeId
            for (RelatedObject relatedObject : relatedObjects) {
                if ((relatedObject == null) || (relatedObject.getObjectId() == null)) {
                    throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
                            new Object[] { "objectId", "undefined" });
                }
                if ((relatedObject.getObjectType() == null)
                        || ((relatedObject.getObjectType().getId() == null
                                || relatedObject.getObjectType().getId() == 0L)
                                && (relatedObject.getObjectType().getStereotype() == null))) {
                    throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
                            new Object[] { "objectTypeId", "undefined" });
                }
            }

            // Check workflows to see if the workflowStatus of the folio allows
            // this action
            ExtensionFactory.getActionExtension().validateAction("removeRelatedObject", role, folioId, false);

            // Check whether the folio is locked for the current user
            ExtensionFactory.getLockingExtension().validateLock(folioId, userId);

            if (transactionId == null) {
                transactionId = TransactionManager.getInstance().startTransaction();
            }

            // set objectTypeId if null
            for (RelatedObject relatedObject : relatedObjects ){
            	// Same id-from-stereotype resolution as in addRelatedObject, and it also updates
            	// the caller's object.
            	if ((relatedObject.getObjectType().getId() == null)
                        || (relatedObject.getObjectType().getId() == 0L)) {
                    UpdateStereotypeTranslator translater = new UpdateStereotypeTranslator();
                    Long id = translater.getIdFromStereotype(StereotypeLookupType.OBJECT_TYPE,
                            relatedObject.getObjectType().getStereotype(),
                            TransactionManager.getInstance().getConnection(transactionId));
                    relatedObject.getObjectType().setId(id);
                }
                Long objectId = relatedObject.getObjectId();
                Long objectTypeId = relatedObject.getObjectType().getId();
                // Query for existing relationship
                MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<>();
                queryParms.add("objectId",objectId.toString());
                queryParms.add("objectTypeId",objectTypeId.toString());
                // Example: permanent=false, detected=true, suppressed=false gives suppressed=true
                // with the row kept, while detected=false deletes the row. Because permanent is
                // checked first, a permanent detected object is rejected rather than suppressed.
                RelatedObject fullRelatedObject = super.get(folioId, queryParms, false, transactionId);

                // If this object is permanently related to the folio, it cannot be removed
                if (fullRelatedObject.getPermanent() == true) {
                    // Flagged before throwing, because earlier entries may already have been
                    // suppressed or deleted in this transaction.
                    TransactionManager.getInstance().updateTransactionState(transactionId, false);
                    throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_PERMANENT_OBJECT,
                      new Object[] {fullRelatedObject.getObjectId().toString(),
                                    fullRelatedObject.getObjectType().getStereotype(),
                                    folioId.toString() });
                      }
                // Check to see if the object is going to be suppressed or removed
                if (fullRelatedObject.getDetected() == true) {
                    // If we have already suppressed this object, we cannot do so again.
                    if (fullRelatedObject.getSuppressed() == true) {
                        // The message joins folio, object and type ids with spaces, e.g. "12 345
                        // 6".
                        String ids = folioId.toString() + " " + objectId.toString() + " " + objectTypeId;
                        TransactionManager.getInstance().updateTransactionState(transactionId, false);
                        throw new DAOInputException(CFReason.BASE_INVALID_OBJECT,
                            new Object[]{ids});
                    } else {
                        // A detected object is suppressed, not deleted.
                        fullRelatedObject.setSuppressed(true);
                        super.update(queryParms, folioId, fullRelatedObject, transactionId);
                    }
                } else {
                    // Otherwise, go ahead and delete the object from the folio
                    super.delete(queryParms, folioId, transactionId);
                }
            }

            // Update folio final updated time
            ExtensionFactory.getActionExtension().updateFolioTimestamp(folioId, transactionId);

            // Execute custom handlers to perform after event processing
            ExtensionFactory.getActionExtension().invokeHandlers("removeRelatedObject", folioId, null, relatedObjects, userId, role, transactionId);

            // Create a history record in the ActionHistory collection
            ExtensionFactory.getActionExtension().createActionHistory(folioId, "removeRelatedObject", userId, role, null, transactionId);

            ExtensionFactory.getPublishExtension().registerFolioEvent("update", folioId, transactionId);
        } catch (DAOInputException | DAOException e) {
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
    
	
}
