/*
 * Validation runs as one fixed sequence in which every check throws a DAOInputException at the
 * first problem, so returning normally means the whole definition passed. The context comes first,
 * then the state and action property types, then states, actions and baskets through the shared
 * validateItems. Only after that are transitions, role authorizations and the initial state
 * matched against those same lists. One WorkflowActionValidator serves both to validate the
 * actions and later to match transition actions by id or stereotype. Every database read goes
 * through the transaction id the caller passes in.
 */
package com.ibm.fci.folio.extensions;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Action;
import com.ibm.fci.dao.folio.pojo.Basket;
import com.ibm.fci.dao.folio.pojo.PropertyForm;
import com.ibm.fci.dao.folio.pojo.PropertyType;
import com.ibm.fci.dao.folio.pojo.RoleAuthorization;
import com.ibm.fci.dao.folio.pojo.State;
import com.ibm.fci.dao.folio.pojo.Transition;
import com.ibm.fci.dao.folio.pojo.Workflow;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.folio.validators.WorkflowActionValidator;
import com.ibm.fci.folio.validators.WorkflowBaseValidator;
import com.ibm.fci.folio.validators.WorkflowBasketValidator;
import com.ibm.fci.folio.validators.WorkflowContextValidator;
import com.ibm.fci.folio.validators.WorkflowPropertyFormValidator;
import com.ibm.fci.folio.validators.WorkflowPropertyTypeValidator;
import com.ibm.fci.folio.validators.WorkflowRoleAuthorizationValidator;
import com.ibm.fci.folio.validators.WorkflowStateValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Checks a workflow definition before it is stored: its context, the property types its states and
 * actions use (and their forms), its states, actions and baskets (each an existing one or a valid
 * new one, no two the same), its transitions (at least one; their states, actions and baskets must be
 * those of the definition; one transition per state and action) and its role authorizations (their
 * actions must be those of the definition). The initial state must be one of the states.
 */
public class WorkflowValidationExtension {

	/**
	 * Class name given to the entering and exiting log calls.
	 */
	private static final String CLS = WorkflowValidationExtension.class.getName();
	protected static final CFMLogger _logger = CFMLogger.getLogger(WorkflowValidationExtension.class.getPackage().getName());

	/**
	 * The id of the lookup value with the stereotype, or null when there is none.
	 */
	public Long getIdFromStereotype(StereotypeLookupType type, String stereotype, UUID transactionId) throws DAOException {
		// Reads through the connection of the caller's transaction, so a value written earlier in
		// that transaction can be found.
		GenericTypePOJO found = GenericTypeDAO.getByStereotype(TransactionManager.getInstance().getConnection(transactionId), type, stereotype);
		return found == null ? null : found.getId();
	}

	public void validateWorkflow(Workflow workflow, UUID transactionId) throws DAOException, DAOInputException {
		final String METHOD_NAME = "validateWorkflow";
		_logger.entering(CLS, METHOD_NAME, new Object[] { workflow, transactionId });
		// A null workflow or a missing context is rejected before any database work is done.
		if (workflow == null) {
			throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_EMPTY_OBJECT, Workflow.class.getSimpleName());
		}
		if (workflow.getContext() == null) {
			throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_MISSING_REQUIRED_OBJECT, "Context", Workflow.class.getSimpleName());
		}
		new WorkflowContextValidator().validate(workflow.getContext(), transactionId);

		// Each property type validator is built for its own stereotype lookup type, so state and
		// action property types are checked separately.
		validatePropertyTypes(new WorkflowPropertyTypeValidator(StereotypeLookupType.FOLIO_STATE_PROPERTY_TYPE), workflow.getStatePropertyTypes(),
				transactionId);
		validatePropertyTypes(new WorkflowPropertyTypeValidator(StereotypeLookupType.FOLIO_ACTION_PROPERTY_TYPE), workflow.getActionPropertyTypes(),
				transactionId);

		// States, actions and baskets are validated before the transitions because the transition
		// checks below compare against these lists.
		validateItems(new WorkflowStateValidator(), workflow.getStates(), transactionId);
		// Kept in a variable because its containsById and containsByStereotype are needed again
		// for the transitions.
		WorkflowActionValidator actionValidator = new WorkflowActionValidator();
		validateItems(actionValidator, workflow.getActions(), transactionId);
		validateItems(new WorkflowBasketValidator(), workflow.getBaskets(), transactionId);

		// A workflow without transitions is refused, whether the list is null or empty.
		if (workflow.getTransitions() == null || workflow.getTransitions().isEmpty()) {
			throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_EMPTY_OBJECT, Transition.class.getSimpleName());
		}
		// Holds one "from/action" key per transition; a key that is already present makes add
		// return false. For example, state id 5 with action stereotype "approve" gives
		// "5/approve", and a second transition from state 5 on that action is rejected even when
		// it leads to another state.
		Set<String> stateActions = new HashSet<String>();
		for (Transition transition : workflow.getTransitions()) {
			// Both ends must be non-null and equal to an element of the states list, as decided by
			// List.contains.
			checkState(workflow.getStates(), transition.getFrom());
			checkState(workflow.getStates(), transition.getTo());
			// Unlike states and baskets, actions are matched by id or stereotype rather than by
			// equals.
			if (transition.getAction() == null || !contains(actionValidator, workflow.getActions(), transition.getAction())) {
				throw inconsistent(Transition.class, Action.class, transition.getAction());
			}
			// A basket is optional on a transition, but one that is given must be in the
			// workflow's baskets.
			if (transition.getBasket() != null && (workflow.getBaskets() == null || !workflow.getBaskets().contains(transition.getBasket()))) {
				throw inconsistent(Transition.class, Basket.class, transition.getBasket());
			}
			// The key uses the id when there is one and otherwise the stereotype.
			String from = transition.getFrom().getId() != null ? transition.getFrom().getId().toString() : transition.getFrom().getStereotype();
			String action = transition.getAction().getId() != null ? transition.getAction().getId().toString() : transition.getAction().getStereotype();
			if (!stateActions.add(from + "/" + action)) {
				throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_BAD_TRANSITIONS_FROM_STATE, from, action);
			}
		}

		WorkflowRoleAuthorizationValidator roleAuthorizationValidator = new WorkflowRoleAuthorizationValidator();
		// Uniqueness, including ids, is checked first; each authorization is then checked as a new
		// one against the definition's actions.
		roleAuthorizationValidator.validateUnique(workflow.getRoleAuthorizations(), true);
		if (workflow.getRoleAuthorizations() != null) {
			for (RoleAuthorization roleAuthorization : workflow.getRoleAuthorizations()) {
				roleAuthorizationValidator.isValidNew(roleAuthorization, workflow.getActions(), transactionId);
			}
		}

		// The initial state is optional; when it is set, it must be equal to one of the states.
		if (workflow.getInitialState() != null) {
			if (workflow.getStates() == null || !workflow.getStates().contains(workflow.getInitialState())) {
				throw inconsistent(Workflow.class, State.class, workflow.getInitialState());
			}
		}
		// Reached only on success, so a failed check leaves no exiting log entry.
		_logger.exiting(CLS, METHOD_NAME);
	}

	/**
	 * No two of the items may be the same, and each must be an existing item or a valid new one.
	 */
	private static <T> void validateItems(WorkflowBaseValidator<T, ?> validator, List<T> items, UUID transactionId)
			throws DAOException, DAOInputException {
		// Duplicates are reported before any per-item database lookup; a null list passes both
		// steps.
		validator.validateUnique(items, true);
		if (items != null) {
			for (T item : items) {
				// Whether the item exists or is new is not needed here, so the result is dropped.
				validator.validate(item, transactionId);
			}
		}
	}

	private void validatePropertyTypes(WorkflowPropertyTypeValidator validator, List<PropertyType> propertyTypes, UUID transactionId)
			throws DAOException, DAOInputException {
		// A null list is skipped entirely, so neither the uniqueness check nor any form check
		// runs.
		if (propertyTypes == null) {
			return;
		}
		validator.validateUnique(propertyTypes, true);
		WorkflowPropertyFormValidator formValidator = new WorkflowPropertyFormValidator();
		for (PropertyType propertyType : propertyTypes) {
			// validate returns false for a valid new property type, and only then is its form
			// checked. The form is a PropertyForm that carries nothing but the stereotype taken
			// from the type's form.
			if (!validator.validate(propertyType, transactionId)) {
				PropertyForm form = new PropertyForm();
				form.setStereotype(propertyType.getForm());
				formValidator.validate(form, transactionId);
			}
		}
	}

	private static void checkState(List<State> states, State state) throws DAOInputException {
		// A null state, a null list, or a state that is not in the list all give the same
		// inconsistency error.
		if (state == null || states == null || !states.contains(state)) {
			throw inconsistent(Transition.class, State.class, state);
		}
	}

	private static boolean contains(WorkflowActionValidator actionValidator, List<Action> actions, Action action) {
		// The id is tried first, and the stereotype is tried when the id is missing or does not
		// match. For example, an action with id 9 that is not in the list but has stereotype
		// "close", which is in the list, still counts as contained.
		return (action.getId() != null && actionValidator.containsById(actions, action.getId()))
				|| (action.getStereotype() != null && actionValidator.containsByStereotype(actions, action.getStereotype()));
	}

	/**
	 * Only builds the exception; callers throw it, so the compiler sees every path end.
	 * String.valueOf turns a null value into "null".
	 */
	private static DAOInputException inconsistent(Class<?> item, Class<?> reference, Object value) {
		return new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_INCONSISTENT_OBJECT, item.getSimpleName(), reference.getSimpleName(),
				String.valueOf(value));
	}
}
