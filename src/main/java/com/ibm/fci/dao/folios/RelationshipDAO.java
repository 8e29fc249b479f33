/*
 * Stores directed relationships from a source folio to a target folio, each with a relationship
 * type and an optional list of properties. The properties are held in a separate table under the
 * relationship's id. They are written and read through the shared relationship PropertyDAO on the
 * same connection as the relationship row, so create, update and delete touch both tables within
 * one execute call. The static row reader and getAll take a caller's connection, so a folio's
 * relationships can be read as part of other work.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.Relationship;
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
 * The relationships between folios (CFFOLIO.FOLIO_RELATIONSHIP) with their type and properties
 * (CFFOLIO.FOLIO_RELATIONSHIP_PROPERTY).
 */
public class RelationshipDAO extends FolioBaseDAO<Relationship> {

	static final String SELECT = "SELECT R.FOLIO_RELATIONSHIP_ID, R.SOURCE_FOLIO_ID, R.TARGET_FOLIO_ID, R.FOLIO_RELATIONSHIP_TYPE_ID";

	/**
	 * Each row makes two further reads on the connection, one for the type lookup and one for the
	 * relationship's properties.
	 */
	static Row<Relationship> row(final Connection conn) {
		return new Row<Relationship>() {
			public Relationship read(ResultSet rs) throws SQLException, DAOException, DAOInputException {
				Relationship pojo = new Relationship();
				pojo.setId(rs.getLong(1));
				pojo.setSourceFolioId(rs.getLong(2));
				pojo.setTargetFolioId(rs.getLong(3));
				pojo.setType(lookup(conn, StereotypeLookupType.FOLIO_RELATIONSHIP_TYPE, rs.getLong(4)));
				List<Property> properties = PropertyDAOFactory.getRelationshipPropertyDAO().getAll(conn, pojo.getId());
				// An empty property list is stored as null, matching create and update, where a
				// null list means no properties were given.
				pojo.setProperties(properties.isEmpty() ? null : properties);
				return pojo;
			}
		};
	}

	/**
	 * The relationships a folio takes part in, as source or as target.
	 */
	static List<Relationship> getAll(Connection conn, Long folioId) throws SQLException, DAOException, DAOInputException {
		// folioId fills both placeholders, so a folio that is the source of relationship 5 and the
		// target of relationship 9 gets both, in id order. A relationship from a folio to itself
		// appears once.
		return query(conn, SELECT + " FROM CFFOLIO.FOLIO_RELATIONSHIP R WHERE R.SOURCE_FOLIO_ID = ? OR R.TARGET_FOLIO_ID = ? ORDER BY R.FOLIO_RELATIONSHIP_ID",
				params(folioId, folioId), row(conn));
	}

	@Override
	public Long create(final Relationship pojo, UUID transactionId) throws DAOException, DAOInputException {
		return execute("create", transactionId, new Work<Long>() {
			public Long run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// resolveId turns the given type into its FOLIO_RELATIONSHIP_TYPE id. Properties
				// are created only after the insert, because each one needs the new relationship
				// id.
				Long id = insert(conn, "INSERT INTO CFFOLIO.FOLIO_RELATIONSHIP (SOURCE_FOLIO_ID, TARGET_FOLIO_ID, FOLIO_RELATIONSHIP_TYPE_ID) VALUES (?, ?, ?)",
						params(pojo.getSourceFolioId(), pojo.getTargetFolioId(), resolveId(conn, StereotypeLookupType.FOLIO_RELATIONSHIP_TYPE, pojo.getType())));
				pojo.setId(id);
				if (pojo.getProperties() != null) {
					for (Property property : pojo.getProperties()) {
						PropertyDAOFactory.getRelationshipPropertyDAO().create(conn, id, property);
					}
				}
				return id;
			}
		});
	}

	@Override
	public Relationship get(final Long id, MultivaluedMap<String, String> queryParms, boolean isSummary, UUID transactionId)
			throws DAOException, DAOInputException {
		return execute("get", transactionId, new Work<Relationship>() {
			public Relationship run(Connection conn) throws SQLException, DAOException, DAOInputException {
				List<Relationship> found = query(conn, SELECT + " FROM CFFOLIO.FOLIO_RELATIONSHIP R WHERE R.FOLIO_RELATIONSHIP_ID = ?", params(id), row(conn));
				if (found.isEmpty()) {
					throw notFound(id);
				}
				return found.get(0);
			}
		});
	}

	/**
	 * Given properties replace the relationship's properties.
	 */
	@Override
	public void update(final Long id, final Relationship pojo, MultivaluedMap<String, String> queryParms, UUID transactionId)
			throws DAOException, DAOInputException {
		execute("update", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// Only the type can change; the source and target folios stay fixed. The row count
				// is checked before properties are touched, so an unknown id throws before any
				// property is deleted.
				if (update(conn, "UPDATE CFFOLIO.FOLIO_RELATIONSHIP SET FOLIO_RELATIONSHIP_TYPE_ID = COALESCE(?, FOLIO_RELATIONSHIP_TYPE_ID)"
						+ " WHERE FOLIO_RELATIONSHIP_ID = ?", params(resolveId(conn, StereotypeLookupType.FOLIO_RELATIONSHIP_TYPE, pojo.getType()), id)) == 0) {
					throw notFound(id);
				}
				// A null list leaves the properties alone. Any other list, even an empty one,
				// deletes all existing properties and writes the given ones, so an empty list
				// clears them.
				if (pojo.getProperties() != null) {
					update(conn, "DELETE FROM CFFOLIO.FOLIO_RELATIONSHIP_PROPERTY WHERE FOLIO_RELATIONSHIP_ID = ?", params(id));
					for (Property property : pojo.getProperties()) {
						PropertyDAOFactory.getRelationshipPropertyDAO().create(conn, id, property);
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
				// Properties are deleted first, and their count is not checked because a
				// relationship may have none; the not-found error depends on the relationship row
				// alone.
				update(conn, "DELETE FROM CFFOLIO.FOLIO_RELATIONSHIP_PROPERTY WHERE FOLIO_RELATIONSHIP_ID = ?", params(id));
				if (update(conn, "DELETE FROM CFFOLIO.FOLIO_RELATIONSHIP WHERE FOLIO_RELATIONSHIP_ID = ?", params(id)) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	/**
	 * Relationships by source folio, target folio and type (query parameters sourceFolioId,
	 * targetFolioId, typeId).
	 */
	@Override
	public SearchResponse<Relationship> search(final MultivaluedMap<String, String> queryParms, final SearchRequest request, boolean isSummary,
			UUID transactionId) throws DAOException, DAOInputException {
		return execute("search", transactionId, new Work<SearchResponse<Relationship>>() {
			public SearchResponse<Relationship> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				addCondition(where, params, queryParms, "sourceFolioId", "R.SOURCE_FOLIO_ID", true);
				addCondition(where, params, queryParms, "targetFolioId", "R.TARGET_FOLIO_ID", true);
				addCondition(where, params, queryParms, "typeId", "R.FOLIO_RELATIONSHIP_TYPE_ID", true);
				// All three filters pass true, like the id filters of the other DAOs. Results sort
				// by relationship id.
				return search(conn, SELECT, "CFFOLIO.FOLIO_RELATIONSHIP R", where, params, request, "R.FOLIO_RELATIONSHIP_ID", row(conn));
			}
		});
	}
}
