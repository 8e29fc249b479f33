package com.ibm.fci.rest.folio.resources;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Action;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.PropertyType;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.folios.ActionDAO;
import com.ibm.fci.dao.generic.CreateStereotypeTranslator;
import com.ibm.fci.dao.generic.GenericDAO;
import com.ibm.fci.dao.generic.IStereotypeTranslator;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.folio.controller.BasketController;
import com.ibm.fci.folio.extensions.ExtensionFactory;
import com.ibm.fci.rest.RestException;

import io.swagger.annotations.Api;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

/**
 * Actions Resource
 * 
 * <p>The Actions resource exposes different services that require
 * responding to a specific JSON/XML structure.</p>
 */

@Api(hidden=true)
@Path("/action")
public class ActionResource extends GenericResource<ActionDAO,Action> {	
	/**
	 * Returns the Internal Copyright.
	 */
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	private static final String CLS = ActionResource.class.getName();	
	
	/**
	 * Default constructor.
	 */
	public ActionResource() {
		// The DAO and POJO class passed up here are what the generic resource operations work
		// with.
		super(new ActionDAO(), Action.class);
	}
	
	/**
	 * Parameterized constructor
	 *
	 * @param sec the security context
	 * @param httpHeaders the HTTP headers
	 * @param httpRequest the HTTP request
	 * @param role the role context passed with the request
	 */
	public ActionResource(SecurityContext sec, HttpHeaders httpHeaders, HttpServletRequest httpRequest, String role) {
		super(sec, httpHeaders, httpRequest, role, new ActionDAO(), Action.class);
	}
	
	/**
	 * Find which actions that a user is allowed to perform on the given folios
	 *
	 * @param folioIds the IDs of the folios
	 * @param isAllowed the allowed flag. Default True.
	 * @param isManual the isManual flag. Default True.
	 * @param isWorkflow the isWorkflow flag. Default False.
	 * @return a Response containing the actions that the user is allowed to perform on the given folios
	 * @throws RestException the REST exception
	 */
	@POST
	@Path("/authorized")
	@Produces({"application/xml", "application/json"})
	@Consumes({"application/xml", "application/json"})
	public Response searchAuthorization(@QueryParam("folioId") List<Long> folioIds, @DefaultValue("true") @QueryParam("allowed") String isAllowed, @DefaultValue("true") @QueryParam("isManual") String isManual, @DefaultValue("false") @QueryParam("isWorkflow") String isWorkflow) throws RestException{
		final String METHOD_NAME = "searchAuthorization";
		_logger.entering(CLS, METHOD_NAME, new Object[] {folioIds, isAllowed, isManual, isWorkflow});

		SearchResponse<Action> response = new SearchResponse<Action>();
		ActionDAO actionDao = new ActionDAO();

		try{
			// get list of actions that the user is allowed to perform
			response.setData(actionDao.getAuthorizedActions(folioIds, this.role, Boolean.parseBoolean(isAllowed), Boolean.parseBoolean(isManual), Boolean.parseBoolean(isWorkflow), null, true));
		} catch(DAOInputException e) {
			logException(e, METHOD_NAME);

			// A BASE_INVALID_OBJECT reason maps to 404, and any other input error maps to 400.
			if(CFReason.BASE_INVALID_OBJECT == e.getReason()) {
				throwException(CLS, METHOD_NAME, Status.NOT_FOUND.getStatusCode(), e.getReason(), e.getArgs());
			} else {
				throwException(CLS, METHOD_NAME, Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
			}
		} catch(RestException e) {
			// The REST exception is rethrown unchanged, so the generic catch below cannot turn it
			// into a 500.
			throw e;
		} catch(Exception e) {
			logException(e, METHOD_NAME);
			throwException(CLS, METHOD_NAME, Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
		}
			
		_logger.exiting(CLS, METHOD_NAME, response);
		return Response.ok(response).build();
	}
	
	/**
	 * Perform an action over a folio
	 *
	 * @param actionId the ID of the action that needs to be performed
	 * @param role the role context passed by the request
	 * @param folios a list of folios on which the action will be performed.
	 * @param actionHistoryProperties a list of action history properties to be assigned to the action history record
	 * @param actionProperties a list of properties to be assigned to the folios
	 * @return HTTP Response
	 * @throws DAOException the DAO exception
	 * @throws DAOInputException the DAO input exception
	 * @throws RestException the RESTful exception
	 */
	public Response action(Long actionId, String role, List<Folio> folios, List<Property> actionHistoryProperties, List<Property> actionProperties) throws DAOException, RestException {
		final String METHOD_NAME = "action";
		_logger.entering(CLS, METHOD_NAME, new Object[] {actionId, role, folios, actionHistoryProperties, actionProperties});
		
			/*
		 	* Where all folios that have an automatic action are stored. We have to record this here so that we can perform
		 	* automatic actions outside of this transaction or else the next action may not be authorized within our
		 	* context. After the current transaction is complete (which changes the state) we will perform any subsequent
		 	* automatic actions in a loop until all of them pass, or we throw an error. This is the key to why we
		 	* have the loops here and does impact performance in order to guarantee that our actions will always
		 	* pass or fail.
		 	*/
		
		Map<Folio, Long> automaticActions = new HashMap<Folio, Long>();
		// This is null when there is no security context or principal. The null is still passed to
		// lock validation, handlers and history.
		String userId = (sec != null && sec.getUserPrincipal() != null) ? sec.getUserPrincipal().getName() : null;
		// This stays null if the request fails before the transaction is started. The finally
		// block passes it on to completeTransaction even then.
		UUID transactionId = null;
		
		try {
			// A null or empty list is reported with a reason other than BASE_INVALID_OBJECT, so it
			// maps to 400, not 404.
			if(folios == null || folios.size() == 0) {
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, "folioId", "undefined");
			}
			
			/*
			 * Validate that the action ID and role can be used together. We throw an exception if the
			 * action cannot be invoked in the context of the role passed.
			 */
			for(int i = 0; i < folios.size(); i++) {
				// Every folio is checked for action permission and lock before any transaction
				// starts. One unauthorized or locked folio rejects the whole request before
				// anything is written.
				Folio folio = folios.get(i);
				
				// Throws not authorized exception
				ExtensionFactory.getActionExtension().validateAction(actionId, role, folio.getId(), true);
				
				// Make sure this user can perform the action on a locked object.
				ExtensionFactory.getLockingExtension().validateLock(folio, userId);
			}

			// Validate the action history properties and action properties that are passed in
			validate(actionHistoryProperties);
			// Both lists are validated before the transaction starts, so invalid properties never
			// open one.
			validate(actionProperties);
			
			// Start a transaction for the action that is being performed.
			transactionId = TransactionManager.getInstance().startTransaction();
			
			// A null property list is skipped. Only property types without a usable ID are
			// resolved, using this request's transaction connection.
			if(actionHistoryProperties != null) {
				IStereotypeTranslator translator = new CreateStereotypeTranslator();
				
				for(Property property : actionHistoryProperties) {
					translateProperty(transactionId, translator, property, StereotypeLookupType.FOLIO_ACTION_HISTORY_PROPERTY_TYPE);
				}
			}
			
			if(actionProperties != null) {
				IStereotypeTranslator translator = new CreateStereotypeTranslator();
				
				for(Property property : actionProperties) {
					translateProperty(transactionId, translator, property, StereotypeLookupType.FOLIO_ACTION_PROPERTY_TYPE);
				}
			}
			
			// The map is replaced only when every step above succeeded. On any earlier failure it
			// stays empty, so no automatic actions follow.
			automaticActions = processActionOnFolios(folios, actionId, role, userId, actionHistoryProperties, actionProperties, transactionId);
		} catch(DAOInputException e) {
			logException(e, METHOD_NAME);
			// A BASE_INVALID_OBJECT reason maps to 404, and any other input error maps to 400.
			if(CFReason.BASE_INVALID_OBJECT == e.getReason()) {
				throwException(CLS, METHOD_NAME, Status.NOT_FOUND.getStatusCode(), e.getReason(), e.getArgs());
			} else {
				throwException(CLS, METHOD_NAME, Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
			}
		} catch(DAOException e){
			logException(e, METHOD_NAME);
			throwException(CLS, METHOD_NAME, Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
		} catch(RestException e) {
			// The REST exception is rethrown as is, so its status is kept rather than becoming a
			// 500.
			throw e;
		} catch(Exception e) {
			logException(e, METHOD_NAME);
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);			
		} finally {
			// Always close out the transaction when we're done.
			completeTransaction(transactionId);
		}
		
		/*
		 * Make the next set of loops go through folios that have a valid automatic action after doing a manual one.
		 * This should perform all automatic actions after an action has been executed in a loop until no more are being performed.
		 */
		if(automaticActions.size() > 0) {
			// This runs after the finally block has completed the first transaction. Automatic
			// actions are therefore authorized against the state the manual action produced, not
			// inside that action's context.
			performAutomaticActions(automaticActions, role, userId, actionHistoryProperties, actionProperties);
		}
		
		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok().build();
	}
	
	/**
	 * Translate a property's type by it's stereotype in order to successfully perform a transition.
	 * 
	 * @param transactionId the current transaction ID.
	 * @param translator the translator to use to convert the stereotype to the database type.
	 * @param property the property whose type needs to be translated.
	 * @throws DAOException when something goes wrong with the DAO.
	 * @throws DAOInputException when invalid data is passed to the DAO.
	 */
	private void translateProperty(UUID transactionId, IStereotypeTranslator translator, Property property, StereotypeLookupType propertyType) throws DAOException, DAOInputException {
		final String METHOD_NAME = "translateProperty";
		_logger.entering(CLS, METHOD_NAME, new Object[] {transactionId, translator, property});
		
		PropertyType type = property.getType();
		
		// An ID that is null or below 1 is looked up from the stereotype, so 0 or -1 is resolved
		// while 5 is kept. A property with a null type is left alone.
		if(type != null && ((type.getId() == null || type.getId() < 1))) {
			// Set the new ID after looking up the proper ID by it's stereotype to the database
			type.setId(translator.getIdFromStereotype(propertyType, type.getStereotype(), TransactionManager.getInstance().getConnection(transactionId)));
			property.setType(type);
		}
		
		_logger.exiting(CLS, METHOD_NAME);
	}
	
	/**
	 * Performs an action on a list of folios.
	 * 
	 * @param folios the folios to process actions on.
	 * @param actionId the ID of the action to perform
	 * @param role the role context that was passed in through the REST call.
	 * @param userId the user ID that was detected as the user making the REST call.
	 * @param actionHistoryProperties the properties to apply the action history record.
	 * @param actionProperties the properties that should be applied to each folio.
	 * @throws DAOException when something goes wrong with the DAO.
	 * @throws DAOInputException when an invalid value is passed to the DAO.
	 * @throws CloneNotSupportedException when something's wrong during the cloning process.
	 */
	private Map<Folio, Long> processActionOnFolios(List<Folio> folios, Long actionId, String role, String userId, List<Property> actionHistoryProperties, List<Property> actionProperties, UUID transactionId) throws DAOException, DAOInputException, CloneNotSupportedException {
		final String METHOD_NAME = "processActionOnFolios";
		_logger.entering(CLS, METHOD_NAME, new Object[] {actionId, role, folios, actionHistoryProperties, actionProperties, transactionId});
		
		/*
		 * Where all folios that have an automatic action are stored. We have to record this here so that we can perform
		 * automatic actions outside of this transaction or else the next action may not be authorized within our
		 * context. After the current transaction is complete (which changes the state) we will perform any subsequent
		 * automatic actions in a loop until all of them pass, or we throw an error. This is the key to why we
		 * have the loops here and does impact performance in order to guarantee that our actions will always
		 * pass or fail.
		 */
		Map<Folio, Long> automaticActions = new HashMap<Folio, Long>();
		
		// Copies of the folios as they were before the action, keyed by folio ID.
		Map<Long, Folio> originalFolios = new HashMap<Long, Folio>();
		
		for(int i=0; i < folios.size(); i++) {
			Folio folio = folios.get(i);
			
			// The clone is taken before any handler, state or basket change, so the loop below can
			// compare the pre-action assignee and basket. If two folios share an ID, the later
			// clone replaces the earlier one.
			originalFolios.put(folio.getId(), (Folio) (folio.clone()));
			
			// Apply the rules identified by the action
			Long stateId = ExtensionFactory.getActionExtension().getNextState(actionId, folio, transactionId);
			
			/*
			 * Send the new properties and the folio to all registered handlers to process them
			 * NOTE: it's important that when setting the property value that the property object
			 * has the ID and stereotype set to the item that is expecting the value.  If it's
			 * the Folio then the Folio ID and folio stereotype should be set.  If it's a note
			 * else it should be set to the Note ID and the note stereotype should be set.
			 * 
			 * Failure to set all values will cause the handlers to fail for the event.
			 */
			folio = ExtensionFactory.getActionExtension().invokeHandlers(actionId, folio, actionProperties, userId, role, transactionId);
			
			// Apply the new state
			ExtensionFactory.getActionExtension().setFolioState(folio, stateId, transactionId);
			
			// Create auto assignments
			ExtensionFactory.getAssignmentsExtension().createAutomaticAssignments(folio, transactionId);
			
			// Create the action history
			ExtensionFactory.getActionExtension().createActionHistory(folio.getId(), actionId, userId, role, actionHistoryProperties, transactionId);
			
			// Fire the basket logic to move the folio to another basket (if we're given a basket)
			Long basketId = ExtensionFactory.getActionExtension().getTransitionBasket(actionId, folio, transactionId);
			
			// A null or non-positive basket ID means the action moves the folio to no basket.
			if(basketId != null && basketId > 0) {
                BasketController controller = new BasketController();
			    controller.assignToBasket(role, Arrays.asList(folio), basketId, transactionId, false, userId);
			}
			
			// Check to see if we have a valid automatic action to perform for this folio and remember it for later.
			Long autoActionId = ExtensionFactory.getActionExtension().getValidAutomaticActionId(role, folio, true, transactionId);
			
			// Only folios with a valid automatic action are remembered. It is run later, outside
			// this transaction.
			if(autoActionId != null) {
				automaticActions.put(folio, autoActionId);
			}
			
			// Handlers may return a different folio object. It is written back so the publishing
			// loop sees the updated folio. The list must support set; a single-element
			// Arrays.asList does.
			folios.set(i, folio);
		}
		
		// Publishing runs only after every folio has been processed, still inside the same
		// transaction.
		for(Folio newFolio : folios) {
			Folio oldFolio = originalFolios.get(newFolio.getId());
			
			// When the assignee changed, the previous assignee's lock is removed before the change
			// is published.
			if (ExtensionFactory.getPublishExtension().hasUserBeenReAssigned(oldFolio, newFolio)) {
				ExtensionFactory.getLockingExtension().removeLockOnResource(
						oldFolio.getAssignee(), role, newFolio.getId(),
						transactionId, true, false);
			}
	
			// Each folio gets exactly one event: a reassignment if the user or basket changed,
			// otherwise a plain "update".
			if (ExtensionFactory.getPublishExtension().hasUserBeenReAssigned(oldFolio, newFolio) || 
					ExtensionFactory.getPublishExtension().hasBasketBeenReAssigned(oldFolio, newFolio)) {
				ExtensionFactory.getPublishExtension().registerReAssignment(oldFolio, newFolio, null, transactionId);
			}else{
				ExtensionFactory.getPublishExtension().registerFolioEvent("update", newFolio.getId(), transactionId);
			}
			
		}
		
		_logger.exiting(CLS, METHOD_NAME, automaticActions);
		return automaticActions;
	}

	/**
	 * Performs an action on a list of folios. 
	 * @param folioAutoActions the map of folios linked to the automatic action that needs to be performed on them.
	 * @param role the role context from the REST request.
	 * @param userId the user ID for the REST request.
	 * @param actionHistoryProperties the properties that should be applied to the action history record.
	 * @param actionProperties the properties that should be applied to the folio records.
	 * @throws DAOException when an error occurs with the DAO layer.
	 * @throws RestException when an error occurs with the REST layer.
	 */
	private void performAutomaticActions(Map<Folio, Long> folioAutoActions, String role, String userId, List<Property> actionHistoryProperties, List<Property> actionProperties) throws DAOException, RestException {
		final String METHOD_NAME = "performAutomaticActions";
		_logger.entering(CLS, METHOD_NAME, new Object[] {folioAutoActions, role, userId, actionHistoryProperties, actionProperties});
		
		UUID transactionId = null;
		Map<Folio, Long> automaticActions = new HashMap<Folio, Long>();
		
		try {
			/*
			 * Loop over all of the folios that are pending an automatic action to be performed
			 * and process each set of folios based on the action that needs to be run. If this action
			 * causes another folio to be pushed into an action state then we must run the transaction
			 * for this folio outside of our main one in order to guarantee that the folio's action
			 * can be authorized correctly. Once we've made this folio transition we may be no longer
			 * in the correct context to perform the next action so we have to do this work outside of
			 * the context of the previous action (thus the loops).
			 */
			transactionId = TransactionManager.getInstance().startTransaction();
			
			// Every folio's automatic action in this round shares this one transaction.
			for(Folio folio : folioAutoActions.keySet()) {
				Long actionId = folioAutoActions.get(folio);
				
				// Each folio goes in its own single-element list because each may carry a
				// different action ID.
				Map<Folio, Long> newActions = processActionOnFolios(Arrays.asList(folio), actionId, role, userId, actionHistoryProperties, actionProperties, transactionId);
				
				// Actions produced here wait for the next round. If a key repeats, the later entry
				// replaces the earlier one.
				automaticActions.putAll(newActions);
			}
		} catch(DAOInputException e) {
			logException(e, METHOD_NAME);
			if(CFReason.BASE_INVALID_OBJECT == e.getReason()) {
				throwException(CLS, METHOD_NAME, Status.NOT_FOUND.getStatusCode(), e.getReason(), e.getArgs());
			} else {
				throwException(CLS, METHOD_NAME, Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
			}
		} catch(DAOException e){
			logException(e, METHOD_NAME);
			throwException(CLS, METHOD_NAME, Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
		} catch(RestException e) {
			throw e;
		} catch(Exception e) {
			logException(e, METHOD_NAME);
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);			
		} finally {
			// Always close our transaction when we're done.
			completeTransaction(transactionId);			
		}
		
		/*
		 *  Make the loop re-run with any newly-generated actions if we have any. We will continue to process all automatic actions
		 *  and subsequent automatic actions until no more automatic actions are generated.
		 */
		if(automaticActions.size() > 0) {
			// This recursion goes on until a round yields no automatic action. Each link in a
			// chain of automatic actions adds one call and one transaction.
			performAutomaticActions(automaticActions, role, userId, actionHistoryProperties, actionProperties);
		}
		
		_logger.exiting(CLS, METHOD_NAME);
	}

	/**
	 * @see GenericResource#getIdAsPojo(java.lang.Long)
	 */
	@Override
	protected Action getIdAsPojo(Long id) {
		final String METHOD_NAME = "getIdAsPojo";
		_logger.entering(CLS, METHOD_NAME);

		// Only the ID is set on the returned action.
		Action pojo = new Action();
		pojo.setId(id);

		_logger.exiting(CLS, METHOD_NAME);
		return pojo;
	}
}
