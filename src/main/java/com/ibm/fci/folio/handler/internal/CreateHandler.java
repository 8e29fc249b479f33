/*
 * Creates a new folio for each input folio that either has no entry in mapFolioAction or is
 * flagged "relate", while folios flagged "search" fall through untouched. After the create call it
 * stores the returned id on the folio and records "created" for that id in resultActions. It then
 * runs automatic assignments, writes a "createAlert" action history entry and registers a "create"
 * publish event, all under the same transaction id. A "relate" folio must carry a non-empty key,
 * and if that key already appears in mapKeyFolios the key is cleared before creation.
 */
package com.ibm.fci.folio.handler.internal;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.folio.controller.FolioController;
import com.ibm.fci.folio.extensions.ExtensionFactory;
import com.ibm.fci.folio.handler.IFolioHandler;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

public class CreateHandler implements IFolioHandler{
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
    private static final String CLS = CreateHandler.class.getName();
    private static CFMLogger _logger = CFMLogger.getLogger(CreateHandler.class.getPackage().getName());

    private static FolioController folioController = new FolioController();

    /**
     * Per-folio action flags as filled by FolioActionHandler: "relate", "search", or absent.
     */
    private Map<Folio, String> mapFolioAction;
    /**
     * Folios grouped by key; only key membership is checked here.
     */
    private Map<String, List<Folio>> mapKeyFolios;
    private Map<Long, String> resultActions;
    private UUID transactionId;


    public CreateHandler(Map<Folio, String> mapFolioAction, Map<String, List<Folio>> mapKeyFolios, Map<Long, String> resultActions, UUID transactionId) {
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
        // Example: a folio with no entry is created, a "relate" folio is created after the key
        // checks, and a "search" folio is skipped here. Any other stored value also skips the
        // folio.
        if (!mapFolioAction.containsKey(folio) || (mapFolioAction.containsKey(folio) && mapFolioAction.get(folio).equals("relate"))) {
            if (mapFolioAction.containsKey(folio) && mapFolioAction.get(folio).equals("relate")) {
                // A relate folio with a null or empty key fails with
                // FOLIO_MANAGEMENT_CREATE_INVALID_KEY before anything is written.
                if ((folio.getKey() == null) || (folio.getKey().isEmpty())) {
                    throw new CFException(CFReason.FOLIO_MANAGEMENT_CREATE_INVALID_KEY, new Object[] {"relate"});
                }
                // The key is already in use by other folios
                if (mapKeyFolios.containsKey(folio.getKey())) {  
                    // Clearing the key lets the new folio be created without sharing a key that
                    // other folios already hold.
                    folio.setKey(null);
                }
            }

            Long folioId = folioController.create(folio, null, transactionId, "CFAnalytics", true);
            // The id must be on the folio before the extension calls below, which read
            // folio.getId() or take the folio itself.
            folio.setId(folioId);
            // AnalysisRunFolioReferenceHandler later reads this entry to type the folio's link row
            // as created.
            resultActions.put(folioId, "created");
            _logger.logp(Level.FINEST, CLS, METHOD_NAME, "Set folio id to [{0}]", folioId);
            
            // Create the automatic assignments
            ExtensionFactory.getAssignmentsExtension().createAutomaticAssignments(folio, this.transactionId);
            
            // Create the action history event
            ExtensionFactory.getActionExtension().createActionHistory(folio.getId(),
                                                                     "createAlert", "CFAnalytics",
                                                                     "", 
                                                                     null, 
                                                                     transactionId);

            // Publish the event
            ExtensionFactory.getPublishExtension().registerFolioEvent("create", folio.getId(), this.transactionId);
           
            }
        _logger.exiting(CLS, METHOD_NAME);
    }

    public void initialise() throws Exception {
        // No initialisation needs to happen        
    }

    public void cleanUp() throws Exception {
        // Nothing to do
    }
}
