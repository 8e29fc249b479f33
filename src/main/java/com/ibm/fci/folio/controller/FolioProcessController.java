/*
 * Creates or updates a batch of folios through handler pipelines that share per-call maps. The
 * stages run in order: initial collection of actions, keys and relationships, then search, then
 * create/update with analysis-run linking, and finally relationship creation. Keys gathered in the
 * first stage are claimed in a static list shared by all instances, so batches whose key sets
 * overlap do not run search and create at the same time; a later batch waits until the earlier one
 * releases its keys. create resets the instance fields, so an instance holds the state of only one
 * batch at a time.
 */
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

public class FolioProcessController {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	private static final String CLS = FolioProcessController.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(FolioProcessController.class.getPackage().getName());

	/**
	 * Passed to KeyHandler in the first stage. Its contents are what gets claimed in
	 * synchronizedKeys and released afterwards.
	 */
	private Set<String> keys;
	private Map<Folio, String> mapFolioAction;
	private Map<Folio, String> mapSearchKey;
	private Map<Folio, Long> mapFolioAssessmentResult;
	private Map<Folio, List<String>> mapRelatedKeys;
	private Map<String, List<Folio>> mapKeyFolios;
	/**
	 * Created fresh in createAndUpdateProcess and shared by the create, update and analysis-run
	 * reference handlers.
	 */
	private Map<Long, String> resultActions;
	private Map<Folio, List<Relationship>> mapFolioRelationships;
	private Map<Folio, String> mapParentKey;
	private long analysisRunId;

	/**
	 * Static, so claims span all instances; it also serves as the monitor for wait and notifyAll.
	 */
	private static List<String> synchronizedKeys = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * The fields must be reset before initialProcess, because its handlers are built around these
	 * maps. If initialProcess throws, no keys have been claimed and nothing is released.
	 */
	public void create(UUID tid, long analysisRunId, List<Folio> folios) throws DAOException, DAOInputException, Exception {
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

		initialProcess(folios);
		// Ensures the finally block removes keys only after this call has claimed them. An
		// interrupted wait must not remove keys that match another batch's claim.
		boolean claimed = false;
		try {
			String key = null;
			// Check and wait under the same lock so that a release between them is not missed
			synchronized (synchronizedKeys) {
				// checkKeysInUse returns the first key already claimed, or claims every key and
				// returns null. wait releases the monitor until some batch calls notifyAll, and
				// then the check repeats. Example: with keys {A, B} while another batch holds B,
				// this call waits; once B is released, A and B are both added and claimed.
				while ((key = checkKeysInUse(keys)) != null) {
					_logger.logp(Level.FINE, CLS, METHOD_NAME, "Detected folio with matching key {0} is being created waiting to create new folio", key);
					synchronizedKeys.wait();
				}
				claimed = true;
			}
			// Both stages run outside the lock, so batches with disjoint keys can proceed in
			// parallel.
			searchProcess(folios);
			createAndUpdateProcess(tid, folios);
		} finally {
			// Release happens in finally, so a failing search or create still wakes waiters.
			// notifyAll is used because waiters may be blocked on different keys.
			if (claimed && keys != null && !keys.isEmpty()) {
				synchronized (synchronizedKeys) {
					synchronizedKeys.removeAll(keys);
					synchronizedKeys.notifyAll();
				}
				_logger.logp(Level.FINE, CLS, METHOD_NAME, "Folio creation with keys {0} completed notifying all threads", keys.toString());
			}
		}

	}

	/**
	 * Precondition: create's field resets must already have run, because the handlers are built
	 * around these fields.
	 */
	public void initialProcess(List<Folio> folios) throws Exception {
		final String METHOD_NAME = "initialProcess";
		_logger.entering(CLS, METHOD_NAME, new Object[] { folios });

		FolioProcessor initialProcessor = new FolioProcessor();
		initialProcessor.registerFolioPropertyHandler(new FolioActionHandler(mapFolioAction));
		initialProcessor.registerFolioPropertyHandler(new ParentKeyHandler(mapParentKey));
		initialProcessor.registerFolioPropertyHandler(new RelatedKeysHandler(mapRelatedKeys));
		initialProcessor.registerFolioPropertyHandler(new NoteHandler());
		initialProcessor.registerFolioHandler(new KeyHandler(keys, mapFolioAction, mapRelatedKeys, mapSearchKey));
		initialProcessor.registerFolioHandler(new AssessmentResultHandler(mapFolioAssessmentResult));
		initialProcessor.registerFolioHandler(new RelationshipCollectHandler(mapFolioRelationships));
		// A single ODMHandler instance is registered both as a property handler and as a folio
		// handler, so the same object receives both kinds of callback.
		ODMHandler odmPropertyHandler = new ODMHandler();
		initialProcessor.registerFolioPropertyHandler(odmPropertyHandler);
		initialProcessor.registerFolioHandler(odmPropertyHandler);
		initialProcessor.processFolios(folios);
		_logger.exiting(CLS, METHOD_NAME);
	}

	private void searchProcess(List<Folio> folios) throws Exception {
		final String METHOD_NAME = "searchProcess";
		_logger.entering(CLS, METHOD_NAME, new Object[] { folios });

		FolioProcessor searchProcessor = new FolioProcessor();
		searchProcessor.registerFolioPropertyHandler(new PropertyTranslatorHandler());
		// Receives the maps built in the first stage together with mapKeyFolios, which is later
		// passed to the create and update handlers.
		searchProcessor.registerFolioHandler(new SearchHandler(mapKeyFolios, mapRelatedKeys, mapSearchKey, mapParentKey));
		searchProcessor.processFolios(folios);
		_logger.exiting(CLS, METHOD_NAME);
	}

	private void createAndUpdateProcess(UUID tid, List<Folio> folios) throws Exception {
		final String METHOD_NAME = "createAndUpdateProcess";
		_logger.entering(CLS, METHOD_NAME, new Object[] { folios });
		resultActions = new HashMap<Long, String>();
		FolioProcessor createProcessor = new FolioProcessor();
		createProcessor.registerFolioHandler(new CreateHandler(mapFolioAction, mapKeyFolios, resultActions, tid));
		createProcessor.registerFolioHandler(new UpdateHandler(mapFolioAction, mapKeyFolios, resultActions, tid));
		createProcessor.registerFolioHandler(new AnalysisRunFolioReferenceHandler(resultActions, mapFolioAssessmentResult, analysisRunId, tid));

		// Every folio goes through create, update and analysis-run linking before the second
		// processor creates relationships. Relationship handling therefore runs only after all
		// folios in the batch have been through that step.
		createProcessor.processFolios(folios);

		createProcessor = new FolioProcessor();
		createProcessor.registerFolioHandler(new RelationshipCreateHandler(mapFolioAssessmentResult, mapParentKey, mapFolioRelationships, mapKeyFolios, mapRelatedKeys,
				mapSearchKey, tid));
		createProcessor.processFolios(folios);
		_logger.exiting(CLS, METHOD_NAME);
	}

	/**
	 * The test and the claim happen together under the lock; the lock is re-entrant, so callers
	 * already holding it can call this method. An empty key set claims nothing and returns null.
	 */
	private String checkKeysInUse(Set<String> keys) {
		final String METHOD_NAME = "checkKeysInUse";
		_logger.entering(CLS, METHOD_NAME, new Object[] { keys });
		synchronized (synchronizedKeys) {
			for (String key : keys) {
				if (synchronizedKeys.contains(key)) {
					_logger.exiting(CLS, METHOD_NAME, key);
					return key;
				}
			}
			synchronizedKeys.addAll(keys);
		}
		_logger.exiting(CLS, METHOD_NAME);
		return null;
	}

}
