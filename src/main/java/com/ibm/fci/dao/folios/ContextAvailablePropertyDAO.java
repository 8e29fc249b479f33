/*
 * Manages which folio property types are offered in which fraud assessment context, and whether
 * each is required. An entry is keyed by the pair of context id and property type id. row(conn)
 * turns each row into a pojo by resolving the context through the lookup table and the property
 * type through the property type DAO on the same connection, so every row read costs extra
 * queries. create resolves both keys from id or stereotype and refuses a pair that already exists;
 * get, update and delete take the context as id and find the type through typeId.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.ContextAvailableProperty;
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
 * The folio property types offered in each context (CFFOLIO.CONTEXT_AVAILABLE_PROPERTY). An entry
 * is addressed by its context (the id of get, update and delete) and its property type (the property
 * type of the given pojo, or the query parameter typeId).
 */
public class ContextAvailablePropertyDAO extends FolioBaseDAO<ContextAvailableProperty> {

	/**
	 * row reads these columns by position.
	 */
	private static final String SELECT = "SELECT C.CONTEXT_ID, C.FOLIO_PROPERTY_TYPE_ID, C.REQUIRED";

	/**
	 * The reader needs a connection because each row is expanded through further lookups; build it
	 * inside a Work so it uses the transaction's connection.
	 */
	private static Row<ContextAvailableProperty> row(final Connection conn) {
		return new Row<ContextAvailableProperty>() {
			public ContextAvailableProperty read(ResultSet rs) throws SQLException, DAOException, DAOInputException {
				ContextAvailableProperty pojo = new ContextAvailableProperty();
				// rs.getLong returns 0 for a SQL NULL, so a missing context id reaches lookup as
				// 0, not null.
				pojo.setContext(lookup(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, rs.getLong(1)));
				pojo.setPropertyType(PropertyTypeDAOFactory.getPropertyTypeDAO().read(conn, rs.getLong(2)));
				// getBoolean likewise yields false for a NULL.
				pojo.setRequired(rs.getBoolean(3));
				return pojo;
			}
		};
	}

	/**
	 * Offers the property type (given by id or stereotype) in the context; returns the context id.
	 */
	@Override
	public Long create(final ContextAvailableProperty pojo, UUID transactionId) throws DAOException, DAOInputException {
		return execute("create", transactionId, new Work<Long>() {
			public Long run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// resolveId also writes the resolved id back into the pojo's context and property
				// type. Either key is null when neither its id nor its stereotype is given.
				Long contextId = resolveId(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, pojo.getContext());
				Long typeId = resolveId(conn, StereotypeLookupType.FOLIO_PROPERTY_TYPE, pojo.getPropertyType());
				// A pair already present is rejected as a constraint violation naming both ids,
				// for example "5 12" for context 5 and type 12, before any insert is tried.
				if (!query(conn, SELECT + " FROM CFFOLIO.CONTEXT_AVAILABLE_PROPERTY C WHERE C.CONTEXT_ID = ? AND C.FOLIO_PROPERTY_TYPE_ID = ?",
						params(contextId, typeId), row(conn)).isEmpty()) {
					throw new DAOInputException(CFReason.BASE_CONSTRAINT_VIOLATION, contextId + " " + typeId);
				}
				// A null required value is stored as false.
				update(conn, "INSERT INTO CFFOLIO.CONTEXT_AVAILABLE_PROPERTY (CONTEXT_ID, FOLIO_PROPERTY_TYPE_ID, REQUIRED) VALUES (?, ?, ?)",
						params(contextId, typeId, Boolean.TRUE.equals(pojo.getRequired())));
				// The context id is returned because the entry has no id of its own.
				return contextId;
			}
		});
	}

	/**
	 * The pojo's property type takes precedence. Otherwise the first typeId query value is parsed,
	 * and a missing or non-numeric value is an input error, because toLong turns the
	 * NumberFormatException into a DAOInputException.
	 */
	private static Long typeId(Connection conn, ContextAvailableProperty pojo, MultivaluedMap<String, String> queryParms)
			throws DAOException, DAOInputException {
		if (pojo != null && pojo.getPropertyType() != null) {
			return resolveId(conn, StereotypeLookupType.FOLIO_PROPERTY_TYPE, pojo.getPropertyType());
		}
		return toLong("typeId", first(queryParms, "typeId"));
	}

	@Override
	public ContextAvailableProperty get(final Long id, final MultivaluedMap<String, String> queryParms, boolean isSummary, UUID transactionId)
			throws DAOException, DAOInputException {
		return execute("get", transactionId, new Work<ContextAvailableProperty>() {
			public ContextAvailableProperty run(Connection conn) throws SQLException, DAOException, DAOInputException {
				List<ContextAvailableProperty> found = query(conn, SELECT + " FROM CFFOLIO.CONTEXT_AVAILABLE_PROPERTY C WHERE C.CONTEXT_ID = ?"
						+ " AND C.FOLIO_PROPERTY_TYPE_ID = ?", params(id, typeId(conn, null, queryParms)), row(conn));
				if (found.isEmpty()) {
					throw notFound(id);
				}
				return found.get(0);
			}
		});
	}

	/**
	 * Sets whether the property is required in the context.
	 */
	@Override
	public void update(final Long id, final ContextAvailableProperty pojo, final MultivaluedMap<String, String> queryParms, UUID transactionId)
			throws DAOException, DAOInputException {
		execute("update", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				Long typeId = typeId(conn, pojo, queryParms);
				// Required is overwritten, with null becoming false. Zero updated rows means the
				// pair does not exist, reported as "context type".
				if (update(conn, "UPDATE CFFOLIO.CONTEXT_AVAILABLE_PROPERTY SET REQUIRED = ? WHERE CONTEXT_ID = ? AND FOLIO_PROPERTY_TYPE_ID = ?",
						params(Boolean.TRUE.equals(pojo.getRequired()), id, typeId)) == 0) {
					throw notFound(id + " " + typeId);
				}
				return null;
			}
		});
	}

	@Override
	public void delete(final Long id, final MultivaluedMap<String, String> queryParms, UUID transactionId) throws DAOException, DAOInputException {
		execute("delete", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// The type comes only from the typeId query parameter; notFound names only the
				// context id.
				if (update(conn, "DELETE FROM CFFOLIO.CONTEXT_AVAILABLE_PROPERTY WHERE CONTEXT_ID = ? AND FOLIO_PROPERTY_TYPE_ID = ?",
						params(id, typeId(conn, null, queryParms))) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	/**
	 * The property types offered in a context (query parameter contextId).
	 */
	@Override
	public SearchResponse<ContextAvailableProperty> search(final MultivaluedMap<String, String> queryParms, final SearchRequest request,
			boolean isSummary, UUID transactionId) throws DAOException, DAOInputException {
		return execute("search", transactionId, new Work<SearchResponse<ContextAvailableProperty>>() {
			public SearchResponse<ContextAvailableProperty> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				// contextId values must be numeric. With no contextId, every entry is returned,
				// sorted by context and then by type.
				addCondition(where, params, queryParms, "contextId", "C.CONTEXT_ID", true);
				return search(conn, SELECT, "CFFOLIO.CONTEXT_AVAILABLE_PROPERTY C", where, params, request, "C.CONTEXT_ID, C.FOLIO_PROPERTY_TYPE_ID",
						row(conn));
			}
		});
	}
}
