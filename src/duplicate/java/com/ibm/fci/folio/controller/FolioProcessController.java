package com.ibm.fci.folio.controller;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Relationship;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.folio.handler.internal.AnalysisRunFolioReferenceHandler;
import com.ibm.fci.folio.handler.internal.AssessmentResultHandler;
import com.ibm.fci.folio.handler.internal.CreateHandler;
import com.ibm.fci.folio.handler.internal.FolioActionHandler;
import com.ibm.fci.folio.handler.internal.FolioProcessor;
import com.ibm.fci.folio.handler.internal.KeyHandler;
import com.ibm.fci.folio.handler.internal.NoteHandler;
import com.ibm.fci.folio.handler.internal.ODMHandler;
import com.ibm.fci.folio.handler.internal.ParentKeyHandler;
import com.ibm.fci.folio.handler.internal.PropertyTranslatorHandler;
import com.ibm.fci.folio.handler.internal.RelatedKeysHandler;
import com.ibm.fci.folio.handler.internal.RelationshipCollectHandler;
import com.ibm.fci.folio.handler.internal.RelationshipCreateHandler;
import com.ibm.fci.folio.handler.internal.SearchHandler;
import com.ibm.fci.folio.handler.internal.UpdateHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Creates or updates folios and keeps concurrent create calls that share a key from overlapping.
 * Each create call replaces all per-call fields, so they hold one call's state at a time.
 */
public class FolioProcessController
{

    public static final String COPYRIGHT =
            "\n\nLicensed Materials - Property of Acme\n\nAcme Financial Crimes Insight with Watson PID 5900-A0H\n\nAcme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Acme Inc. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Inc.\n\n";

    private static final String CLS = FolioProcessController.class.getName();

    private static final CFMLogger _logger = CFMLogger.getLogger(FolioProcessController.class.getPackage().getName());


    private Set<String> keys;
    private Map<Folio, String> mapFolioAction;
    private Map<Folio, String> mapSearchKey;
    private Map<Folio, Long> mapFolioAssessmentResult;
    private Map<Folio, List<String>> mapRelatedKeys;
    private Map<String, List<Folio>> mapKeyFolios;
    private Map<Long, String> resultActions;
    private Map<Folio, List<Relationship>> mapFolioRelationships;
    private Map<Folio, String> mapParentKey;
    private long analysisRunId;

    /**
     * Keys claimed by create calls in progress, across all instances. It is read and changed only
     * under its own lock, and it is also the monitor waited on and notified.
     */
    private static List<String> synchronizedKeys = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Create folio data
     *
     * @param tid
     * @param analysisRunId
     * @param folios
     * @throws DAOException
     * @throws DAOInputException
     * @throws Exception
     */
    public void create(UUID tid, long analysisRunId, List<Folio> folios)
            throws DAOException, DAOInputException, Exception
    {
        final String METHOD_NAME = "doFolioCreate";

        this.analysisRunId = analysisRunId;

        this.keys = new HashSet<String>();
        this.mapFolioAction = new HashMap<Folio, String>();
        this.mapSearchKey = new HashMap<Folio, String>();
        this.mapFolioAssessmentResult = new HashMap<Folio, Long>();
        this.mapRelatedKeys = new HashMap<Folio, List<String>>();
        this.mapKeyFolios = new HashMap<String, List<Folio>>();
        this.mapFolioRelationships = new HashMap<Folio, List<Relationship>>();
        this.mapParentKey = new HashMap<Folio, String>();

        // Prepare folio data and derive keys to identify this created Folio
        // 
        initialProcess(folios);

        // initialProcess runs before the try because no keys are claimed yet. If it throws, the
        // shared key list is left untouched.
        boolean claimed = false;
        try
        {
            String key = null;

            // We found a matching folio so wait for the other folio create
            // to finish then continue with search process
            //
            synchronized (synchronizedKeys)
            {
                while ((key = checkKeysInUse(this.keys)) != null)
                {
                    _logger.logp(Level.FINE, CLS, METHOD_NAME, 
                            "Detected folio with matching key {0} is being created waiting to create new folio", key);
                    synchronizedKeys.wait();
                }
                claimed = true;
            }

            // search EXISTING Folio by KEY
            //
            searchProcess(folios);

            // CREATE NEW or UPDATED existing folios
            //
            createAndUpdateProcess(tid, folios);

        } finally
        {
            // Remove keys from synchronized key data
            if (claimed && this.keys != null && !this.keys.isEmpty())
            {
                // Release happens on success and on failure so waiting calls are not blocked
                // forever. An empty key set was never claimed and needs no release.
                synchronized (synchronizedKeys)
                {
                    synchronizedKeys.removeAll(this.keys);
                    synchronizedKeys.notifyAll();
                }
                _logger.logp(Level.FINE, CLS, METHOD_NAME, 
                        "Folio creation with keys {0} completed notifying all threads", this.keys.toString());
            }
        }
    }

    /**
     * Prepares the data needed for create and update: folio actions,
     * keys, assessment results and relationships.
     * 
     * @param folios
     * @throws Exception
     */
    public void initialProcess(List<Folio> folios) throws Exception
    {
        final String METHOD_NAME = "initialProcess";
        _logger.entering(CLS, METHOD_NAME, new Object [] { folios });

        // Initial processing of folio data
        FolioProcessor initialProcessor = new FolioProcessor();

        // Loops thru each folio property with game plan:
        // - Keep folio actions for each folio
        // - Keep the parent key of each folio
        //
        initialProcessor.registerFolioPropertyHandler(new FolioActionHandler(this.mapFolioAction));
        // These handlers write into this controller's maps. KeyHandler below receives the same map
        // instances that FolioActionHandler and RelatedKeysHandler fill.
        initialProcessor.registerFolioPropertyHandler(new ParentKeyHandler(this.mapParentKey));

        // As we process folio properties we keep any folio specific
        // key values in local objects.
        //
        initialProcessor.registerFolioPropertyHandler(new RelatedKeysHandler(this.mapRelatedKeys));

        // Handle note properties
        //
        initialProcessor.registerFolioPropertyHandler(new NoteHandler());

        // Now that we have collected all key type property values
        // include them into a set of folio keys
        //
        initialProcessor.registerFolioHandler(new KeyHandler(this.keys, this.mapFolioAction, this.mapRelatedKeys, this.mapSearchKey));

        // Each folio's assessment result
        //
        initialProcessor.registerFolioHandler(new AssessmentResultHandler(this.mapFolioAssessmentResult));

        // Process relationship info
        //
        initialProcessor.registerFolioHandler(new RelationshipCollectHandler(this.mapFolioRelationships));

        // The ODM handler works on both folio properties and whole folios
        //
        ODMHandler odmPropertyHandler = new ODMHandler();
        // One instance serves both registrations, so any state it keeps is shared between its
        // property and folio calls.
        initialProcessor.registerFolioPropertyHandler(odmPropertyHandler);
        initialProcessor.registerFolioHandler(odmPropertyHandler);

        // process folio data
        initialProcessor.processFolios(folios);
        _logger.exiting(CLS, METHOD_NAME);
    }

    /**
     * Search process that has two steps: 1) translatePropertyValues is done.
     * 2) Search By Key
     * 
     * @param folios
     * @throws Exception
     */
    private void searchProcess(List<Folio> folios) throws Exception
    {
        final String METHOD_NAME = "searchProcess";
        _logger.entering(CLS, METHOD_NAME, new Object [] { folios });

        // Search for existing folios based on the keys and collect
        // them in mapKeyFolios for the create/update step.
        //
        FolioProcessor searchProcessor = new FolioProcessor();

        // Translate property values in folios
        //
        searchProcessor.registerFolioPropertyHandler(new PropertyTranslatorHandler());

        // Search folios by their keys
        //
        searchProcessor.registerFolioHandler(new SearchHandler(this.mapKeyFolios, this.mapRelatedKeys, this.mapSearchKey, this.mapParentKey));

        // process folio data
        searchProcessor.processFolios(folios);
        _logger.exiting(CLS, METHOD_NAME);
    }

    /**
     * Process to create and update folios.
     * 
     * @param transactionId
     * @param folios
     * @throws Exception
     */
    private void createAndUpdateProcess(UUID transactionId, List<Folio> folios) throws Exception
    {
        final String METHOD_NAME = "createAndUpdateProcess";
        _logger.entering(CLS, METHOD_NAME, new Object [] { folios });

        // Setup local action processors used to create/update folios
        //
        this.resultActions = new HashMap<Long, String>();
        FolioProcessor createProcessor = new FolioProcessor();
        // The create, update and analysis run reference handlers share resultActions, which is
        // made new for each call.
        createProcessor.registerFolioHandler(new CreateHandler(this.mapFolioAction, this.mapKeyFolios, this.resultActions, transactionId));
        createProcessor.registerFolioHandler(new UpdateHandler(this.mapFolioAction, this.mapKeyFolios, this.resultActions, transactionId));
        createProcessor.registerFolioHandler(new AnalysisRunFolioReferenceHandler(this.resultActions, this.mapFolioAssessmentResult, this.analysisRunId, transactionId));
        createProcessor.processFolios(folios);

        // Setup processor used to create/update relationships between folios
        //
        createProcessor = new FolioProcessor();
        // Relationships are made in a second pass over the list, after every folio has gone
        // through create or update, so a relationship can point to any folio of the same call.
        createProcessor.registerFolioHandler(new RelationshipCreateHandler(this.mapFolioAssessmentResult, this.mapParentKey, this.mapFolioRelationships, this.mapKeyFolios, this.mapRelatedKeys, this.mapSearchKey, transactionId));
        createProcessor.processFolios(folios);
        _logger.exiting(CLS, METHOD_NAME);
    }

    /**
     * Method checks the keys and if key exists in the synchronized list returns
     * it, otherwise adds all keys to the synchronized list and returns null
     * 
     * @param keys
     */
    private String checkKeysInUse(final Set<String> keys)
    {
        final String METHOD_NAME = "checkKeysInUse";
        _logger.entering(CLS, METHOD_NAME, new Object [] { keys });

        // Check and claim happen under one lock, so two calls cannot both see a key as free and
        // claim it. Claiming is all or nothing: on the first conflicting key nothing is added.
        synchronized (synchronizedKeys)
        {
            for (String key : keys)
                if (synchronizedKeys.contains(key))
                {
                    _logger.exiting(CLS, METHOD_NAME, key);
                    return key;
                }
            synchronizedKeys.addAll(keys);
        }
        _logger.exiting(CLS, METHOD_NAME);

        // Also returned for an empty key set, which claims nothing.
        return null;
    }

}
