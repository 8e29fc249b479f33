/*
 * Reads and writes the rows of one lookup table, chosen by the StereotypeLookupType given to the
 * constructor. That type supplies the table name and id column put into every SQL statement. The
 * shared row mapper reads the five columns in the order select() lists them, and get, search and
 * subclasses such as the note type DAO reuse both.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.GenericType;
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
 * The values of one lookup table (id, name, description, stereotype, order) as GenericTypes.
 */
public class GenericTypeDAO extends FolioBaseDAO<GenericType> {

	/**
	 * Set once per instance; every statement takes its table and id column from it, so one
	 * instance serves one lookup table.
	 */
	private final StereotypeLookupType type;

	public GenericTypeDAO(StereotypeLookupType type) {
		this.type = type;
	}

	/**
	 * Reads by position, so it must match select(): id, name, description, stereotype, order.
	 * getObject keeps a null order as null instead of 0.
	 */
	protected final Row<GenericType> row = new Row<GenericType>() {
		public GenericType read(ResultSet rs) throws SQLException {
			GenericType pojo = new GenericType();
			pojo.setId(rs.getLong(1));
			pojo.setName(rs.getString(2));
			pojo.setDescription(rs.getString(3));
			pojo.setStereotype(rs.getString(4), type);
			pojo.setOrder(rs.getObject(5, Integer.class));
			return pojo;
		}
	};

	protected String select() {
		// ORDER is quoted because it is an SQL keyword.
		return "SELECT A." + type.getIdString() + ", A.NAME, A.DESCRIPTION, A.STEREOTYPE, A.\"ORDER\"";
	}

	@Override
	public Long create(final GenericType pojo, UUID transactionId) throws DAOException, DAOInputException {
		return execute("create", transactionId, new Work<Long>() {
			public Long run(Connection conn) throws SQLException {
				// The id column is left out of the insert; insert returns the new id, which is
				// also set on the pojo.
				Long id = insert(conn, "INSERT INTO " + type.getTable() + " (NAME, DESCRIPTION, STEREOTYPE, \"ORDER\") VALUES (?, ?, ?, ?)",
						params(pojo.getName(), pojo.getDescription(), pojo.getStereotype(), pojo.getOrder()));
				pojo.setId(id);
				return id;
			}
		});
	}

	@Override
	public GenericType get(final Long id, MultivaluedMap<String, String> queryParms, boolean isSummary, UUID transactionId)
			throws DAOException, DAOInputException {
		return execute("get", transactionId, new Work<GenericType>() {
			public GenericType run(Connection conn) throws SQLException, DAOException, DAOInputException {
				List<GenericType> found = query(conn, select() + " FROM " + type.getTable() + " A WHERE A." + type.getIdString() + " = ?",
						params(id), row);
				if (found.isEmpty()) {
					throw notFound(id);
				}
				return found.get(0);
			}
		});
	}

	@Override
	public void update(final Long id, final GenericType pojo, MultivaluedMap<String, String> queryParms, UUID transactionId)
			throws DAOException, DAOInputException {
		execute("update", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// Only name, description and order can change, and null fields keep their stored
				// values. This statement never touches the stereotype.
				if (update(conn, "UPDATE " + type.getTable() + " SET NAME = COALESCE(?, NAME), DESCRIPTION = COALESCE(?, DESCRIPTION), "
						+ "\"ORDER\" = COALESCE(?, \"ORDER\") WHERE " + type.getIdString() + " = ?",
						params(pojo.getName(), pojo.getDescription(), pojo.getOrder(), id)) == 0) {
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
				// Zero deleted rows means the id is unknown.
				if (update(conn, "DELETE FROM " + type.getTable() + " WHERE " + type.getIdString() + " = ?", params(id)) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	/**
	 * Values by stereotype and name (query parameters stereotype, name).
	 */
	@Override
	public SearchResponse<GenericType> search(final MultivaluedMap<String, String> queryParms, final SearchRequest request, boolean isSummary,
			UUID transactionId) throws DAOException, DAOInputException {
		return execute("search", transactionId, new Work<SearchResponse<GenericType>>() {
			public SearchResponse<GenericType> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				addCondition(where, params, queryParms, "stereotype", "A.STEREOTYPE", false);
				addCondition(where, params, queryParms, "name", "A.NAME", false);
				// Results are ordered by the id column, and the table is given the alias A to
				// match select().
				return search(conn, select(), type.getTable() + " A", where, params, request, "A." + type.getIdString(), row);
			}
		});
	}
}
