/*
 * Creates folio relationships from three sources held in caller-supplied maps: relationships
 * lifted off a folio whose ids are assessment result ids, a parent key, and related keys, both
 * keys being resolved to folios through keyFoliosMap. For each folio, run handles these in that
 * order and passes every candidate to createRelationship. That method searches both directions
 * between the two folios and creates a relationship only when none exists or the first one found
 * has a different stereotype. Parent links default to "parent_child", but when the parent folio's
 * state is inactive they take their type from a system property. All DAO calls run inside the
 * transaction id given to the constructor.
 */
package com.ibm.fci.folio.handler.internal;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.SystemPropertyDAO;
import com.ibm.fci.dao.config.pojo.SystemPropertyPOJO;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.folio.pojo.Relationship;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.folios.FolioDAO;
import com.ibm.fci.dao.folios.RelationshipDAO;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.folio.extensions.ExtensionFactory;
import com.ibm.fci.folio.handler.IFolioHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javax.ws.rs.core.MultivaluedMap;

public class RelationshipCreateHandler implements IFolioHandler {

	public static final String COPYRIGHT = 
			"\n\nLicensed Materials - Property of Example Co.\n\nExample Analytics Suite PID 5900-A0H\n\n"
			+ "Example Analytics Suite, Private PID 5737-E41\n\n(C) Copyright Example Co. 2017, "
			+ "2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure "
			+ "restricted by GSA ADP Schedule Contract with\nExample Co.\n\n";
	
	// Class name  
	private static final String CLS = RelationshipCreateHandler.class.getName();

	// Get a handle on the logger
	private static CFMLogger _logger = CFMLogger.getLogger(
			RelationshipCreateHandler.class.getPackage().getName());
	
	/**
	 * Static and shared by all instances; setFolioDAO and setRelationshipDAO replace them for
	 * every handler.
	 */
	private static FolioDAO folioDao = new FolioDAO();
	private static RelationshipDAO relationshipDAO = new RelationshipDAO();
	/**
	 * Maps each folio to an assessment result id; swapMap inverts it so that ids stored on
	 * relationships can be turned back into folios.
	 */
	Map<Folio, Long> mapFolioAssessmentResult;
	Map<Folio, String> mapParentKey;
	Map<String, List<Folio>> keyFoliosMap;
	Map<Folio, List<String>> relatedKeysMap;
	Map<Folio, List<Relationship>> mapFolioRelationships;
	UUID transactionId;

	public RelationshipCreateHandler(Map<Folio, Long> mapFolioAssessmentResult, Map<Folio, String> mapParentKey,
			Map<Folio, List<Relationship>> mapFolioRelationships,
			Map<String, List<Folio>> keyFoliosMap, Map<Folio, List<String>> relatedKeysMap,
			Map<Folio, String> searchKeyMap, UUID transactionId) {
		super();
		this.mapFolioAssessmentResult = mapFolioAssessmentResult;
		this.mapParentKey = mapParentKey;
		this.keyFoliosMap = keyFoliosMap;
		this.relatedKeysMap = relatedKeysMap;
		this.mapFolioRelationships = mapFolioRelationships;
		this.transactionId = transactionId;

	}

	@Override
	public void run(Folio folio) throws Exception {
		if (mapFolioRelationships.containsKey(folio)) {
			processExistingRelationships(mapFolioRelationships.get(folio), mapFolioAssessmentResult, transactionId);
		}

		if (mapParentKey.containsKey(folio)) {
			String key = mapParentKey.get(folio);
			// For a parent key, the folios found under that key become sources and this folio
			// becomes the target. Each source's state decides the type, so the "parent_child"
			// passed here is only a starting value.
			createRelationshipsFromKey(folio, key, keyFoliosMap, "parent_child", transactionId, true);
		}

		if (relatedKeysMap.containsKey(folio)) {
			for (String key : relatedKeysMap.get(folio)) {
				// Related keys always give type "related" with no state check; each key yields one
				// candidate for each folio stored under it.
				createRelationshipsFromKey(folio, key, keyFoliosMap, "related", transactionId, false);
			}
		}
	}

	@Override
	public void initialise() throws Exception {
		// intentionally blank
	}

	@Override
	public void cleanUp() throws Exception {
		// intentionally blank
	}
	
	private void createRelationshipsFromKey(Folio folio, String key, Map<String, List<Folio>> keyFoliosMap, String relationshipType, UUID transactionId, boolean parent) throws DAOException, DAOInputException{
		// A key with no entry in keyFoliosMap creates nothing.
		List<Folio> folios = keyFoliosMap.get(key);
		if (folios != null) {
			for (Folio relatedFolio : folios) {
				Relationship relationship = new Relationship();
				relationship.setTargetFolioId(folio.getId());
				relationship.setSourceFolioId(relatedFolio.getId());
				if(parent){
					// relationshipType is reassigned inside the loop, so when parent is true each
					// related folio gets its own type based on its state.
					relationshipType = handleParentInactiveStateRelationships( relatedFolio);
				}
				createRelationship(relationship, relationshipType, transactionId);
			}
		}
		
	}

	private void processExistingRelationships(List<Relationship> relationships, Map<Folio, Long> mapFolioAssessmentResult, UUID transactionId)
			throws DAOException, DAOInputException {

		final String METHOD_NAME = "processExistingRelationships";

		_logger.entering(CLS, METHOD_NAME, new Object[] { relationships, mapFolioAssessmentResult, transactionId });

		// If two folios share an assessment result id, whichever comes later in the map's
		// iteration ends up in the swapped map.
		Map<Long, Folio> assessmentResultFolioMap = swapMap(mapFolioAssessmentResult);

		for (Relationship relationship : relationships) {
			boolean sourceSet = false;
			boolean targetSet = false;

			Folio parent = null;

			// Rewrites each end whose id matches an assessment result; an end that matches none
			// keeps its original id. Because of the else-if, when source and target both equal id
			// 5 only the source is rewritten.
			for (Long assessmentResultId : assessmentResultFolioMap.keySet()) {
				if (!sourceSet && relationship.getSourceFolioId().equals(assessmentResultId)) {
					sourceSet = true;
					parent = assessmentResultFolioMap.get(assessmentResultId);
					relationship.setSourceFolioId(parent.getId());
				} else if (!targetSet && relationship.getTargetFolioId().equals(assessmentResultId)) {
					targetSet = true;
					relationship.setTargetFolioId(assessmentResultFolioMap.get(assessmentResultId).getId());
				}
				if (sourceSet && targetSet) {
					break;
				}
			}			
			// parent is the folio matched as source; if the source matched nothing it is null, and
			// the type stays "parent_child".
			String relationshipType = handleParentInactiveStateRelationships(parent);
			createRelationship(relationship, relationshipType, transactionId);
		}

		_logger.exiting(CLS, METHOD_NAME);
	}
	
	private String handleParentInactiveStateRelationships(Folio parent) throws DAOException, DAOInputException{
		final String METHOD_NAME = "handleParentInactiveStateRelationships";
		
		_logger.entering(CLS, METHOD_NAME, new Object[] { parent });
		
		String relationshipType = "parent_child";
		if(parent != null){
			// A folio without loaded state properties is read again with the "State.Full"
			// augmentation so that isInactive can be checked; only the local reference is
			// replaced.
			if(parent.getState() == null || parent.getState().getProperties() == null){
				MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
				queryParms.add("augment", "State.Full");
				parent = folioDao.get(parent.getId(), queryParms , false, transactionId);
			}

			if (parent != null && parent.getState().isInactive()){
				SystemPropertyPOJO propertyPojo = getInactiveParentRelationshipType();
				// With no system property found, the type stays "parent_child" even when the
				// parent is inactive.
				if(propertyPojo != null) {
					relationshipType = propertyPojo.getValue();
				}
				
				// Logged only when the parent is inactive, and it reports the type actually
				// chosen, which may still be "parent_child".
				_logger.logp(Level.FINE, CLS, METHOD_NAME, "Detected that parent folio [" + parent.getId() + "] is in an inactive state. Setting relationship type to [" + relationshipType + "]");
			}
		}
		
		return relationshipType;
	}

	private void createRelationship(Relationship relationship, String relationshipType, UUID transactionId)
			throws DAOException, DAOInputException {

		final String METHOD_NAME = "createRelationship";

		_logger.entering(CLS, METHOD_NAME, new Object[] { relationship, relationshipType, transactionId });

		// Matches are collected in both directions, so an existing A-to-B or B-to-A link both
		// count for the pair.
		List<Relationship> existingRelationship = new ArrayList<Relationship>();
		CFMultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
		queryParms.add("sourceFolioId", relationship.getSourceFolioId().toString());
		queryParms.add("targetFolioId", relationship.getTargetFolioId().toString());
		
		SearchResponse<Relationship> relationshipSearch = relationshipDAO.search(queryParms, new SearchRequest(), false, transactionId);
		existingRelationship.addAll(relationshipSearch.getData());

		queryParms = new CFMultivaluedMap<String, String>();
		queryParms.add("targetFolioId", relationship.getSourceFolioId().toString());
		queryParms.add("sourceFolioId", relationship.getTargetFolioId().toString());

		relationshipSearch = relationshipDAO.search(queryParms, new SearchRequest(), false, transactionId);
		existingRelationship.addAll(relationshipSearch.getData());
		
		/*
		 * If no relationship exists between the folios in either direction, or the first one found has a different
		 * type, create the relationship with the given type and record it against both folios.
		 */
		if(existingRelationship.isEmpty()
				|| !existingRelationship.get(0).getType().getStereotype().equalsIgnoreCase(relationshipType)){
			
			// The stereotype is set against the folio relationship type lookup before the
			// relationship is created.
			GenericType type = new GenericType();
			type.setStereotype(relationshipType, StereotypeLookupType.FOLIO_RELATIONSHIP_TYPE);
			relationship.setType(type);
			
			relationshipDAO.create(relationship, transactionId);
			
			// After a create, each end gets an "addRelationship" action history entry and an
			// "update" folio event, all recorded under the same transaction.
			ExtensionFactory.getActionExtension().createActionHistory(relationship.getSourceFolioId(), "addRelationship", "CFAnalytics", "", null, transactionId);
			ExtensionFactory.getActionExtension().createActionHistory(relationship.getTargetFolioId(), "addRelationship", "CFAnalytics", "", null, transactionId);

			ExtensionFactory.getPublishExtension().registerFolioEvent("update", relationship.getTargetFolioId(), transactionId);
			ExtensionFactory.getPublishExtension().registerFolioEvent("update", relationship.getSourceFolioId(), transactionId);
		}

		_logger.exiting(CLS, METHOD_NAME);
	}

	/**
	 * Inverts folio-to-result-id into result-id-to-folio; a null input yields an empty map.
	 */
	private Map<Long, Folio> swapMap(Map<Folio, Long> mapFolioAssessmentResult) {
		final String METHOD_NAME = "swapMap";

		_logger.entering(CLS, METHOD_NAME, new Object[] { mapFolioAssessmentResult });

		Map<Long, Folio> returnedMap = new HashMap<Long, Folio>();

		if (mapFolioAssessmentResult != null) {
			for (Folio key : mapFolioAssessmentResult.keySet()) {
				returnedMap.put(mapFolioAssessmentResult.get(key), key);
			}
		}

		_logger.exiting(CLS, METHOD_NAME);

		return returnedMap;
	}
	
	public static void setRelationshipDAO(RelationshipDAO newDAO) {
		relationshipDAO = newDAO;
	}
	
	public static void setFolioDAO(FolioDAO newDAO) {
		folioDao = newDAO;
	}
	
	/**
	 * Reads the relationship type for inactive parents from a system property; a null result
	 * leaves the type as "parent_child". Being protected, it can be overridden by a subclass.
	 */
	protected SystemPropertyPOJO getInactiveParentRelationshipType() throws DAOException {
		return SystemPropertyDAO.getSystemPropertyByStereoType("CF.WORKFLOW.InactiveParentRelationshipType");	
	}
}
