/*
 * Assembles and stores a whole workflow for one context by calling the state, action, basket,
 * transition and role authorization DAOs in turn. Each step runs in its own execute call with the
 * same transaction id. Create must store the shared objects before the transitions and role
 * authorizations that refer to them. Get rebuilds the workflow from the context's transitions,
 * collecting each distinct state, action and basket once. Update deletes the context's transitions
 * and then runs create again, and search runs get for each context that has transitions.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Action;
import com.ibm.fci.dao.folio.pojo.Basket;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.folio.pojo.PropertyType;
import com.ibm.fci.dao.folio.pojo.RoleAuthorization;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.folio.pojo.State;
import com.ibm.fci.dao.folio.pojo.Transition;
import com.ibm.fci.dao.folio.pojo.Workflow;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The workflow of a context: its transitions (CFFOLIO.FOLIO_TRANSITION) and the states, actions,
 * baskets and role authorizations they use, and its initial state (INITIAL_STATE of the context). A
 * workflow is stored against its context, whose id is the id of get, update and delete. States,
 * actions, baskets, property types and role authorizations are shared between contexts: creating a
 * workflow adds those that do not exist yet, deleting it removes only its transitions.
 */
public class WorkflowDAO extends FolioBaseDAO<Workflow> {

	/**
	 * One instance of each DAO is shared by all calls of this class.
	 */
	private static final StateDAO stateDao = new StateDAO();
	private static final ActionDAO actionDao = new ActionDAO();
	private static final BasketDAO basketDao = new BasketDAO();
	private static final TransitionDAO transitionDao = new TransitionDAO();
	private static final RoleAuthorizationDAO roleAuthorizationDao = new RoleAuthorizationDAO();

	/**
	 * Stores the workflow; returns the id of its context, which is created when it does not exist.
	 */
	@Override
	public Long create(final Workflow pojo, final UUID transactionId) throws DAOException, DAOInputException {
		// The context is looked up by id, or by stereotype when the id is null. When found, its id
		// is written into the pojo; otherwise the context DAO creates it and its returned id is
		// used.
		GenericType context = pojo.getContext();
		Long contextId = findId(StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, context.getId(), context.getStereotype(), transactionId);
		if (contextId != null) {
			context.setId(contextId);
		} else {
			contextId = GenericTypeDAOFactory.getContextDAO().create(context, transactionId);
		}
		// Property types, states, actions and baskets are stored before the transitions, because
		// TransitionDAO.create resolves every reference by id or stereotype. Actions likewise come
		// before role authorizations.
		if (pojo.getStatePropertyTypes() != null) {
			for (PropertyType type : pojo.getStatePropertyTypes()) {
				createPropertyType(PropertyTypeDAOFactory.getStatePropertyTypeDAO(), StereotypeLookupType.FOLIO_STATE_PROPERTY_TYPE, type, transactionId);
			}
		}
		if (pojo.getActionPropertyTypes() != null) {
			for (PropertyType type : pojo.getActionPropertyTypes()) {
				createPropertyType(PropertyTypeDAOFactory.getActionPropertyTypeDAO(), StereotypeLookupType.FOLIO_ACTION_PROPERTY_TYPE, type, transactionId);
			}
		}
		// A state found by id, or by stereotype when the id is null, is left unchanged and its id
		// is not written back; only missing ones are created.
		if (pojo.getStates() != null) {
			for (State state : pojo.getStates()) {
				if (findId(StereotypeLookupType.FOLIO_STATE, state.getId(), state.getStereotype(), transactionId) == null) {
					stateDao.create(state, transactionId);
				}
			}
		}
		if (pojo.getActions() != null) {
			for (Action action : pojo.getActions()) {
				if (findId(StereotypeLookupType.FOLIO_ACTION, action.getId(), action.getStereotype(), transactionId) == null) {
					actionDao.create(action, transactionId);
				}
			}
		}
		if (pojo.getBaskets() != null) {
			for (Basket basket : pojo.getBaskets()) {
				if (findId(StereotypeLookupType.INBASKET, basket.getId(), basket.getStereotype(), transactionId) == null) {
					basketDao.create(basket, transactionId);
				}
			}
		}
		if (pojo.getTransitions() != null) {
			for (Transition transition : pojo.getTransitions()) {
				// Each transition gets a new context holding only the resolved context id,
				// replacing any context it carried.
				GenericType transitionContext = new GenericType();
				transitionContext.setId(contextId);
				transition.setContext(transitionContext);
				transitionDao.create(transition, transactionId);
			}
		}
		if (pojo.getRoleAuthorizations() != null) {
			// Role authorizations are upserted on role and action id: with no match one is
			// created, otherwise the first match is updated under its own id.
			for (RoleAuthorization roleAuthorization : pojo.getRoleAuthorizations()) {
				Long actionId = findId(StereotypeLookupType.FOLIO_ACTION, roleAuthorization.getAction().getId(),
						roleAuthorization.getAction().getStereotype(), transactionId);
				MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
				queryParms.add("role", roleAuthorization.getRole());
				queryParms.add("actionId", String.valueOf(actionId));
				List<RoleAuthorization> existing = roleAuthorizationDao.search(queryParms, new SearchRequest(), false, transactionId).getData();
				if (existing.isEmpty()) {
					roleAuthorizationDao.create(roleAuthorization, transactionId);
				} else {
					roleAuthorizationDao.update(existing.get(0).getId(), roleAuthorization, null, transactionId);
				}
			}
		}
		// The initial state is stored as a stereotype. When only an id is given, the stereotype is
		// read through stateDao.get, which throws not found for an unknown id.
		if (pojo.getInitialState() != null) {
			final String initialState = pojo.getInitialState().getStereotype() != null ? pojo.getInitialState().getStereotype()
					: stateDao.get(pojo.getInitialState().getId(), null, true, transactionId).getStereotype();
			final Long id = contextId;
			// The context row is updated in its own execute call, under the same transaction id as
			// the earlier steps.
			execute("create", transactionId, new Work<Void>() {
				public Void run(Connection conn) throws SQLException {
					update(conn, "UPDATE CFFACT.FRAUD_ASSESSMENT_CONTEXT SET INITIAL_STATE = ? WHERE CONTEXT_ID = ?", params(initialState, id));
					return null;
				}
			});
		}
		return contextId;
	}

	private static void createPropertyType(PropertyTypeDAO dao, StereotypeLookupType type, PropertyType propertyType, UUID transactionId)
			throws DAOException, DAOInputException {
		// A property type is created only when no value of the given lookup type matches its id or
		// stereotype.
		if (findId(type, propertyType.getId(), propertyType.getStereotype(), transactionId) == null) {
			dao.create(propertyType, transactionId);
		}
	}

	/**
	 * The id of the lookup value given by id or stereotype, or null when there is none.
	 */
	private static Long findId(final StereotypeLookupType type, final Long id, final String stereotype, UUID transactionId)
			throws DAOException, DAOInputException {
		// A non-null id takes precedence; the stereotype is used only when the id is null.
		return execute("findId", transactionId, new Work<Long>() {
			public Long run(Connection conn) throws DAOException {
				GenericTypePOJO found = id != null ? GenericTypeDAO.getByID(conn, type, id) : GenericTypeDAO.getByStereotype(conn, type, stereotype);
				return found == null ? null : found.getId();
			}
		});
	}

	@Override
	public Workflow get(final Long id, MultivaluedMap<String, String> queryParms, boolean isSummary, final UUID transactionId)
			throws DAOException, DAOInputException {
		final Workflow workflow = new Workflow();
		final String[] initialState = new String[1];
		execute("get", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				GenericTypePOJO context = GenericTypeDAO.getByID(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, id);
				if (context == null) {
					throw notFound(id);
				}
				workflow.setContext(new GenericType(context, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT));
				// The context's additional data is compared later with state stereotypes to find
				// the initial state.
				initialState[0] = context.getAdditionalData();
				return null;
			}
		});
		MultivaluedMap<String, String> transitionParms = new CFMultivaluedMap<String, String>();
		transitionParms.add("contextId", id.toString());
		// Summary transitions leave the target states without properties, since the full states
		// are fetched below. A context with no transitions throws not found, even though the
		// context itself exists.
		List<Transition> transitions = transitionDao.search(transitionParms, new SearchRequest(), true, transactionId).getData();
		if (transitions.isEmpty()) {
			throw notFound(id);
		}
		// The linked maps act as ordered sets of ids: first-seen order is kept and repeats merge.
		// Transitions A to B by x and B to C by x give states A, B, C and one action x. For
		// baskets the map keeps the transition's basket object.
		Map<Long, State> states = new LinkedHashMap<Long, State>();
		Map<Long, Action> actions = new LinkedHashMap<Long, Action>();
		Map<Long, Basket> baskets = new LinkedHashMap<Long, Basket>();
		for (Transition transition : transitions) {
			states.put(transition.getFrom().getId(), null);
			states.put(transition.getTo().getId(), null);
			actions.put(transition.getAction().getId(), null);
			if (transition.getBasket() != null) {
				baskets.put(transition.getBasket().getId(), transition.getBasket());
			}
			workflow.addTransition(transition);
		}
		// Each state is loaded through get, so it carries its properties. The initial state is the
		// one whose stereotype equals the context's additional data; when none matches, it stays
		// unset.
		for (Long stateId : states.keySet()) {
			State state = stateDao.get(stateId, null, false, transactionId);
			workflow.addState(state);
			if (state.getStereotype().equals(initialState[0])) {
				workflow.setInitialState(state);
			}
		}
		for (Long actionId : actions.keySet()) {
			workflow.addAction(actionDao.get(actionId, null, false, transactionId));
			MultivaluedMap<String, String> authorizationParms = new CFMultivaluedMap<String, String>();
			authorizationParms.add("actionId", actionId.toString());
			// Authorizations are fetched per distinct action id, so each action's authorizations
			// are added once.
			for (RoleAuthorization roleAuthorization : roleAuthorizationDao.search(authorizationParms, new SearchRequest(), false, transactionId).getData()) {
				workflow.addRoleAuthorization(roleAuthorization);
			}
		}
		workflow.setBaskets(new ArrayList<Basket>(baskets.values()));
		return workflow;
	}

	/**
	 * Replaces the transitions of the context by those of the workflow.
	 */
	@Override
	public void update(Long id, Workflow pojo, MultivaluedMap<String, String> queryParms, UUID transactionId) throws DAOException, DAOInputException {
		// Delete removes only the transitions, so create finds the shared objects again and adds
		// just the missing ones. The context is forced to the given id.
		delete(id, queryParms, transactionId);
		GenericType context = new GenericType();
		context.setId(id);
		pojo.setContext(context);
		create(pojo, transactionId);
	}

	/**
	 * Removes the transitions of the context; there may be none.
	 */
	@Override
	public void delete(final Long id, MultivaluedMap<String, String> queryParms, UUID transactionId) throws DAOException, DAOInputException {
		execute("delete", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException {
				// The number of deleted rows is not checked, so a context without transitions
				// passes without an error.
				update(conn, "DELETE FROM CFFOLIO.FOLIO_TRANSITION WHERE CONTEXT_ID = ?", params(id));
				return null;
			}
		});
	}

	/**
	 * The workflows of the contexts that have one (query parameter contextId narrows them).
	 */
	@Override
	public SearchResponse<Workflow> search(final MultivaluedMap<String, String> queryParms, SearchRequest request, boolean isSummary,
			UUID transactionId) throws DAOException, DAOInputException {
		List<Long> contextIds = execute("search", transactionId, new Work<List<Long>>() {
			public List<Long> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				// Lists the distinct context ids in ascending order and then loads each workflow
				// in full through get. totalResults is the number of workflows returned.
				addCondition(where, params, queryParms, "contextId", "CONTEXT_ID", true);
				return query(conn, "SELECT DISTINCT CONTEXT_ID FROM CFFOLIO.FOLIO_TRANSITION" + (where.length() == 0 ? "" : " WHERE " + where)
						+ " ORDER BY CONTEXT_ID", params, LONG);
			}
		});
		SearchResponse<Workflow> response = new SearchResponse<Workflow>();
		List<Workflow> data = new ArrayList<Workflow>();
		for (Long contextId : contextIds) {
			data.add(get(contextId, null, isSummary, transactionId));
		}
		response.setData(data);
		response.setTotalResults(data.size());
		return response;
	}
}
