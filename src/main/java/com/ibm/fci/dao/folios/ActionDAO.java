/*
 * Reads and writes folio actions and their properties over JDBC; each public method runs its SQL
 * as a Work through execute under the caller's transaction id. Rows become Action objects through
 * the shared ROW mapper. Properties go through the action property DAO on the same connection. The
 * static read and getAuthorizedActions take a Connection directly, so other DAOs can call them
 * inside their own work, as ActionHistoryDAO does with read.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Action;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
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
 * The folio actions (CFFOLIO.FOLIO_ACTION) with their properties (CFFOLIO.FOLIO_ACTION_PROPERTY,
 * e.g. the action handlers), and which of them a role may take on given folios.
 */
public class ActionDAO extends FolioBaseDAO<Action> {

	/**
	 * ROW reads these columns by position, so their order here must match the indexes in read.
	 */
	private static final String SELECT = "SELECT A.FOLIO_ACTION_ID, A.NAME, A.DESCRIPTION, A.STEREOTYPE, A.IS_MANUAL, A.IS_WORKFLOW";

	private static final Row<Action> ROW = new Row<Action>() {
		public Action read(ResultSet rs) throws SQLException {
			Action action = new Action();
			action.setId(rs.getLong(1));
			action.setName(rs.getString(2));
			action.setDescription(rs.getString(3));
			action.setStereotype(rs.getString(4), StereotypeLookupType.FOLIO_ACTION);
			// getBoolean yields false for a SQL NULL in either flag column.
			action.setManual(rs.getBoolean(5));
			action.setWorkflow(rs.getBoolean(6));
			return action;
		}
	};

	/**
	 * The action with the given id and, when asked for, its properties; null when there is none.
	 */
	static Action read(Connection conn, Long id, boolean withProperties) throws SQLException, DAOException, DAOInputException {
		// A null id returns null without querying.
		if (id == null) {
			return null;
		}
		List<Action> found = query(conn, SELECT + " FROM CFFOLIO.FOLIO_ACTION A WHERE A.FOLIO_ACTION_ID = ?", params(id), ROW);
		if (found.isEmpty()) {
			return null;
		}
		// Properties load only when asked for; ActionHistoryDAO reads without them for each
		// history row.
		if (withProperties) {
			found.get(0).setProperties(PropertyDAOFactory.getActionPropertyDAO().getAll(conn, id));
		}
		return found.get(0);
	}

	/**
	 * The actions the role is authorized for (allowed or, with isAllowed false, refused), manual or
	 * automatic, workflow or not. With folio ids, only the actions open on every one of the folios:
	 * a workflow action needs a transition from the folio's state in the folio's context; with
	 * inactiveStateCheck, other actions are closed while the folio is in an inactive state (state
	 * property "inactive" = true). An unknown folio id is an input error.
	 */
	public List<Action> getAuthorizedActions(final List<Long> folioIds, final String role, final boolean isAllowed, final boolean isManual,
			final boolean isWorkflow, UUID transactionId, final boolean inactiveStateCheck) throws DAOException, DAOInputException {
		return execute("getAuthorizedActions", transactionId, new Work<List<Action>>() {
			public List<Action> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				return getAuthorizedActions(conn, folioIds, role, isAllowed, isManual, isWorkflow, inactiveStateCheck);
			}
		});
	}

	static List<Action> getAuthorizedActions(Connection conn, List<Long> folioIds, String role, boolean isAllowed, boolean isManual,
			boolean isWorkflow, boolean inactiveStateCheck) throws SQLException, DAOException, DAOInputException {
		// Base query: actions with the wanted manual and workflow flags for which some
		// authorization row names this role with the wanted allowed value.
		StringBuilder sql = new StringBuilder(SELECT).append(" FROM CFFOLIO.FOLIO_ACTION A WHERE A.IS_MANUAL = ? AND A.IS_WORKFLOW = ?")
				.append(" AND EXISTS (SELECT 1 FROM CFFOLIO.FOLIO_ROLE_AUTHORIZATION R WHERE R.FOLIO_ACTION_ID = A.FOLIO_ACTION_ID")
				.append(" AND R.ROLE = ? AND R.ALLOWED = ?)");
		// These four values bind the placeholders in the order they appear in the SQL, and each
		// folio clause below appends its folio id after them, so the appends must stay in step
		// with the SQL.
		List<Object> params = params(isManual, isWorkflow, role, isAllowed);
		if (folioIds != null) {
			for (Long folioId : folioIds) {
				// Each folio id is checked for existence before its clause is added; the first
				// unknown id ends the call through notFound.
				if (query(conn, "SELECT FOLIO_ID FROM CFFOLIO.FOLIO WHERE FOLIO_ID = ?", params(folioId), LONG).isEmpty()) {
					throw notFound(folioId);
				}
				// For folio ids 7 and 9 with isWorkflow set, this adds two EXISTS clauses, and
				// params become (isManual, isWorkflow, role, isAllowed, 7, 9). An action is then
				// returned only if both folios have a transition for it from their current state
				// in their own context.
				if (isWorkflow) {
					sql.append(" AND EXISTS (SELECT 1 FROM CFFOLIO.FOLIO_TRANSITION T JOIN CFFOLIO.FOLIO F ON F.CONTEXT_ID = T.CONTEXT_ID")
							.append(" AND F.FOLIO_STATE_ID = T.FROM_FOLIO_STATE_ID WHERE F.FOLIO_ID = ? AND T.FOLIO_ACTION_ID = A.FOLIO_ACTION_ID)");
					params.add(folioId);
				} else if (inactiveStateCheck) {
					sql.append(" AND NOT EXISTS (SELECT 1 FROM CFFOLIO.FOLIO F JOIN CFFOLIO.FOLIO_STATE_PROPERTY P ON P.FOLIO_STATE_ID = F.FOLIO_STATE_ID")
							.append(" JOIN CFFOLIO.FOLIO_STATE_PROPERTY_TYPE PT ON PT.FOLIO_STATE_PROPERTY_TYPE_ID = P.FOLIO_STATE_PROPERTY_TYPE_ID")
							.append(" WHERE F.FOLIO_ID = ? AND PT.STEREOTYPE = 'inactive' AND LOWER(P.\"VALUE\") = 'true')");
					params.add(folioId);
				}
			}
		}
		// A null or empty folio list adds no folio clauses; ordering by action id gives a stable
		// order.
		return query(conn, sql.append(" ORDER BY A.FOLIO_ACTION_ID").toString(), params, ROW);
	}

	@Override
	public Long create(final Action pojo, UUID transactionId) throws DAOException, DAOInputException {
		return execute("create", transactionId, new Work<Long>() {
			public Long run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// A null manual flag is stored as true and a null workflow flag as false, because
				// !FALSE.equals(null) is true and TRUE.equals(null) is false.
				Long id = insert(conn, "INSERT INTO CFFOLIO.FOLIO_ACTION (NAME, DESCRIPTION, STEREOTYPE, IS_MANUAL, IS_WORKFLOW) VALUES (?, ?, ?, ?, ?)",
						params(pojo.getName(), pojo.getDescription(), pojo.getStereotype(), !Boolean.FALSE.equals(pojo.getManual()),
								Boolean.TRUE.equals(pojo.getWorkflow())));
				// The generated id goes onto the pojo and keys the properties created next.
				pojo.setId(id);
				if (pojo.getProperties() != null) {
					for (Property property : pojo.getProperties()) {
						PropertyDAOFactory.getActionPropertyDAO().create(conn, id, property);
					}
				}
				return id;
			}
		});
	}

	@Override
	public Action get(final Long id, MultivaluedMap<String, String> queryParms, boolean isSummary, UUID transactionId)
			throws DAOException, DAOInputException {
		return execute("get", transactionId, new Work<Action>() {
			public Action run(Connection conn) throws SQLException, DAOException, DAOInputException {
				Action action = read(conn, id, true);
				if (action == null) {
					throw notFound(id);
				}
				return action;
			}
		});
	}

	/**
	 * Changes the name, description and flags that are given; given properties replace the action's
	 * properties.
	 */
	@Override
	public void update(final Long id, final Action pojo, MultivaluedMap<String, String> queryParms, UUID transactionId)
			throws DAOException, DAOInputException {
		execute("update", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// COALESCE keeps the stored value for each null field. The stereotype is not in
				// the SET list, so it never changes. Zero updated rows means not found.
				if (update(conn, "UPDATE CFFOLIO.FOLIO_ACTION SET NAME = COALESCE(?, NAME), DESCRIPTION = COALESCE(?, DESCRIPTION),"
						+ " IS_MANUAL = COALESCE(?, IS_MANUAL), IS_WORKFLOW = COALESCE(?, IS_WORKFLOW) WHERE FOLIO_ACTION_ID = ?",
						params(pojo.getName(), pojo.getDescription(), pojo.getManual(), pojo.getWorkflow(), id)) == 0) {
					throw notFound(id);
				}
				// Null properties leave the stored ones alone; an empty list deletes them all and
				// adds none.
				if (pojo.getProperties() != null) {
					update(conn, "DELETE FROM CFFOLIO.FOLIO_ACTION_PROPERTY WHERE FOLIO_ACTION_ID = ?", params(id));
					for (Property property : pojo.getProperties()) {
						PropertyDAOFactory.getActionPropertyDAO().create(conn, id, property);
					}
				}
				return null;
			}
		});
	}

	@Override
	public void delete(final Long id, MultivaluedMap<String, String> queryParms, UUID transactionId) throws DAOException, DAOInputException {
		execute("delete", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// Properties are deleted before the action row, and notFound follows only if no
				// action row was deleted.
				update(conn, "DELETE FROM CFFOLIO.FOLIO_ACTION_PROPERTY WHERE FOLIO_ACTION_ID = ?", params(id));
				if (update(conn, "DELETE FROM CFFOLIO.FOLIO_ACTION WHERE FOLIO_ACTION_ID = ?", params(id)) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	/**
	 * Actions by stereotype and name (query parameters stereotype, name), without their properties.
	 */
	@Override
	public SearchResponse<Action> search(final MultivaluedMap<String, String> queryParms, final SearchRequest request, boolean isSummary,
			UUID transactionId) throws DAOException, DAOInputException {
		return execute("search", transactionId, new Work<SearchResponse<Action>>() {
			public SearchResponse<Action> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				// Only the stereotype and name query parameters filter the results. ROW loads no
				// properties, and results are ordered by action id.
				addCondition(where, params, queryParms, "stereotype", "A.STEREOTYPE", false);
				addCondition(where, params, queryParms, "name", "A.NAME", false);
				return search(conn, SELECT, "CFFOLIO.FOLIO_ACTION A", where, params, request, "A.FOLIO_ACTION_ID", ROW);
			}
		});
	}
}
