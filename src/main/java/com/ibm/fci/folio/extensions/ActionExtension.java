/*
 * Checks whether a role may perform a folio action, records action history, moves folios through
 * workflow transitions, and runs pluggable handler classes named in an action's properties. Public
 * methods that take no transaction id start their own transaction through TransactionManager and
 * end it in a finally block. The other methods expect the caller's transaction id and pass it to
 * every DAO call, so their work joins that transaction. Handler invocation reads class names from
 * a JSON array property, builds an ActionHandlerInput from a freshly read folio and its related
 * folios, calls performAction by reflection, and writes the handler's folio back.
 */
package com.ibm.fci.folio.extensions;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Action;
import com.ibm.fci.dao.folio.pojo.ActionHistory;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.Relationship;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.folio.pojo.State;
import com.ibm.fci.dao.folio.pojo.Transition;
import com.ibm.fci.dao.folios.ActionDAO;
import com.ibm.fci.dao.folios.ActionHistoryDAO;
import com.ibm.fci.dao.folios.FolioDAO;
import com.ibm.fci.dao.folios.PropertyDAO;
import com.ibm.fci.dao.folios.PropertyDAOFactory;
import com.ibm.fci.dao.folios.TransitionDAO;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.generic.Utilities;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.folio.handler.ActionHandlerException;
import com.ibm.fci.folio.handler.ActionHandlerInput;
import com.ibm.fci.folio.handler.IActionHandler;
import com.ibm.fci.folio.handler.IActionHandlerInput;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Has no instance fields. All DAO access goes through the static fields below, so every instance
 * behaves the same.
 */
public class ActionExtension {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Product PID 5900-A0H\n\nAcme Product, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";
	/**
	 * Passed as the source class name to every entering, exiting and logp call in this class.
	 */
	private static final String CLS = ActionExtension.class.getName();
	/**
	 * The logger is named after the package, not the class, so its level is set for the whole
	 * package.
	 */
	protected static final CFMLogger _logger = CFMLogger.getLogger(ActionExtension.class.getPackage().getName());
	
	/**
	 * These DAO instances are created once and shared by all instances. Each call hands them the
	 * transaction id it should run in.
	 */
	private static final ActionDAO actionDao = new ActionDAO();
	private static final ActionHistoryDAO actionHistoryDao = new ActionHistoryDAO();
	/**
	 * This DAO stores the properties attached to an action history row and comes from the factory
	 * rather than a constructor.
	 */
	private static final PropertyDAO actionHistoryPropertyDao = PropertyDAOFactory.getActionHistoryPropertyDAO();
	private static final FolioDAO folioDao = new FolioDAO();	
	private static final TransitionDAO transitionDao = new TransitionDAO();
	
	/**
	 * Action stereotype strings. Of these, only ACTION_AUTO_ASSIGN is compared within this class,
	 * in validateAutoAssign.
	 */
	public static final String ACTION_CREATE_ALERT = "createAlert";
	public static final String ACTION_CREATE_CASE = "createCase";
	public static final String ACTION_COPY = "copy";
	public static final String ACTION_ASSIGN_TO_BASKET = "assignToBasket";
	public static final String ACTION_ASSIGN_TO_USER = "assignToUser";
	public static final String ACTION_ADD_RELATED_OBJECT = "addRelatedObject";
	public static final String ACTION_REMOVE_RELATED_OBJECT = "removeRelatedObject";
	public static final String ACTION_ADD_NOTE = "addNote";
	public static final String ACTION_REMOVE_NOTE = "removeNote";
	public static final String ACTION_ADD_PROPERTY = "addProperty";
	public static final String ACTION_REMOVE_PROPERTY = "removeProperty";
	public static final String ACTION_MODIFY_PROPERTY = "modifyProperty";
	public static final String ACTION_ADD_RELATIONSHIP = "addRelationship";
	public static final String ACTION_REMOVE_RELATIONSHIP = "removeRelationship";
	public static final String ACTION_ADD_DOCUMENT = "addDocument";
	public static final String ACTION_REMOVE_DOCUMENT = "removeDocument";
	public static final String ACTION_MODIFY_DOCUMENT = "modifyDocument";
	public static final String ACTION_ADD_EXTERNAL_REFERENCE = "addExternalRef";
	public static final String ACTION_REMOVE_EXTERNAL_REFERENCE = "removeExternalRef";
	public static final String ACTION_LOCK = "lock";
	public static final String ACTION_UNLOCK = "unlock";
	public static final String ACTION_EDIT = "edit";
	public static final String ACTION_AUTO_ASSIGN = "autoAssign";
	public static final String ACTION_VALIDATE_WORKFLOW = "validateWorkflow";
	public static final String ACTION_CREATE_WORKFLOW = "createWorkflow";
	public static final String ACTION_RETRIEVE_WORKFLOW = "retrieveWorkflow";
	public static final String ACTION_DELETE_WORKFLOW = "deleteWorkflow";
	
	/**
	 * Resolves the stereotype to an action id and runs the private checks in a new transaction.
	 * Unlike the Long overload, it does not check workflow assignment completeness, even when
	 * isWorkflow is true.
	 */
	public void validateAction(String actionStereotype, String role , Long folioId, boolean isWorkflow) throws DAOException, DAOInputException {
		final String METHOD_NAME = "validateAction";
		_logger.entering(CLS, METHOD_NAME, new Object[] {actionStereotype, role , folioId, isWorkflow});
		UUID transactionId = null;
		try {
			transactionId = TransactionManager.getInstance().startTransaction();
			// getActionId marks the transaction state as succeeded or failed before the validation
			// runs. A stereotype with no match stops here with STEREOTYPE_NO_MATCHING_ID_FOR_TYPE.
			validateAction(getActionId(actionStereotype, transactionId), role , folioId, isWorkflow, transactionId);					
		} finally {
			// Runs even when startTransaction threw, in which case transactionId is still null.
			TransactionManager.getInstance().endTransaction(transactionId);
		}
		_logger.exiting(CLS, METHOD_NAME);
	}
	

	/**
	 * Needs no transaction because it checks only fields already on the given folio. It reads no
	 * data from the database.
	 */
	public void validateFolio(Folio pojo) throws DAOException, DAOInputException {
		final String METHOD_NAME = "validateFolio";
		_logger.entering(CLS, METHOD_NAME, new Object[] {pojo});	
		// A context carrying a stereotype is mandatory. If either is missing, the error names
		// "context".
		if (pojo.getContext() == null	|| pojo.getContext().getStereotype() == null) 
			throw new DAOInputException(CFReason.INVALID_OBJECT_REQUEST, new Object [] {"context"});		
		// A score alone, or a value with a stereotype alone, is enough. For example, a null score
		// with a value whose stereotype is set passes. A null score with a null value, or with a
		// value that has no stereotype, fails and the error names "score".
		if (pojo.getScore() == null && (pojo.getValue() == null ||pojo.getValue().getStereotype() == null)) 
			throw new DAOInputException(CFReason.INVALID_OBJECT_REQUEST,new Object [] {"score"});	

		_logger.exiting(CLS, METHOD_NAME);
	}
	
	/**
	 * Determines if an action is valid
	 * 
	 * @param actionId The id of the action to be validated.
	 * @param role The role of the user
	 * @param folioId The folioId of the Folio that the action should be validated against.
	 * @param isWorkflow indicates a workflow action. 
	 * @throws DAOInputException 
	 * @throws DAOException 
	 */
	public void validateAction(Long actionId, String role, Long folioId, boolean isWorkflow) throws DAOException, DAOInputException {
		// Runs the action checks first, so an action the role may not perform is reported before
		// incomplete assignments are.
		final String METHOD_NAME = "validateAction";
		_logger.entering(CLS, METHOD_NAME, new Object[] { actionId, role, folioId, isWorkflow });
		UUID transactionId = null;
		try {
			 transactionId = TransactionManager.getInstance().startTransaction();
			 validateAction(actionId, role, folioId, isWorkflow, transactionId);
			 //create workflow assignments validation
			 if (isWorkflow && !ExtensionFactory.getAssignmentsExtension().areAssignmentsComplete(folioId, transactionId))
				 throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_ASSIGNMENTS_NOT_COMPLETE, new Object[] {actionId, folioId, role});
		} finally {
			TransactionManager.getInstance().endTransaction(transactionId);	
		}		
		_logger.exiting(CLS, METHOD_NAME);
	}
	
	/**
	 * Searches up to four authorized-action lists in a fixed order: manual, then automatic, then
	 * for non-workflow actions both again without the folio. It returns at the first match. A
	 * match only in the later lists turns into a disabled-in-inactive-state error; no match at all
	 * gives an invalid-action error.
	 */
	private void validateAction(Long actionId, String role, Long folioId, boolean isWorkflow, UUID transactionId) throws DAOException, DAOInputException {
		final String METHOD_NAME = "validateAction";
		_logger.entering(CLS, METHOD_NAME, new Object[] { actionId, role, folioId, isWorkflow, transactionId });
		// Rejected before any DAO call, so a null id never reaches the comparisons below, which
		// unbox it.
		if(actionId == null) {
			throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] {"actionId", "undefined"});
		}
		// The role must be non-null and must also pass the Utilities.isNullByte check, or the
		// error reports role as undefined.
		if(role == null || Utilities.isNullByte(role)) {
			throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] {"role", "undefined"});
		}
		
		// When no folio id is given, a null list rather than an empty one is handed to the DAO.
		List<Long> folioIds = null;
		if(folioId != null) {
			folioIds = Arrays.asList(folioId);
		}
		
		// Get the list of manual actions and check for the actionId
		List<Action> manualAllowedActions = actionDao.getAuthorizedActions(folioIds, role, true, true, isWorkflow, transactionId , true);
		for(Action action : manualAllowedActions) {
			// Compares primitive long values, because comparing two boxed Longs with == tests
			// identity and fails for values outside the Long cache.
			if(actionId.longValue() == action.getId().longValue()) {
				_logger.exiting(CLS, METHOD_NAME);
				return;
			}
		}
		
		// Get the list of automatic actions and check for the actionId
		List<Action> automaticAllowedActions = actionDao.getAuthorizedActions(folioIds, role, true, false, isWorkflow, transactionId, true);
		for(Action action : automaticAllowedActions) {
			if(actionId.longValue() == action.getId().longValue()) {
				_logger.exiting(CLS, METHOD_NAME);
				return;
			}
		}
		// Goes into the invalid-action error message, so a missing folio id shows as the text
		// "null".
		String folioIdValue = "null";
		if(folioId != null) {
			folioIdValue = folioId.toString();
		}
		// These lookups drop the folio and pass false as the last flag. If the action shows up
		// only here, the role can perform it in general but not for this folio, and it is reported
		// as disabled in an inactive state.
		if (!isWorkflow){
			//allow lookup of action to determine exception to throw in case of invalid action
			List<Action> allowedActionsNoInactiveStateCheck = actionDao.getAuthorizedActions(null, role, true, true, false, transactionId , false);
			for(Action action : allowedActionsNoInactiveStateCheck) {
				if(actionId.longValue() == action.getId().longValue()) {
					throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_ACTION_DISABLED_IN_INACTIVE_STATE, new Object[] {});
				}
			}
			
			List<Action> allowedAutomaticActionsNoInactiveStateCheck = actionDao.getAuthorizedActions(null, role, true, false, false, transactionId, false);
			for(Action action : allowedAutomaticActionsNoInactiveStateCheck) {
				if(actionId.longValue() == action.getId().longValue()) {
					throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_ACTION_DISABLED_IN_INACTIVE_STATE, new Object[] {});
				}
			}
		}
		
		// Reached when none of the lookups matched, or when the action is a workflow action and
		// the fallback lookups were skipped.
		throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_ACTION, new Object[]{actionId, folioIdValue, role});
	}
	
	/**
	 * Determines whether the specified role may perform the automatic autoAssign action.
	 * 
	 * @param role The role of the user
	 * @throws DAOInputException 
	 * @throws DAOException 
	 */
	public boolean validateAutoAssign(String role) throws DAOException, DAOInputException {
		// Looks up the automatic, non-workflow actions authorized for the role with no folio
		// filter. It returns true as soon as one has the autoAssign stereotype.
		final String METHOD_NAME = "validateAutoAssign";
		_logger.entering(CLS, METHOD_NAME, role);
		UUID transactionId = null;
		boolean isValid = false;
		try {
			 transactionId = TransactionManager.getInstance().startTransaction();
				
			 
			// This check sits inside the try, so the transaction just started is still ended when
			// it throws. Only null is rejected here; the isNullByte check is not applied.
			if(role == null)
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] {"role", "undefined"});
			
			List<Action> allowedActions = actionDao.getAuthorizedActions(null, role, true, false, false, transactionId , true);
			for(Action action : allowedActions) {
				// The constant is on the left so that an action with a null stereotype simply
				// fails to match.
				if(ACTION_AUTO_ASSIGN.equals(action.getStereotype())) {
					isValid = true;
					break;
				}
			}
		} finally {
			TransactionManager.getInstance().endTransaction(transactionId);	
		}
		_logger.exiting(CLS, METHOD_NAME, isValid);
		return isValid;
	}

	/***
	 * Creates an action history object for the specified action. 
	 * 
	 * @throws DAOException 
	 * @throws DAOInputException 
	 */
	public void createActionHistory(Long folioId, String actionStereotype, String user, String role, List<Property> actionHistoryProperties, UUID transactionId) throws DAOException, DAOInputException {
		// Resolving the stereotype through getActionId also updates the state of the caller's
		// transaction, marking it failed if no action type matches.
		createActionHistory(folioId, getActionId(actionStereotype, transactionId), user, role, actionHistoryProperties, transactionId);
	}
	
	/**
	 * Writes the history row first, because its generated id is needed as the owner of each
	 * property row written afterwards.
	 */
	public void createActionHistory(Long folioId, Long actionId, String user, String role, List<Property> actionHistoryProperties, UUID transactionId) throws DAOException, DAOInputException {
		final String METHOD_NAME = "createActionHistory";
		_logger.entering(CLS, METHOD_NAME, new Object[] {folioId, actionId, user, role, actionHistoryProperties, transactionId});
		
		ActionHistory actionHistory = new ActionHistory();

		actionHistory.setFolioId(folioId);
		// A null user or role leaves the field unset on the history object rather than setting it
		// to null.
		if(user!=null)
			actionHistory.setUserId(user);
		if(role!=null)
			actionHistory.setRole(role);
		// Only the id is set, so this Action serves purely as a reference to the existing action.
		Action pojo = new Action();
		pojo.setId(actionId);
		actionHistory.setAction(pojo);

		Long id = actionHistoryDao.create(actionHistory, transactionId);
		if(actionHistoryProperties!= null) {
			// Overwrites propertyId on each of the caller's Property objects with the new history
			// id, so the caller's list is modified in place.
			for(Property property :actionHistoryProperties) {
				property.setPropertyId(id);
				actionHistoryPropertyDao.create(property, transactionId);
			}
		}
		
		_logger.exiting(CLS, METHOD_NAME, id);
	}
	
	/**
	 * Updates the timestamp of the Folio.
	 *
	 *@param folioId The id of the Folio to update. 
	 * @throws DAOException 
	 * @throws DAOInputException 
	 * 
	 */
	public void updateFolioTimestamp(Long folioId, UUID transactionId) throws DAOInputException, DAOException {
		final String METHOD_NAME = "updateFolioTimestamp";
		_logger.entering(CLS, METHOD_NAME, new Object[] {folioId, transactionId}); 
		// Delegates entirely to the folio DAO within the caller's transaction.
		folioDao.updateTimestamp(folioId, transactionId);
		_logger.exiting(CLS, METHOD_NAME);
	}
	
	/**
	 * The folio's context and its id must be non-null, because both are dereferenced to build the
	 * search.
	 */
	public Long getNextState(Long actionId, Folio folio, UUID transactionId) throws DAOException, DAOInputException {
		final String METHOD_NAME = "getNextState";
		_logger.entering(CLS, METHOD_NAME, new Object[] {actionId, folio, transactionId});
		CFMultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String> ();
		queryParms.add("contextId", folio.getContext().getId().toString());
		queryParms.add("actionId", actionId.toString());
		// Transitions are looked up by the folio's context id together with the action id.
		SearchResponse<Transition> searchResponse = transitionDao.search(queryParms, new SearchRequest(), true, transactionId);
		Long nextStateId =null;
		// Only the first transition returned is used. No transition, or a first transition without
		// a target state, is treated as an invalid actionId.
		if(searchResponse.getData()== null || searchResponse.getData().isEmpty() || searchResponse.getData().get(0).getTo() == null) {
			throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] {"actionId", actionId.toString()});
		} else {
			nextStateId = searchResponse.getData().get(0).getTo().getId();
		}
		_logger.exiting(CLS, METHOD_NAME, nextStateId);
		return nextStateId;
	}
	
	/**
	 * Sends a sparse Folio that carries only the new state, with ignoreProps set, so the update
	 * does not touch properties.
	 */
	public void setFolioState (Folio folio, Long stateId , UUID transactionId) throws DAOException, DAOInputException {
		final String METHOD_NAME = "setFolioState";
		_logger.entering(CLS, METHOD_NAME, new Object[] {folio, stateId, transactionId});
		Folio updatedFolio = new Folio ();
		State state = new State();
		state.setId(stateId);
		updatedFolio.setState(state);
		// The caller's folio object gets the new state before the update runs, so it shows the new
		// state even if the update then fails.
		folio.setState(state);
		MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
		queryParms.add("ignoreProps", "true");
		folioDao.update(folio.getId(),updatedFolio, queryParms, transactionId);
		_logger.exiting(CLS, METHOD_NAME, folio);
	}
	
	/**
	 * Runs the same transition search as getNextState. Unlike it, this method returns null instead
	 * of throwing when there is no transition or no basket.
	 */
	public Long getTransitionBasket(Long actionId, Folio folio, UUID transactionId) throws DAOException, DAOInputException {
		final String METHOD_NAME = "getTransitionBasket";
		_logger.entering(CLS, METHOD_NAME, new Object[] {actionId, folio, transactionId});
		CFMultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String> ();
		queryParms.add("contextId", folio.getContext().getId().toString());
		queryParms.add("actionId", actionId.toString());
		SearchResponse<Transition> searchResponse = transitionDao.search(queryParms, new SearchRequest(), true, transactionId);
		Long basketId = null;
		if(searchResponse.getData() != null && !searchResponse.getData().isEmpty() && searchResponse.getData().get(0).getBasket() != null) {
			basketId = searchResponse.getData().get(0).getBasket().getId();
		}
		_logger.exiting(CLS, METHOD_NAME, basketId);
		return basketId;
	}
	
	/**
	 * Returns the id of the single automatic action authorized for the role, or null if there is
	 * none. A folio without an id is treated as no folio.
	 */
	public Long getValidAutomaticActionId(String role, Folio folio, boolean isWorkflow, UUID transactionId) throws DAOException, DAOInputException {		
		final String METHOD_NAME = "getValidAutomaticActionId";
		_logger.entering(CLS, METHOD_NAME, new Object[] {role, folio, isWorkflow, transactionId});

		if(role == null)
			throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] {"role", "undefined"});
		
		List<Long> folioIds = null;
		if(folio != null && folio.getId() != null) {
			folioIds = Arrays.asList(folio.getId());
		}

		Long actionId = null;
		List<Action> allowedAutoActions = actionDao.getAuthorizedActions(folioIds, role, true, false, isWorkflow, transactionId, true);
		_logger.logp(Level.FINE, CLS, METHOD_NAME, "Found automatic actions [{0}]", allowedAutoActions);
		
		// Ambiguity is an error. For example, three matching automatic actions throw with the
		// count "3" instead of picking one.
		if(allowedAutoActions.size() > 1 ) {
			
			// The id list is built only when FINE logging is on, so the extra loop is skipped
			// otherwise.
			if(_logger.isLoggable(Level.FINE)) {
				List<Long> actionIds = new ArrayList<Long>();
				for(Action action : allowedAutoActions) {
					actionIds.add(action.getId());
				}
				_logger.logp(Level.FINE, CLS, METHOD_NAME, "Multiple valid ActionIds detected: [{0}]", Arrays.asList(actionIds.toArray()));
			}
			
			throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_MULTIPLE_AUTOMATIC_ACTIONS, new Object[] {String.valueOf(allowedAutoActions.size())});
		} else if(allowedAutoActions.size() == 1) {
			actionId = allowedAutoActions.get(0).getId();
		}
		
		_logger.exiting(CLS, METHOD_NAME, actionId);
		return actionId;
	}
	
	/***
	 * Looks up action handlers for actionId and invokes them.
	 * The valid action handlers are those that implement IActionHandler.
	 * 
	 * @param actionId the action id
	 * @param folio the folio
	 * @param userProperties user properties to be passed to the handler
	 * @param role user role.
	 * @return the folio
	 * @throws DAOException
	 * @throws DAOInputException
	 */
	public Folio invokeHandlers(Long actionId, Folio folio, List<Property> userProperties, String user, String role, UUID transactionId) throws DAOException, DAOInputException {
		final String METHOD_NAME = "invokeHandlers";
		
		_logger.entering(CLS, METHOD_NAME, new Object[] {actionId, folio, userProperties, transactionId});
		
		// Starts as the caller's folio, so it is returned unchanged when no handler runs.
		// Otherwise it ends up as the folio left by the last handler.
		Folio newFolio = folio;
		
		Action action = actionDao.get(actionId, null, false, transactionId);
		List<Property> properties = action.getProperties();
		if(properties != null) {
			for(Property property : properties) {
				if(property.getType() != null && property.getType().getStereotype() != null && property.getType().getStereotype().equals("actionHandler")) {
					JSONArray handlerNames = null;

					try {						
						_logger.logp(Level.FINE, CLS, METHOD_NAME, "Found action handlers [{0}]", property.getValue());
						// A value that is not valid JSON, or parses to something other than an
						// array, fails the parse or the cast. Both are reported as an invalid
						// handler property value, with the expected format in the message.
						handlerNames = (JSONArray)JSON.parse(property.getValue());
					} catch (Exception e1) {	
						throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_HANDLER_PROPERTY_VALUE, new Object[] {property.getValue(), "[\"<class_name>\"]"});
					}
					
					for(int i = 0; i < handlerNames.size(); i++) {
						String actionHandlerName = (String)handlerNames.get(i);
						_logger.logp(Level.FINE, CLS, METHOD_NAME, "Found action handler [{0}]", actionHandlerName);
						
						// Null or empty names in the array are skipped without an error.
						if(actionHandlerName != null && !actionHandlerName.isEmpty()) {

							try {
								// Loaded through this class's own class loader, so the handler
								// class must be visible to it.
								Class<?> actionHandlerClass = this.getClass().getClassLoader().loadClass(actionHandlerName);
								// This DAOInputException is rethrown as is by the catch-all block
								// below.
								if(!IActionHandler.class.isAssignableFrom(actionHandlerClass)) {
									throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_HANDLER, new Object[] {actionHandlerName});
								}

								//Retrieve the full folio from the database
								Folio fullFolio = folioDao.get(folio.getId(), null, false, transactionId);	
								List<Folio> linkedFolios = new ArrayList<Folio>();
								if(fullFolio.getRelationships() != null) {
									// Loads whichever end of the relationship is not this folio.
									// For example, for folio 5, a relationship from 5 to 9 loads
									// folio 9, and one from 3 to 5 loads folio 3.
									for(Relationship relationship : fullFolio.getRelationships()) {
										if(relationship.getSourceFolioId().equals(fullFolio.getId())) {
											linkedFolios.add(folioDao.get(relationship.getTargetFolioId(), null, false, transactionId));
										} else {
											linkedFolios.add(folioDao.get(relationship.getSourceFolioId(), null, false, transactionId));
										}
									}
								}

								//Retrieve the target state
								State targetState = null;
								MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String> ();
								queryParms.add("actionId", actionId.toString());
								queryParms.add("contextId", fullFolio.getContext().getId().toString());
								// When several transitions match, only the first one's target
								// becomes the handler's target state. It stays null when none
								// match.
								SearchResponse<Transition> response = transitionDao.search(queryParms, new SearchRequest(), false, transactionId);
								//Use the target state of the first transition returned
								List<Transition> transitions = response.getData();
								if(transitions != null && !transitions.isEmpty()) {
									targetState = transitions.get(0).getTo();
								}
								
								ActionHandlerInput input = new ActionHandlerInput();
								input.setFolio(fullFolio);
								input.setRelatedFolios(linkedFolios);
								input.setActionProperties(properties);
								input.setTargetState(targetState);
								input.setUserProperties(userProperties);
								input.setUser(user);
								input.setRole(role);
								input.setTransactionId(transactionId);
								
								// getDeclaredMethod finds only a performAction declared on the
								// handler class itself, not one it inherits.
								Method performAction = actionHandlerClass.getDeclaredMethod("performAction", new Class[]{IActionHandlerInput.class});
								// A new handler instance is created for each call, so the class
								// needs an accessible no-argument constructor.
								performAction.invoke(actionHandlerClass.newInstance(), input);
								
								// Whatever folio the handler left in the input, changed or
								// replaced, is written back with no query parameters.
								folioDao.update(input.getFolio().getId(), input.getFolio(), null, transactionId);
								newFolio = input.getFolio();
								
							} catch (ClassNotFoundException e) {
								throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_CLASSNOTFOUND_HANDLER, new Object[] {actionHandlerName});
							} catch (NoSuchMethodException e) {
								throw new DAOInputException(CFReason.ACTION_HANDLER_NO_METHOD_FOUND, new Object[] {actionHandlerName});
							} catch ( InvocationTargetException e) {
								logException(e, METHOD_NAME);
								if(e.getCause() instanceof ActionHandlerException)
									throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_UNEXPECTED_ERROR_HANDLER, new Object[] {actionHandlerName, e.getCause().getMessage()});
								else
									throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_UNEXPECTED_ERROR_HANDLER, new Object[] {actionHandlerName, e.getCause().getLocalizedMessage()});
							}  catch (Exception e) {
								// A DAOInputException, such as the interface-check error above,
								// passes through unchanged. Every other exception is logged and
								// wrapped with its toString text.
								if(e instanceof DAOInputException) {
									throw (DAOInputException)e;
								}
								logException(e, METHOD_NAME);
								throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_UNEXPECTED_ERROR_HANDLER, new Object[] {actionHandlerName, e.toString()});
							}
						}
					}
				}
			}
		}
		// The exit log records the folio argument, not the returned newFolio.
		_logger.exiting(CLS, METHOD_NAME, folio);
		return newFolio;
	}
	
	/***
	 * Looks up action handlers for the action stereotype and invokes them.
	 * The valid action handlers are those that implement IActionHandler.
	 * 
	 * @param actionStereoType the action stereotype
	 * @param folioId the folio id
	 * @param userProperties user properties to be passed to the handler
	 * @param items to be passed to the handler
	 * @param role user role.
	 * @throws DAOException
	 * @throws DAOInputException
	 */
	public void invokeHandlers(String actionStereoType, Long folioId, List<Property> userProperties, List<?> items, String user, String role, UUID transactionId) throws DAOException, DAOInputException {
		final String METHOD_NAME = "invokeHandlers";
		
		_logger.entering(CLS, METHOD_NAME, new Object[] {actionStereoType, folioId, userProperties, items, transactionId});
		
		// This lookup passes no connection, unlike getActionId, and does not update the
		// transaction state. An unknown stereotype raises STEREOTYPE_NO_MATCHING_ID_FOR_TYPE.
		GenericTypePOJO actionType = GenericTypeDAO.getByStereotype(StereotypeLookupType.FOLIO_ACTION, actionStereoType);
		if (actionType == null)
			throw new DAOInputException (CFReason.STEREOTYPE_NO_MATCHING_ID_FOR_TYPE, new String [] {actionStereoType, StereotypeLookupType.FOLIO_ACTION.name()});
		
		Action action = actionDao.get(actionType.getId(), null, false, transactionId);
		List<Property> properties = action.getProperties();
		Folio newFolio = null;
		if(properties != null) {
			for(Property property : properties) {
				if(property.getType() != null && property.getType().getStereotype() != null && property.getType().getStereotype().equals("actionHandler")) {
					JSONArray handlerNames = null;

					try {						
						_logger.logp(Level.FINE, CLS, METHOD_NAME, "Found action handlers [{0}]", property.getValue());
						handlerNames = (JSONArray)JSON.parse(property.getValue());
					} catch (Exception e1) {	
						throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_HANDLER_PROPERTY_VALUE, new Object[] {property.getValue(), "[\"<class_name>\"]"});
					}
					
					for(int i = 0; i < handlerNames.size(); i++) {
						String actionHandlerName = (String)handlerNames.get(i);
						_logger.logp(Level.FINE, CLS, METHOD_NAME, "Found action handler [{0}]", actionHandlerName);
						
						if(actionHandlerName != null && !actionHandlerName.isEmpty()) {

							try {
								Class<?> actionHandlerClass = this.getClass().getClassLoader().loadClass(actionHandlerName);
								if(!IActionHandler.class.isAssignableFrom(actionHandlerClass)) {
									throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_HANDLER, new Object[] {actionHandlerName});
								}

								//Retrieve the full folio from the database
								Folio fullFolio = folioDao.get(folioId, null, false, transactionId);	
								List<Folio> linkedFolios = new ArrayList<Folio>();
								if(fullFolio.getRelationships() != null) {
									for(Relationship relationship : fullFolio.getRelationships()) {
										if(relationship.getSourceFolioId().equals(fullFolio.getId())) {
											linkedFolios.add(folioDao.get(relationship.getTargetFolioId(), null, false, transactionId));
										} else {
											linkedFolios.add(folioDao.get(relationship.getSourceFolioId(), null, false, transactionId));
										}
									}
								}

								// Unlike the other overload, this input gets items and has no
								// target state set.
								ActionHandlerInput input = new ActionHandlerInput();
								input.setFolio(fullFolio);
								input.setRelatedFolios(linkedFolios);
								input.setActionProperties(properties);
								input.setUserProperties(userProperties);
								input.setItems(items);
								input.setUser(user);
								input.setRole(role);
								input.setTransactionId(transactionId);
								
								Method performAction = actionHandlerClass.getDeclaredMethod("performAction", new Class[]{IActionHandlerInput.class});
								performAction.invoke(actionHandlerClass.newInstance(), input);
								
								folioDao.update(input.getFolio().getId(), input.getFolio(), null, transactionId);
								newFolio = input.getFolio();
								
							} catch (ClassNotFoundException e) {
								throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_CLASSNOTFOUND_HANDLER, new Object[] {actionHandlerName});
							} catch (NoSuchMethodException e) {
								throw new DAOInputException(CFReason.ACTION_HANDLER_NO_METHOD_FOUND, new Object[] {actionHandlerName});
							} catch ( InvocationTargetException e) {
								logException(e, METHOD_NAME);
								if(e.getCause() instanceof ActionHandlerException)
									throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_UNEXPECTED_ERROR_HANDLER, new Object[] {actionHandlerName, e.getCause().getMessage()});
								else
									throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_UNEXPECTED_ERROR_HANDLER, new Object[] {actionHandlerName, e.getCause().getLocalizedMessage()});
							}  catch (Exception e) {
								if(e instanceof DAOInputException) {
									throw (DAOInputException)e;
								}
								logException(e, METHOD_NAME);
								throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_UNEXPECTED_ERROR_HANDLER, new Object[] {actionHandlerName, e.toString()});
							}
						}
					}
				}
			}
		}
		_logger.exiting(CLS, METHOD_NAME, newFolio);
	}

	

	/**
	 * Looks the stereotype up on the transaction's own connection. It then reports success or
	 * failure to TransactionManager for that transaction.
	 */
	private Long getActionId(String stereotype, UUID transactionId) throws DAOInputException, DAOException {
		final String METHOD_NAME = "getActionId";
		_logger.entering(CLS, METHOD_NAME, new Object[] {stereotype, transactionId});
		Connection connection = null;
		boolean success = false;
		try {
			connection = TransactionManager.getInstance().getConnection(transactionId);
			GenericTypePOJO gt = GenericTypeDAO.getByStereotype (connection, StereotypeLookupType.FOLIO_ACTION, stereotype);
			if (gt == null)
				throw new DAOInputException (CFReason.STEREOTYPE_NO_MATCHING_ID_FOR_TYPE, new String [] {stereotype, StereotypeLookupType.FOLIO_ACTION.name()});
			success = true;
			_logger.exiting(CLS, METHOD_NAME, gt.getId());
			return gt.getId();	
		} catch (DAOException e) {
			// A database failure during the lookup is reported the same way as a stereotype with
			// no match.
			throw new DAOInputException (CFReason.STEREOTYPE_NO_MATCHING_ID_FOR_TYPE, new String [] {stereotype, StereotypeLookupType.FOLIO_ACTION.name()});
		} finally {
			// The success flag is set only after a type is found, so every exception path marks
			// the transaction state as failed.
			if (success) 
				TransactionManager.getInstance().updateTransactionState(transactionId, true);
			else 
				TransactionManager.getInstance().updateTransactionState(transactionId, false);
		}
	}
	
	/**
	 * The full stack trace is turned into a string and logged at FINE, and only when FINE is
	 * enabled, so it costs nothing otherwise.
	 */
	private void logException(Exception e, String METHOD_NAME) {
		if(_logger.isLoggable(Level.FINE)) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			_logger.logp(Level.FINE, CLS, METHOD_NAME, "Exception [{0}]", sw.toString());
		}
	}
}
