/*
 * Stores and reads folio action history entries over JDBC; each public method runs as a Work
 * through execute under the caller's transaction id. Rows are mapped by row(conn), which also
 * reads each entry's action, without properties, through ActionDAO.read. It also reads the entry's
 * properties through the history property DAO, all on the same connection. Deletes remove an
 * entry's properties before the entry.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.folio.pojo.ActionHistory;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The action history of folios (CFFOLIO.FOLIO_ACTION_HISTORY) with the properties of its entries
 * (CFFOLIO.FOLIO_ACTION_HISTORY_PROPERTY, written through PropertyDAOFactory).
 */
public class ActionHistoryDAO extends FolioBaseDAO<ActionHistory> {

	/**
	 * Read by position in row(conn): id, folio, action, user, role, timestamp.
	 */
	private static final String SELECT = "SELECT H.FOLIO_ACTION_HISTORY_ID, H.FOLIO_ID, H.FOLIO_ACTION_ID, H.USER_ID, H.ROLE, H.TIMESTAMP";

	/**
	 * Sort names a search request may use, each mapped to the column it stands for; filled once in
	 * the static block and only read after that.
	 */
	private static final Map<String, String> sortColumns = new HashMap<String, String>();
	static {
		sortColumns.put("timestamp", "H.TIMESTAMP");
		sortColumns.put("userId", "H.USER_ID");
	}

	/**
	 * Built per call because the mapper needs the connection for its nested reads; each row adds
	 * one action query and one property query to the main one.
	 */
	private static Row<ActionHistory> row(final Connection conn) {
		return new Row<ActionHistory>() {
			public ActionHistory read(ResultSet rs) throws SQLException, DAOException, DAOInputException {
				ActionHistory pojo = new ActionHistory();
				pojo.setId(rs.getLong(1));
				pojo.setFolioId(rs.getLong(2));
				// getLong returns 0 for a NULL action id, so read then queries with 0 instead of
				// returning null.
				pojo.setAction(ActionDAO.read(conn, rs.getLong(3), false));
				pojo.setUserId(rs.getString(4));
				pojo.setRole(rs.getString(5));
				pojo.setTimestamp(rs.getTimestamp(6));
				// Relies on the id set just above, so setId must come first.
				pojo.setProperties(PropertyDAOFactory.getActionHistoryPropertyDAO().getAll(conn, pojo.getId()));
				return pojo;
			}
		};
	}

	@Override
	public Long create(final ActionHistory pojo, UUID transactionId) throws DAOException, DAOInputException {
		return execute("create", transactionId, new Work<Long>() {
			public Long run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// TIMESTAMP is not among the inserted columns. A null action stores a null action
				// id.
				Long id = insert(conn, "INSERT INTO CFFOLIO.FOLIO_ACTION_HISTORY (FOLIO_ID, FOLIO_ACTION_ID, USER_ID, ROLE) VALUES (?, ?, ?, ?)",
						params(pojo.getFolioId(), pojo.getAction() == null ? null : pojo.getAction().getId(), pojo.getUserId(), pojo.getRole()));
				pojo.setId(id);
				if (pojo.getProperties() != null) {
					for (Property property : pojo.getProperties()) {
						PropertyDAOFactory.getActionHistoryPropertyDAO().create(conn, id, property);
					}
				}
				return id;
			}
		});
	}

	@Override
	public ActionHistory get(final Long id, MultivaluedMap<String, String> queryParms, boolean isSummary, UUID transactionId)
			throws DAOException, DAOInputException {
		return execute("get", transactionId, new Work<ActionHistory>() {
			public ActionHistory run(Connection conn) throws SQLException, DAOException, DAOInputException {
				List<ActionHistory> found = query(conn, SELECT + " FROM CFFOLIO.FOLIO_ACTION_HISTORY H WHERE H.FOLIO_ACTION_HISTORY_ID = ?", params(id),
						row(conn));
				if (found.isEmpty()) {
					throw notFound(id);
				}
				return found.get(0);
			}
		});
	}

	/**
	 * The history is not changed once written: the user and role of an entry can be set, nothing else.
	 */
	@Override
	public void update(final Long id, final ActionHistory pojo, MultivaluedMap<String, String> queryParms, UUID transactionId)
			throws DAOException, DAOInputException {
		execute("update", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// COALESCE leaves the user or role unchanged when the pojo gives null; folio,
				// action, timestamp and properties are never changed here.
				if (update(conn, "UPDATE CFFOLIO.FOLIO_ACTION_HISTORY SET USER_ID = COALESCE(?, USER_ID), ROLE = COALESCE(?, ROLE)"
						+ " WHERE FOLIO_ACTION_HISTORY_ID = ?", params(pojo.getUserId(), pojo.getRole(), id)) == 0) {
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
				// Properties go first; notFound follows only if no entry row was deleted.
				update(conn, "DELETE FROM CFFOLIO.FOLIO_ACTION_HISTORY_PROPERTY WHERE FOLIO_ACTION_HISTORY_ID = ?", params(id));
				if (update(conn, "DELETE FROM CFFOLIO.FOLIO_ACTION_HISTORY WHERE FOLIO_ACTION_HISTORY_ID = ?", params(id)) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	/**
	 * History entries by folio and user (query parameters folioId, userId), oldest first unless the
	 * request sorts otherwise.
	 */
	@Override
	public SearchResponse<ActionHistory> search(final MultivaluedMap<String, String> queryParms, final SearchRequest request, boolean isSummary,
			UUID transactionId) throws DAOException, DAOInputException {
		return execute("search", transactionId, new Work<SearchResponse<ActionHistory>>() {
			public SearchResponse<ActionHistory> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				addCondition(where, params, queryParms, "folioId", "H.FOLIO_ID", true);
				addCondition(where, params, queryParms, "userId", "H.USER_ID", false);
				// orderBy works from the request's sort and sortColumns, with the history id as
				// the fallback, so an unsorted search comes back in id order.
				return search(conn, SELECT, "CFFOLIO.FOLIO_ACTION_HISTORY H", where, params, request,
						orderBy(request, sortColumns, "H.FOLIO_ACTION_HISTORY_ID"), row(conn));
			}
		});
	}
}
