/*
 * Stores workflow transitions, each linking a context, a from state, an action, a to state and an
 * optional basket. On write, every reference is turned into an id by id or stereotype through
 * resolveId, and the resolved id is written back into the given object. On read, each row is
 * expanded into full objects by further lookups on the same connection. isSummary decides only
 * whether the target state carries its properties.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Basket;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.folio.pojo.Transition;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The workflow transitions (CFFOLIO.FOLIO_TRANSITION): in a context, an action takes a folio from
 * one state to another and may move it to a basket. States, action, basket and context are given
 * by id or by stereotype.
 */
public class TransitionDAO extends FolioBaseDAO<Transition> {

	/**
	 * The first five columns are read by position; the basket column is read by name.
	 */
	private static final String SELECT = "SELECT T.FOLIO_TRANSITION_ID, T.CONTEXT_ID, T.FROM_FOLIO_STATE_ID, T.FOLIO_ACTION_ID, T.TO_FOLIO_STATE_ID, T.INBASKET_ID";

	/**
	 * Built per call because each row needs the open connection and isSummary: reading a row runs
	 * lookups for the context, both states, the action and the basket, so n transitions cost up to
	 * five extra reads each. Only the target state may carry properties, and the from state never
	 * does.
	 */
	private static Row<Transition> row(final Connection conn, final boolean isSummary) {
		return new Row<Transition>() {
			public Transition read(ResultSet rs) throws SQLException, DAOException, DAOInputException {
				Transition transition = new Transition();
				transition.setId(rs.getLong(1));
				transition.setContext(lookup(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, rs.getLong(2)));
				transition.setFrom(StateDAO.read(conn, rs.getLong(3), false));
				transition.setAction(ActionDAO.read(conn, rs.getLong(4), false));
				transition.setTo(StateDAO.read(conn, rs.getLong(5), !isSummary));
				// INBASKET_ID is read by column name through getLong, and BasketDAO.read turns
				// that value into a basket.
				transition.setBasket(BasketDAO.read(conn, getLong(rs, "INBASKET_ID"), false));
				return transition;
			}
		};
	}

	@Override
	public Long create(final Transition pojo, UUID transactionId) throws DAOException, DAOInputException {
		return execute("create", transactionId, new Work<Long>() {
			public Long run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// Each reference is resolved before the insert: the context and action through
				// resolveId, the states and basket through stateId and basketId. The parameter
				// order matches the column list.
				Long id = insert(conn, "INSERT INTO CFFOLIO.FOLIO_TRANSITION (CONTEXT_ID, FROM_FOLIO_STATE_ID, FOLIO_ACTION_ID, TO_FOLIO_STATE_ID, INBASKET_ID)"
						+ " VALUES (?, ?, ?, ?, ?)", params(resolveId(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, pojo.getContext()),
								stateId(conn, pojo.getFrom()), resolveId(conn, StereotypeLookupType.FOLIO_ACTION, pojo.getAction()),
								stateId(conn, pojo.getTo()), basketId(conn, pojo.getBasket())));
				pojo.setId(id);
				return id;
			}
		});
	}

	/**
	 * Copies the id and stereotype into a GenericType so resolveId can look the state up as a
	 * FOLIO_STATE value. It then stores the resolved id in the state, so the caller's pojo holds
	 * it afterwards; a null state gives null.
	 */
	static Long stateId(Connection conn, com.ibm.fci.dao.folio.pojo.State state) throws DAOException, DAOInputException {
		if (state == null) {
			return null;
		}
		GenericType type = new GenericType();
		type.setId(state.getId());
		type.setStereotype(state.getStereotype());
		Long id = resolveId(conn, StereotypeLookupType.FOLIO_STATE, type);
		state.setId(id);
		return id;
	}

	/**
	 * Works like stateId, but looks the basket up as an INBASKET value.
	 */
	static Long basketId(Connection conn, Basket basket) throws DAOException, DAOInputException {
		if (basket == null) {
			return null;
		}
		GenericType type = new GenericType();
		type.setId(basket.getId());
		type.setStereotype(basket.getStereotype());
		Long id = resolveId(conn, StereotypeLookupType.INBASKET, type);
		basket.setId(id);
		return id;
	}

	@Override
	public Transition get(final Long id, MultivaluedMap<String, String> queryParms, final boolean isSummary, UUID transactionId)
			throws DAOException, DAOInputException {
		return execute("get", transactionId, new Work<Transition>() {
			public Transition run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// The row reader gets isSummary, so the target state carries properties only when
				// isSummary is false.
				List<Transition> found = query(conn, SELECT + " FROM CFFOLIO.FOLIO_TRANSITION T WHERE T.FOLIO_TRANSITION_ID = ?", params(id),
						row(conn, isSummary));
				if (found.isEmpty()) {
					throw notFound(id);
				}
				return found.get(0);
			}
		});
	}

	/**
	 * Changes the target state and the basket of the transition.
	 */
	@Override
	public void update(final Long id, final Transition pojo, MultivaluedMap<String, String> queryParms, UUID transactionId)
			throws DAOException, DAOInputException {
		execute("update", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// Only the target state and basket change; the context, from state and action
				// stay. COALESCE keeps the current target when no to state is given, but the
				// basket is assigned as is: a pojo with both null keeps the target and sets
				// INBASKET_ID to null.
				if (update(conn, "UPDATE CFFOLIO.FOLIO_TRANSITION SET TO_FOLIO_STATE_ID = COALESCE(?, TO_FOLIO_STATE_ID), INBASKET_ID = ?"
						+ " WHERE FOLIO_TRANSITION_ID = ?", params(stateId(conn, pojo.getTo()), basketId(conn, pojo.getBasket()), id)) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	@Override
	public void delete(final Long id, MultivaluedMap<String, String> queryParms, UUID transactionId) throws DAOException, DAOInputException {
		execute("delete", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// When no row matches the id, not found is thrown.
				if (update(conn, "DELETE FROM CFFOLIO.FOLIO_TRANSITION WHERE FOLIO_TRANSITION_ID = ?", params(id)) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	/**
	 * Transitions by context, action and starting state (query parameters contextId, actionId,
	 * fromStateId). The target states carry their properties unless isSummary.
	 */
	@Override
	public SearchResponse<Transition> search(final MultivaluedMap<String, String> queryParms, final SearchRequest request, final boolean isSummary,
			UUID transactionId) throws DAOException, DAOInputException {
		return execute("search", transactionId, new Work<SearchResponse<Transition>>() {
			public SearchResponse<Transition> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				// Each of the three filters is added only when its query parameter is given; the
				// row reader follows isSummary as in get.
				addCondition(where, params, queryParms, "contextId", "T.CONTEXT_ID", true);
				addCondition(where, params, queryParms, "actionId", "T.FOLIO_ACTION_ID", true);
				addCondition(where, params, queryParms, "fromStateId", "T.FROM_FOLIO_STATE_ID", true);
				return search(conn, SELECT, "CFFOLIO.FOLIO_TRANSITION T", where, params, request, "T.FOLIO_TRANSITION_ID", row(conn, isSummary));
			}
		});
	}
}
