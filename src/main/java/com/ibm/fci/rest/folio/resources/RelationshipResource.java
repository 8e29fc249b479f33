/*
 * Adds and removes batches of relationships between folios, and walks the folios linked to a given
 * folio. Adding and removing follow the same path: check the input, run the action and lock checks
 * once per distinct folio, then do all writes, handlers, timestamps, history and publish events
 * inside one transaction. That transaction is completed in a finally block. Adding also runs a
 * duplicate check in its own short transaction before anything is inserted. Input errors become
 * HTTP 403, 404 or 400 by reason, and other failures become 500. Type ids are resolved from
 * stereotypes, and the traversal searches relationships in both directions down to a level limit.
 */
package com.ibm.fci.rest.folio.resources;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.Relationship;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.folios.RelationshipDAO;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.generic.CreateStereotypeTranslator;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.folio.extensions.ExtensionFactory;
import com.ibm.fci.rest.RestException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class RelationshipResource extends GenericResource<RelationshipDAO, Relationship> {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	/**
	 * Class name passed to the logger and to throwException as the source of each entry, exit and
	 * error.
	 */
	private static final String CLS = RelationshipResource.class.getName();

	public RelationshipResource() {
		super(new RelationshipDAO(), Relationship.class);
	}

	/**
	 * The security context kept by the superclass supplies the user id used for lock checks,
	 * handlers and action history.
	 */
	public RelationshipResource(SecurityContext sec, HttpHeaders httpHeaders,
			HttpServletRequest httpRequest, String role) {
		super(sec, httpHeaders, httpRequest, role, new RelationshipDAO(),
				Relationship.class);
	}
	

	/**
	 * Uses the DAO given by the caller instead of creating a new RelationshipDAO.
	 */
	public RelationshipResource(RelationshipDAO dao,
			Class<Relationship> pojoClass) {
		super(dao, pojoClass);
	}

	/**
	 * Returns the Response from the last create call in the batch, or throws a RestException whose
	 * status comes from the catch blocks below.
	 */
	public Response addRelationship(List<Relationship> relationships,
			String role) throws RestException, DAOException {
		String METHOD_NAME = "addRelationship";
		_logger.entering(CLS, METHOD_NAME,
				new Object[] { relationships, role });
		Response response = null;
		UUID transactionId = null;
		// Null when there is no security context or principal; the null is still passed on to lock
		// validation and history.
		String userId = (sec != null && sec.getUserPrincipal() != null) ? sec
				.getUserPrincipal().getName() : null;

		try {

			// A null or empty list falls into the last branch of the DAOInputException mapping and
			// is reported as 400.
			if (relationships == null || relationships.size() == 0) {
				throw new DAOInputException(
						CFReason.FOLIO_MANAGEMENT_ADD_RELATIONSHIP_INVALID_ID, new Object[0]);
			}
			
			Set<Long> uniqueFolioIds = new HashSet<>();
			
			for (Relationship relationship : relationships) {
				if (relationship == null
						|| relationship.getSourceFolioId() == null) {
					throw new DAOInputException(
							CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
							new Object[] { "sourceId", "undefined" });
				} else if (relationship.getTargetFolioId() == null) {
					throw new DAOInputException(
							CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
							new Object[] { "targetId", "undefined" });
				}
				// The type needs an id or a stereotype; a type that has only a stereotype gets its
				// id filled in later by validateRelationship.
				if (relationship.getType() == null
						|| (relationship.getType().getId() == null && relationship
								.getType().getStereotype() == null)) {
					throw new DAOInputException(
							CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
							new Object[] { "typeId", "undefined" });
				} else if (relationship.getSourceFolioId().equals(relationship.getTargetFolioId())) {
					throw new DAOInputException(
							CFReason.FOLIO_MANAGEMENT_INVALID_RELATIONSHIP);
				}
				// The set keeps each folio once, so relationships 1→2 and 2→3 lead to three checks
				// (folios 1, 2 and 3), not four.
				uniqueFolioIds.add(relationship.getSourceFolioId());
				uniqueFolioIds.add(relationship.getTargetFolioId());
			}
			
			// validate role/action/lock
			for (Long folioId : uniqueFolioIds) {
				// These checks run before any transaction is opened, so a rejected action or lock
				// needs no rollback and transactionId is still null in the finally block.
				ExtensionFactory.getActionExtension().validateAction("addRelationship", role, folioId, false);
				ExtensionFactory.getLockingExtension().validateLock(folioId,
						userId);
			}

			
			//Do First Pass (validate) check on the relationships to ensure they 
			//will be valid before attempting to insert any of them
			UUID validateTransactionId = TransactionManager.getInstance().startTransaction();
			try {
				for (Relationship relationship : relationships) {
					//Check to make sure the relationship isn't a duplicate of another
					validateRelationship(relationship, validateTransactionId);
				}
			} catch (Exception e) {
				// Rethrows so the finally block can close the validation transaction first; the
				// outer catches then map the error to a status.
				throw e;
			} finally {
				//Complete the validation transaction
				completeTransaction(validateTransactionId);
			}
			
			
			// The creates, handlers, timestamps, history and publish events all share this one
			// transaction.
			transactionId = TransactionManager.getInstance().startTransaction();

			// A TreeSet walks folios in ascending id order, so affected folios {3, 1, 2} get their
			// handlers run in the order 1, 2, 3.
			Set<Long> foliosAffected = new TreeSet<>();

			for (Relationship relationship : relationships) {
				// Each create overwrites response, so only the Response of the final relationship
				// is returned.
				response = super.create(relationship, transactionId);
				foliosAffected.add(relationship.getSourceFolioId());
				foliosAffected.add(relationship.getTargetFolioId());
			}

			for (Long folioId : foliosAffected) {
				// Each affected folio's handlers receive the whole batch, not only the
				// relationships that touch that folio.
				ExtensionFactory.getActionExtension().invokeHandlers(
						"addRelationship", folioId, null, relationships, userId,
						role, transactionId);
				ExtensionFactory.getActionExtension().updateFolioTimestamp(
						folioId, transactionId);
				ExtensionFactory
						.getActionExtension()
						.createActionHistory(folioId, "addRelationship", userId,
								role, null, transactionId);
			}

			// Publish events are registered only after every folio has had its handlers, timestamp
			// and history done.
			for (Long folioId : foliosAffected) {
				// register folio relationship update
				ExtensionFactory.getPublishExtension()
						.registerFolioRelationshipEvent("update", folioId,
								transactionId);
			}

		} catch (DAOInputException e) {
			logException(e, METHOD_NAME);
			// Reason decides the status: locked folio 403, missing object 404, any other input
			// problem 400.
			if (e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO) {
				throwException(CLS, METHOD_NAME, 403, e.getReason(), e.getArgs());
			} else if (e.getReason() == CFReason.BASE_INVALID_OBJECT) {
				throwException(CLS, METHOD_NAME, 404, e.getReason(), e.getArgs());
			} else {
				throwException(CLS, METHOD_NAME, 400, e.getReason(), e.getArgs());
			}
		} catch (DAOException e) {
			logException(e, METHOD_NAME);
			// A DAOException is logged, but the client gets only a generic 500 without the DAO's
			// details.
			throwException(CLS, METHOD_NAME, 500, CFReason.INTERNAL_SERVER_ERROR);
		} catch (RestException e) {
			// RestExceptions from the inherited create or delete calls pass through unchanged
			// instead of being turned into a 500.
			throw e;
		} catch (Exception e) {
			logException(e, METHOD_NAME);

			CFReason.UNKNOWN_ERROR.log(
					new Object[] { e.getLocalizedMessage() }, e, _logger,
					CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 500, CFReason.INTERNAL_SERVER_ERROR);
		} finally {
			// Runs on every exit, including after throwException in a catch block, so the write
			// transaction is always completed.
			completeTransaction(transactionId);
		}
		_logger.exiting(CLS, METHOD_NAME);
		return response;
	}

	/**
	 * Removes relationships by id; each one is loaded in full first so its folio ids and
	 * properties can be checked.
	 */
	public Response removeRelationship(String role,
			List<Long> relationshipIds) throws RestException, DAOException {
		String METHOD_NAME = "removeRelationship";
		_logger.entering(CLS, METHOD_NAME, new Object[] { role, relationshipIds });
		Response response = null;
		UUID transactionId = null;
		String userId = (sec != null && sec.getUserPrincipal() != null) ? sec
				.getUserPrincipal().getName() : null;

		try {
			
			
			if (relationshipIds == null || relationshipIds.size() == 0) {
				throw new DAOInputException(
						CFReason.FOLIO_MANAGEMENT_REMOVE_RELATIONSHIP_INVALID_ID, new Object[0]);
			}

			// All ids are checked for null before any relationship is looked up.
			for (Long relationshipId : relationshipIds) {
				if (relationshipId == null) {
					throw new DAOInputException(
							CFReason.FOLIO_MANAGEMENT_REMOVE_RELATIONSHIP_INVALID_ID, new Object[0]);
				}
			}
			
			List<Relationship> relationships = new ArrayList<>();
			
			for (Long relationshipId : relationshipIds) {
				// get fully-populated relationship object to get folio ids
				Relationship relationship = (Relationship) super.getFull(new CFMultivaluedMap(),
						relationshipId).getEntity();
				// The loaded objects are kept for the lock checks, the deletes and the handlers
				// below.
				relationships.add(relationship);
				
				if (relationship.getProperties() != null &&
					!relationship.getProperties().isEmpty()) {
					for (Property relationshipProperty : relationship.getProperties()) {
						// A property with stereotype "permanent" and value "true" (any letter
						// case, through parseBoolean) blocks the whole batch; a value such as
						// "yes", or no value, does not block it.
						if ("permanent"
								.equals(relationshipProperty.getType().getStereotype())) {
							if (Boolean.parseBoolean(relationshipProperty.getValue())) {
								throw new DAOInputException(
										CFReason.FOLIO_MANAGEMENT_REMOVE_RELATIONSHIP_PERMANENT,
										new Object[] { relationship.getSourceFolioId(), relationship.getTargetFolioId(), 
												"permanent"});
							}
						}
					}
				}
			}

			// Folio ids come from the loaded relationships, because the request supplies only
			// relationship ids.
			Set<Long> uniqueFolioIds = new HashSet<>();
			for (Relationship relationship : relationships) {
				uniqueFolioIds.add(relationship.getSourceFolioId());
				uniqueFolioIds.add(relationship.getTargetFolioId());
			}
			// validate role/action/lock
			for (Long folioId : uniqueFolioIds) {
				ExtensionFactory.getActionExtension().validateAction("removeRelationship", role, folioId, false);
				ExtensionFactory.getLockingExtension().validateLock(folioId,
						userId);
			}
			

			// The write transaction opens only after all reads and checks have passed.
			transactionId = TransactionManager.getInstance().startTransaction();

			Set<Long> foliosAffected = new TreeSet<>();

			for (Relationship relationship : relationships) {
				response = super.delete(null, relationship.getId(), transactionId);
				foliosAffected.add(relationship.getSourceFolioId());
				foliosAffected.add(relationship.getTargetFolioId());
			}

			for (Long folioId : foliosAffected) {
				// Handlers receive the relationships as they were loaded before the delete.
				ExtensionFactory.getActionExtension().invokeHandlers(
						"removeRelationship", folioId, null, relationships,
						userId, role, transactionId);
				ExtensionFactory.getActionExtension().updateFolioTimestamp(
						folioId, transactionId);
				ExtensionFactory
						.getActionExtension()
						.createActionHistory(folioId, "removeRelationship",
								userId, role, null, transactionId);
			}

			for (Long folioId : foliosAffected) {
				// register folio relationship update
				ExtensionFactory.getPublishExtension()
						.registerFolioRelationshipEvent("update", folioId,
								transactionId);
			}


		} catch (DAOInputException e) {
			logException(e, METHOD_NAME);
			if (e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO) {
				throwException(CLS, METHOD_NAME, 403, e.getReason(), e.getArgs());
			} else if (e.getReason() == CFReason.BASE_INVALID_OBJECT) {
				throwException(CLS, METHOD_NAME, 404, e.getReason(), e.getArgs());
			} else {
				throwException(CLS, METHOD_NAME, 400, e.getReason(), e.getArgs());
			}
		} catch (DAOException e) {
			logException(e, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 500, CFReason.INTERNAL_SERVER_ERROR);
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			logException(e, METHOD_NAME);

			CFReason.UNKNOWN_ERROR.log(
					new Object[] { e.getLocalizedMessage() }, e, _logger,
					CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 500, CFReason.INTERNAL_SERVER_ERROR);
		} finally {
			completeTransaction(transactionId);
		}
		_logger.exiting(CLS, METHOD_NAME);
		return response;
	}

	/**
	 * Get relationship type id from stereotype.
	 *
	 * @param stereotype String stereotype
	 * @return the id associated to the stereotype.
	 * @throws DAOInputException
	 *
	 */
	protected Long getTypeId(String stereotype, UUID transactionId)
			throws DAOInputException, DAOException {
		// Uses the connection belonging to the caller's transaction. A missing match and a DAO
		// failure both end as the same STEREOTYPE_NO_MATCHING_ID_FOR_TYPE input error.
		String METHOD_NAME = "getTypeId";
		_logger.entering(CLS, METHOD_NAME, new Object[] { stereotype, transactionId });
		Connection connection = null;
		boolean success = false;
		try {
			connection = TransactionManager.getInstance().getConnection(
					transactionId);
			// The lookup is limited to FOLIO_RELATIONSHIP_TYPE, so a stereotype defined only for
			// another kind of type finds nothing.
			GenericTypePOJO gt = GenericTypeDAO.getByStereotype(connection,
					StereotypeLookupType.FOLIO_RELATIONSHIP_TYPE, stereotype);
			if (gt == null) {
				throw new DAOInputException(
						CFReason.STEREOTYPE_NO_MATCHING_ID_FOR_TYPE,
						new String[] { stereotype,
								StereotypeLookupType.FOLIO_RELATIONSHIP_TYPE
										.name() });
			} else {
				success = true;
				_logger.exiting(CLS, METHOD_NAME, gt.getId());
				return gt.getId();
			}
		} catch (DAOException e) {
			// The DAO failure is reported as a missing match, naming the stereotype and the lookup
			// type.
			throw new DAOInputException(
					CFReason.STEREOTYPE_NO_MATCHING_ID_FOR_TYPE,
					new String[] { stereotype,
							StereotypeLookupType.FOLIO_RELATIONSHIP_TYPE
									.name() });
		} finally {
			// Passes on whether an id was found, so any exit without one marks the transaction as
			// unsuccessful.
			TransactionManager.getInstance().updateTransactionState(
					transactionId, success);
		}
	}

	protected List<Long> getRelatedFolios(Long folioId,
			Long relationshipTypeId, Long maxLevel, UUID transactionId)
			throws DAOInputException {
		// Starts with an empty result, uses folioId as the root and begins at level 0. A maxLevel
		// of 1 gives only the folios directly related to folioId.
		return getRelatedFolios(new ArrayList<Long>(), folioId, folioId,
				relationshipTypeId, 0, maxLevel, transactionId);
	}

	/**
	 * Recursive method to find related folios based on relationship type and
	 * gives the option to traverse the relationship to a specific level.
	 *
	 * @param relatedFolios
	 *            List<Long> array for adding the folio ids as we traverse to
	 *            guard against adding dups.
	 * @param rootId
	 *            Long - The original folioId being traversed
	 * @param folioId
	 *            Long - The current use case folioId being traversed
	 * @param relationshipTypeId
	 *            Long - null specifies to use any relationship, a specific id
	 *            will scope the folio associations to that relationship type id
	 * @param level
	 *            Int - the current level in the recursive queries
	 * @param maxLevel
	 *            Long
	 * @return List<Long> - array of associated folio ids
	 * @throws DAOInputException
	 */
	private List<Long> getRelatedFolios(List<Long> relatedFolios, Long rootId,
			Long folioId, Long relationshipTypeId, int level, Long maxLevel,
			UUID transactionId) throws DAOInputException {
		String METHOD_NAME = "getRelatedFolios";
		_logger.entering(CLS, METHOD_NAME, new Object[] { relatedFolios, rootId,
				folioId, relationshipTypeId, maxLevel, transactionId });
		// The limit check comes before any search. With maxLevel 2, level 0 adds neighbours, level
		// 1 adds their neighbours, and level 2 returns at once; maxLevel 0 returns an empty list.
		if (level == maxLevel.intValue()) {
			return relatedFolios;
		}
		// Build source query parms map
		MultivaluedMap<String, String> sourceQueryParms = new CFMultivaluedMap();
		// First direction: relationships where the current folio is the source, which give target
		// folios.
		sourceQueryParms.add("sourceFolioId", folioId.toString());
		// The caller can specify a relationship typeId to get only the related
		// folios with that relationship type
		if (relationshipTypeId != null) {
			sourceQueryParms.add("typeId", relationshipTypeId.toString());
		}
		// Get Source Folio Relationships
		SearchResponse<Relationship> sourceResponse = this.search(
				sourceQueryParms, new SearchRequest(), transactionId);
		List<Relationship> sourceRelationships = sourceResponse.getData();
		for (Relationship relationship : sourceRelationships) {
			Long id = relationship.getTargetFolioId();
			// Skipping the root and any folio already found stops cycles such as 1→2 and 2→1 from
			// recursing forever, and keeps each id in the list once.
			if (!rootId.equals(id) && !relatedFolios.contains(id)) {
				relatedFolios.add(id);
				// Recursion is depth-first and shares one list, so folios are listed in the order
				// they are first reached.
				getRelatedFolios(relatedFolios, rootId, id, relationshipTypeId,
						level + 1, maxLevel, transactionId);
			}
		}
		// Build target query parms map
		MultivaluedMap<String, String> targetQueryParms = new CFMultivaluedMap();
		// Second direction: relationships where the current folio is the target, so the traversal
		// ignores the direction of a relationship.
		targetQueryParms.add("targetFolioId", folioId.toString());
		// The caller can specify a relationship typeId to get only the related
		// folios with that relationship type
		if (relationshipTypeId != null) {
			targetQueryParms.add("typeId", relationshipTypeId.toString());
		}
		// Get Target Folio Relationships
		SearchResponse<Relationship> targetResponse = this.search(
				targetQueryParms, new SearchRequest(), transactionId);
		List<Relationship> targetRelationships = targetResponse.getData();
		for (Relationship relationship : targetRelationships) {
			Long id = relationship.getSourceFolioId();
			if (!rootId.equals(id) && !relatedFolios.contains(id)) {
				relatedFolios.add(id);
				getRelatedFolios(relatedFolios, rootId, id, relationshipTypeId,
						level + 1, maxLevel, transactionId);
			}
		}
		_logger.exiting(CLS, METHOD_NAME, relatedFolios);
		return relatedFolios;
	}
	
	/**
	 * Throws FOLIO_MANAGEMENT_DUPLICATE_RELATIONSHIP if a relationship of the same type already
	 * links the two folios in either direction. It may also set the type id on the passed object.
	 */
	private void validateRelationship(final Relationship relationship, final UUID transactionId) throws DAOException, DAOInputException {
		final String methodName = "validateRelationship";
		_logger.entering(CLS, methodName, new Object[] { relationship, transactionId });	
		
		// Resolve associated GenericTypePOJO in the relationship before
		// running the duplicate check. This prevents instances when the same
		// relationship exist one with typeId vs stereotype 
		// (e.g. { fromId: 1, targetId: 2, typeId: 3 } vs { fromId: 1, targetId: 2, type: { stereotype: 'somestereo' } })
		if (relationship.getType().getId() == null) {			
			CreateStereotypeTranslator translator = new CreateStereotypeTranslator();
			// The id is written into the caller's object, so later creates send an id even when
			// the request gave only a stereotype.
			relationship.getType().setId(translator.getIdFromStereotype(StereotypeLookupType.FOLIO_RELATIONSHIP_TYPE, 
					relationship.getType().getStereotype(), transactionId));
		}
		
		//Check to see if a relationship already exists with the specified ids and relationship type
		SearchResponse<Relationship> relationshipResponse = null;
		MultivaluedMap<String, String> queryParms = new CFMultivaluedMap();
		queryParms.add("sourceFolioId", relationship.getSourceFolioId().toString());
		queryParms.add("targetFolioId", relationship.getTargetFolioId().toString());
		queryParms.add("typeId", relationship.getType().getId().toString());
		// Calls the DAO directly with the validation transaction; the false flag is passed through
		// to the DAO search unchanged.
		relationshipResponse = this.dao.search(queryParms, new SearchRequest(), false, transactionId);
		if (relationshipResponse != null && relationshipResponse.getData() != null &&
				!relationshipResponse.getData().isEmpty()) {
			// The error names the stereotype, which is null when the request gave only a type id.
			throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_DUPLICATE_RELATIONSHIP, 
					new Object[] { relationship.getSourceFolioId(), relationship.getTargetFolioId(),
					relationship.getType().getStereotype()});
		}
		
		// Reverse check: an existing relationship 2→1 of type 3 blocks a new 1→2 of type 3.
		queryParms = new CFMultivaluedMap();
		queryParms.add("sourceFolioId", relationship.getTargetFolioId().toString());
		queryParms.add("targetFolioId", relationship.getSourceFolioId().toString());
		queryParms.add("typeId", relationship.getType().getId().toString());
		relationshipResponse = this.dao.search(queryParms, new SearchRequest(), false, transactionId);
		if (relationshipResponse != null && relationshipResponse.getData() != null &&
				!relationshipResponse.getData().isEmpty()) {
			throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_DUPLICATE_RELATIONSHIP, 
					new Object[] { relationship.getTargetFolioId(), relationship.getSourceFolioId(),
					relationship.getType().getStereotype()});
		}
	}
	
	/**
	 * Builds a Relationship that carries only the given id; the logger calls mark entry and exit.
	 */
	@Override
	protected Relationship getIdAsPojo(Long id) {
		String METHOD_NAME = "getIdAsPojo";
		_logger.entering(CLS, METHOD_NAME);
		Relationship pojo = new Relationship();
		pojo.setId(id);
		_logger.exiting(CLS, METHOD_NAME);
		return pojo;
	}
}
