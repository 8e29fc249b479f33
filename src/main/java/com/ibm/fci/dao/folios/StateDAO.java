/*
 * Stores folio states and their properties, reading and writing the state rows itself and handing
 * each property to the state property DAO on the same connection. Every public operation runs its
 * SQL inside execute, under the caller's transaction id. The package-level read is also used by
 * the transition and workflow code, which build nested states from foreign keys. Properties come
 * back only through get or read with properties asked for, never through search.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.folio.pojo.State;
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
 * The folio states (CFFOLIO.FOLIO_STATE) with their properties (CFFOLIO.FOLIO_STATE_PROPERTY).
 */
public class StateDAO extends FolioBaseDAO<State> {

	/**
	 * The four columns are in the order ROW reads them by index; each caller appends its own FROM
	 * and WHERE.
	 */
	private static final String SELECT = "SELECT S.FOLIO_STATE_ID, S.NAME, S.DESCRIPTION, S.STEREOTYPE";

	/**
	 * Maps one result row by column position to a State without properties; only read with
	 * withProperties set adds them.
	 */
	private static final Row<State> ROW = new Row<State>() {
		public State read(ResultSet rs) throws SQLException {
			State state = new State();
			state.setId(rs.getLong(1));
			state.setName(rs.getString(2));
			state.setDescription(rs.getString(3));
			state.setStereotype(rs.getString(4));
			return state;
		}
	};

	/**
	 * The state with the given id and, when asked for, its properties; null when there is none.
	 */
	static State read(Connection conn, Long id, boolean withProperties) throws SQLException, DAOException, DAOInputException {
		// A null id returns null without a query, so callers can pass a reference that may be
		// absent.
		if (id == null) {
			return null;
		}
		List<State> found = query(conn, SELECT + " FROM CFFOLIO.FOLIO_STATE S WHERE S.FOLIO_STATE_ID = ?", params(id), ROW);
		if (found.isEmpty()) {
			return null;
		}
		State state = found.get(0);
		// Properties are loaded on the same connection and keyed by the same id as the state row.
		if (withProperties) {
			state.setProperties(PropertyDAOFactory.getStatePropertyDAO().getAll(conn, id));
		}
		return state;
	}

	/**
	 * Inserts the state row, writes the generated id back into the pojo, then creates each given
	 * property under that id on the same connection; a null property list creates none.
	 */
	@Override
	public Long create(final State pojo, UUID transactionId) throws DAOException, DAOInputException {
		return execute("create", transactionId, new Work<Long>() {
			public Long run(Connection conn) throws SQLException, DAOException, DAOInputException {
				Long id = insert(conn, "INSERT INTO CFFOLIO.FOLIO_STATE (NAME, DESCRIPTION, STEREOTYPE) VALUES (?, ?, ?)",
						params(pojo.getName(), pojo.getDescription(), pojo.getStereotype()));
				pojo.setId(id);
				if (pojo.getProperties() != null) {
					for (Property property : pojo.getProperties()) {
						PropertyDAOFactory.getStatePropertyDAO().create(conn, id, property);
					}
				}
				return id;
			}
		});
	}

	/**
	 * Loads the state with its properties; where read returns null, get throws not found instead.
	 */
	@Override
	public State get(final Long id, MultivaluedMap<String, String> queryParms, boolean isSummary, UUID transactionId)
			throws DAOException, DAOInputException {
		return execute("get", transactionId, new Work<State>() {
			public State run(Connection conn) throws SQLException, DAOException, DAOInputException {
				State state = read(conn, id, true);
				if (state == null) {
					throw notFound(id);
				}
				return state;
			}
		});
	}

	/**
	 * Changes the name and description that are given; given properties replace the state's
	 * properties.
	 */
	@Override
	public void update(final Long id, final State pojo, MultivaluedMap<String, String> queryParms, UUID transactionId)
			throws DAOException, DAOInputException {
		execute("update", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// COALESCE keeps a column's current value when its parameter is null: name null
				// and description "x" change only the description. The stereotype is never changed
				// here, and a miss throws before any property is touched.
				if (update(conn, "UPDATE CFFOLIO.FOLIO_STATE SET NAME = COALESCE(?, NAME), DESCRIPTION = COALESCE(?, DESCRIPTION) WHERE FOLIO_STATE_ID = ?",
						params(pojo.getName(), pojo.getDescription(), id)) == 0) {
					throw notFound(id);
				}
				// A null list leaves the properties as they are; an empty list deletes them all
				// and adds none.
				if (pojo.getProperties() != null) {
					update(conn, "DELETE FROM CFFOLIO.FOLIO_STATE_PROPERTY WHERE FOLIO_STATE_ID = ?", params(id));
					for (Property property : pojo.getProperties()) {
						PropertyDAOFactory.getStatePropertyDAO().create(conn, id, property);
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
				// Properties go first, so no property rows are left for a state that has been
				// removed.
				update(conn, "DELETE FROM CFFOLIO.FOLIO_STATE_PROPERTY WHERE FOLIO_STATE_ID = ?", params(id));
				if (update(conn, "DELETE FROM CFFOLIO.FOLIO_STATE WHERE FOLIO_STATE_ID = ?", params(id)) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	/**
	 * States by stereotype and name (query parameters stereotype, name), without their properties.
	 */
	@Override
	public SearchResponse<State> search(final MultivaluedMap<String, String> queryParms, final SearchRequest request, boolean isSummary,
			UUID transactionId) throws DAOException, DAOInputException {
		return execute("search", transactionId, new Work<SearchResponse<State>>() {
			public SearchResponse<State> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				// Search reads rows through ROW, so the states it returns carry no properties;
				// S.FOLIO_STATE_ID is the key column handed to search.
				addCondition(where, params, queryParms, "stereotype", "S.STEREOTYPE", false);
				addCondition(where, params, queryParms, "name", "S.NAME", false);
				return search(conn, SELECT, "CFFOLIO.FOLIO_STATE S", where, params, request, "S.FOLIO_STATE_ID", ROW);
			}
		});
	}
}
