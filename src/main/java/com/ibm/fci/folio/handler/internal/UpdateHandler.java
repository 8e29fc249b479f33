/*
 * Handles folios flagged "search" in mapFolioAction. It looks up existing folios sharing the
 * folio's key in mapKeyFolios and either updates the single match or, when none exists, creates
 * the folio. The outcome is recorded in resultActions as "updated" or "created", then one action
 * history entry and one publish event are written with types matching that outcome. updateFolio
 * merges through computeUpdates, which builds a fresh folio holding incoming notes and properties,
 * the larger score, the better-ranked priority and related objects not already linked. Folios with
 * any other action, or none, pass through untouched.
 */
package com.ibm.fci.folio.handler.internal;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Note;
import com.ibm.fci.dao.folio.pojo.RelatedObject;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.folio.controller.FolioController;
import com.ibm.fci.folio.controller.NoteController;
import com.ibm.fci.folio.controller.RelatedObjectController;
import com.ibm.fci.folio.extensions.ExtensionFactory;
import com.ibm.fci.folio.handler.IFolioHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

public class UpdateHandler implements IFolioHandler{
    public static final String COPYRIGHT
        = "\n\nLicensed Materials - Property of Examplesoft\n\n"
          + "Examplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n"
          + "Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
          + "(C) Copyright Examplesoft Ltd. 2017 "
          + " All Rights Reserved\n\n"
          + "US Government Users Restricted Rights - Use, duplication or\n"
          + "disclosure restricted by GSA ADP Schedule Contract with\n"
          + "Examplesoft Ltd.\n\n";
    
    // trace/Log variables
    private static final String CLS = UpdateHandler.class.getName();
    private static CFMLogger _logger = CFMLogger.getLogger(UpdateHandler.class.getPackage().getName());

    private static FolioController folioController = new FolioController();
    private static RelatedObjectController relatedObjectController = new RelatedObjectController();
    private static NoteController noteController = new NoteController();

    private Map<Folio, String> mapFolioAction;
    private Map<String, List<Folio>> mapKeyFolios;
    private Map<Long, String> resultActions;
    private UUID transactionId;


    public UpdateHandler(Map<Folio, String> mapFolioAction, Map<String, List<Folio>> mapKeyFolios, Map<Long, String> resultActions, UUID transactionId) {
        this.mapFolioAction = mapFolioAction;
        this.mapKeyFolios = mapKeyFolios;
        this.resultActions = resultActions;
        this.transactionId = transactionId;
    }

    public void run(Folio folio) throws Exception {
        final String METHOD_NAME = "run";
        _logger.entering(CLS, METHOD_NAME, new Object[] {folio});

        if (_logger.isLoggable(Level.FINEST))
            _logger.logp(Level.FINEST,CLS, METHOD_NAME, "mapFolioAction = {0}",  mapFolioAction.get(folio));
        // Only "search" folios are handled; "relate" and unflagged folios are left to
        // CreateHandler.
        if (mapFolioAction.containsKey(folio) && mapFolioAction.get(folio).equals("search")) {
            if ((folio.getKey() == null) || (folio.getKey().isEmpty())) {
                // A search needs a key to match on, so a null or empty key fails before any
                // lookup.
                throw new CFException(CFReason.FOLIO_MANAGEMENT_CREATE_INVALID_KEY, new Object[] {"search"});
            }
            List<Folio> keyedFolios = mapKeyFolios.get(folio.getKey());
            // Example: a key held by two folios throws FOLIO_MANAGEMENT_CREATE_INVALID_COUNT with
            // the key and the count 2.
            if ((keyedFolios != null) && (keyedFolios.size() > 1)) {
                throw new CFException(CFReason.FOLIO_MANAGEMENT_CREATE_INVALID_COUNT, new Object[] {folio.getKey(), keyedFolios.size()});
            }

            // Set types for reporting of history and publish
            String actionHistoryType = "edit";
            String publishType = "update";

            if ((keyedFolios == null) || (keyedFolios.size() < 1)) {
            	// An update is specified for a non existent folio, so we create it instead
            	Long folioId = folioController.create(folio, null, this.transactionId, "CFAnalytics", true);
            	folio.setId(folioId);
            	this.resultActions.put(folioId, "created");
                // Reset types for reporting
                actionHistoryType = "createAlert";
                publishType = "create";
            } else {
            	// The single match is updated. updateFolio copies its id onto the incoming folio,
            	// which is why the calls below can use folio.getId() on both paths.
            	Folio updatedFolio = updateFolio(keyedFolios.get(0), folio, this.transactionId);
            	// The id comes from the existing folio returned by updateFolio, the same id now
            	// set on the incoming folio.
            	this.resultActions.put(updatedFolio.getId(), "updated");
            }
            
            // Report the event for history 
            ExtensionFactory.getActionExtension().createActionHistory(folio.getId(),
                                                     actionHistoryType, "CFAnalytics",
                                                     "", 
                                                     null, 
                                                     transactionId);
            // Publish the event
            ExtensionFactory.getPublishExtension().registerFolioEvent(publishType, folio.getId(), this.transactionId);
        }
        _logger.exiting(CLS, METHOD_NAME);
    }

    public void initialise() throws Exception {
        // No initialisation needs to happen        
    }

    public void cleanUp() throws Exception {
        // Nothing to do
    }

    /**
     * Update an existing folio using the updates in the update folio
     * @param existingFolio
     * @param updateFolio
     * @param transactionId
     * @return the existing folio
     * @throws DAOInputException
     * @throws DAOException
     */
    private Folio updateFolio(Folio existingFolio, Folio updateFolio, UUID transactionId) throws DAOInputException, DAOException {
        final String METHOD_NAME = "updateFolio";
        _logger.entering(CLS, METHOD_NAME, new Object[] { updateFolio, transactionId });
        // Argument order matters: the incoming folio is the source of changes and the existing
        // folio is the target it is compared against.
        Folio updates = computeUpdates(updateFolio, existingFolio);
        // The update call receives an empty multivalued map and the diff folio rather than the
        // incoming one.
        folioController.update(new CFMultivaluedMap<String, String>(), existingFolio.getId(), updates, transactionId);
        // Related objects and notes are added through their own controllers after the main update,
        // each against the existing folio's id.
        if (updates.getRelatedObjects() != null) {
            relatedObjectController.addRelatedObject(updates.getRelatedObjects(), null, existingFolio.getId(), true, transactionId, false, null);
        }
        if (updates.getNotes() != null) {
            // addNote takes a list of folio ids, so the single target id is wrapped in one.
            List<Long> folioIds = new ArrayList<Long>();
            folioIds.add(existingFolio.getId());
            for (Note note : updates.getNotes()) {
                noteController.addNote(note, null, folioIds, null, false, transactionId, null);
            }
    	}
        // The id is copied back so the caller can report on the incoming folio with the stored
        // folio's id.
        updateFolio.setId(existingFolio.getId());
        _logger.exiting(CLS, METHOD_NAME, updates);
        return existingFolio;
    }

    /**
     * Compute the updates to be applied onto the target folio
     * @param sourceFolio
     * @param targetFolio
     * @return the folio holding the updates
     */
    private Folio computeUpdates(Folio sourceFolio, Folio targetFolio) {
        final String METHOD_NAME = "computeUpdates";
        _logger.entering(CLS, METHOD_NAME, new Object[] { sourceFolio, targetFolio });
        // The folio starts empty, so any field not set below stays unset in the update.
        Folio updates = new Folio();
        // Notes and properties are passed through as they are, without comparing them against the
        // target.
        updates.setNotes(sourceFolio.getNotes());
        updates.setProperties(sourceFolio.getProperties());
        // Score 
        if (sourceFolio.getScore() != null) {
            // A missing target score counts as zero. Example: source 7.5 with target null gives
            // 7.5, and source 3 with target 5 gives 5, the larger of the two.
            BigDecimal targetScore = (targetFolio.getScore() == null ? new BigDecimal(0) : targetFolio.getScore());
            updates.setScore(sourceFolio.getScore().max(targetScore));
        }
        // Priority
        if (sourceFolio.getPriority() != null && sourceFolio.getPriority().getOrder() != null 
        		&& targetFolio.getPriority() != null && targetFolio.getPriority().getOrder() !=null) {
            // Lower order wins: a source order of 1 against a target order of 3 sets the source
            // priority. An equal or higher order, or any null, leaves the priority unset.
            if (sourceFolio.getPriority().getOrder() < targetFolio.getPriority().getOrder()) {
            	updates.setPriority(sourceFolio.getPriority());
            }
        }
        // Only add related objects which don't exist
        if (sourceFolio.getRelatedObjects() != null) {
            for (RelatedObject sourceRelatedObject : sourceFolio.getRelatedObjects()) {
                // A source related object is added unless the target already has one with the same
                // object id and the same object type stereotype.
                boolean add = true;
                if (targetFolio.getRelatedObjects() != null) {
                    Iterator<RelatedObject> iterator = targetFolio.getRelatedObjects().iterator();
                    while (iterator.hasNext()) {
                    	RelatedObject targetRelatedObject = iterator.next();
                    	String sourceStereo = sourceRelatedObject.getObjectType().getStereotype();
                    	String targetStereo = targetRelatedObject.getObjectType().getStereotype();
                    	Long sourceId = sourceRelatedObject.getObjectId();
                    	Long targetId = targetRelatedObject.getObjectId();
                    	if (sourceId.equals(targetId) && sourceStereo.equals(targetStereo)) {
                    		add = false;
                    		// One match is enough to skip the object, so the rest of the target
                    		// list is not scanned.
                    		break;
                    	}
                    }
                }
                if (add) {
                    updates.addRelatedObject(sourceRelatedObject);
                }
            }
        }

        _logger.exiting(CLS, METHOD_NAME, updates);
        return updates;
    }
}
