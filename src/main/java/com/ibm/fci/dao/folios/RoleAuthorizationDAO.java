/*
 * Stores, for a role name and a folio action, whether that role is allowed the action, one row per
 * authorization with its own generated id. Reads expand the action id into a full action through
 * ActionDAO.read on the same connection. create turns the given action back into its FOLIO_ACTION
 * id with resolveId. Once a row is created, only its allowed flag can change.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.RoleAuthorization;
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
 * Which role may take which folio action (CFFOLIO.FOLIO_ROLE_AUTHORIZATION).
 */
public class RoleAuthorizationDAO extends FolioBaseDAO<RoleAuthorization> {

	private static final String SELECT = "SELECT R.FOLIO_ROLE_AUTHORIZATION_ID, R.ROLE, R.FOLIO_ACTION_ID, R.ALLOWED";

	/**
	 * Reads by position against SELECT, and needs the connection because every row makes one more
	 * read for its action.
	 */
	private static Row<RoleAuthorization> row(final Connection conn) {
		return new Row<RoleAuthorization>() {
			public RoleAuthorization read(ResultSet rs) throws SQLException, DAOException, DAOInputException {
				RoleAuthorization pojo = new RoleAuthorization();
				pojo.setId(rs.getLong(1));
				pojo.setRole(rs.getString(2));
				pojo.setAction(ActionDAO.read(conn, rs.getLong(3), false));
				pojo.setAllowed(rs.getBoolean(4));
				return pojo;
			}
		};
	}

	@Override
	public Long create(final RoleAuthorization pojo, UUID transactionId) throws DAOException, DAOInputException {
		return execute("create", transactionId, new Work<Long>() {
			public Long run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// The action is resolved on the same connection before the insert, and the role is
				// stored as given. The generated id is written back to the pojo.
				Long id = insert(conn, "INSERT INTO CFFOLIO.FOLIO_ROLE_AUTHORIZATION (ROLE, FOLIO_ACTION_ID, ALLOWED) VALUES (?, ?, ?)",
						params(pojo.getRole(), resolveId(conn, StereotypeLookupType.FOLIO_ACTION, pojo.getAction()), pojo.getAllowed()));
				pojo.setId(id);
				return id;
			}
		});
	}

	@Override
	public RoleAuthorization get(final Long id, MultivaluedMap<String, String> queryParms, boolean isSummary, UUID transactionId)
			throws DAOException, DAOInputException {
		return execute("get", transactionId, new Work<RoleAuthorization>() {
			public RoleAuthorization run(Connection conn) throws SQLException, DAOException, DAOInputException {
				List<RoleAuthorization> found = query(conn, SELECT + " FROM CFFOLIO.FOLIO_ROLE_AUTHORIZATION R WHERE R.FOLIO_ROLE_AUTHORIZATION_ID = ?",
						params(id), row(conn));
				if (found.isEmpty()) {
					throw notFound(id);
				}
				return found.get(0);
			}
		});
	}

	/**
	 * Changes whether the role is allowed the action.
	 */
	@Override
	public void update(final Long id, final RoleAuthorization pojo, MultivaluedMap<String, String> queryParms, UUID transactionId)
			throws DAOException, DAOInputException {
		execute("update", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// Role and action stay fixed after create. A null allowed flag keeps the stored
				// value through COALESCE, and zero rows updated means no authorization has the id.
				if (update(conn, "UPDATE CFFOLIO.FOLIO_ROLE_AUTHORIZATION SET ALLOWED = COALESCE(?, ALLOWED) WHERE FOLIO_ROLE_AUTHORIZATION_ID = ?",
						params(pojo.getAllowed(), id)) == 0) {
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
				// Zero rows deleted means no authorization has the id.
				if (update(conn, "DELETE FROM CFFOLIO.FOLIO_ROLE_AUTHORIZATION WHERE FOLIO_ROLE_AUTHORIZATION_ID = ?", params(id)) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	/**
	 * Authorizations by role and action (query parameters role, actionId).
	 */
	@Override
	public SearchResponse<RoleAuthorization> search(final MultivaluedMap<String, String> queryParms, final SearchRequest request, boolean isSummary,
			UUID transactionId) throws DAOException, DAOInputException {
		return execute("search", transactionId, new Work<SearchResponse<RoleAuthorization>>() {
			public SearchResponse<RoleAuthorization> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				// role is a text filter and passes false, while actionId is an id filter and
				// passes true, matching the other DAOs. Results sort by authorization id.
				addCondition(where, params, queryParms, "role", "R.ROLE", false);
				addCondition(where, params, queryParms, "actionId", "R.FOLIO_ACTION_ID", true);
				return search(conn, SELECT, "CFFOLIO.FOLIO_ROLE_AUTHORIZATION R", where, params, request, "R.FOLIO_ROLE_AUTHORIZATION_ID", row(conn));
			}
		});
	}
}
