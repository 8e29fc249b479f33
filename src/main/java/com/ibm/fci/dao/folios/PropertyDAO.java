/*
 * Keeps owner properties for whichever owner kind the constructor is given, building every
 * statement from that kind's table, owner column and type column. Public methods run in their own
 * execute work. create, upsert and getAll take a connection, so owner DAOs such as FolioDAO call
 * them inside their own work. getAll joins the property type and its form so each Property carries
 * a full PropertyType, and get and search are built on it.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.PropertyType;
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
 * The properties of one kind of owner (folio, state, action, action history, relationship), kept
 * in the owner's property table as (owner id, property type id, value). A property's propertyId is
 * the id of its owner; the id given to get, update and delete is the owner id, and the query
 * parameter typeId picks the property type.
 */
public class PropertyDAO extends FolioBaseDAO<Property> {

	/**
	 * These names come from the kind, are upper-cased in the constructor, and are placed straight
	 * into the SQL text.
	 */
	private final String table;
	private final String ownerColumn;
	private final String typeColumn;
	private final StereotypeLookupType typeLookup;

	public PropertyDAO(com.ibm.fci.dao.common.pojo.PropertyType kind) {
		this.table = kind.getTableName().toUpperCase();
		this.ownerColumn = kind.getTypePrimaryKey().toUpperCase();
		this.typeColumn = kind.getTypeColumn().toUpperCase();
		this.typeLookup = kind.getLookupType();
	}

	public StereotypeLookupType getTypeLookup() {
		return typeLookup;
	}

	@Override
	public Long create(final Property pojo, UUID transactionId) throws DAOException, DAOInputException {
		return execute("create", transactionId, new Work<Long>() {
			public Long run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// The owner id comes from the pojo's propertyId and is what is returned, not a new
				// row id.
				create(conn, pojo.getPropertyId(), pojo);
				return pojo.getPropertyId();
			}
		});
	}

	/**
	 * Inserts the property for the owner; its type is given by id or stereotype.
	 */
	void create(Connection conn, Long ownerId, Property pojo) throws SQLException, DAOException, DAOInputException {
		// The type is resolved before the check, so an unresolved stereotype fails the same way as
		// a missing one. A null owner is reported first, as propertyId.
		Long typeId = resolveId(conn, typeLookup, pojo.getType());
		if (ownerId == null || typeId == null) {
			throw new DAOInputException(com.ibm.fci.CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, ownerId == null ? "propertyId" : "type",
					"undefined");
		}
		update(conn, "INSERT INTO " + table + " (" + ownerColumn + ", " + typeColumn + ", \"VALUE\") VALUES (?, ?, ?)",
				params(ownerId, typeId, pojo.getValue()));
	}

	/**
	 * Sets the value of the owner's property, adding the property when the owner does not have it.
	 */
	void upsert(Connection conn, Long ownerId, Property pojo) throws SQLException, DAOException, DAOInputException {
		Long typeId = resolveId(conn, typeLookup, pojo.getType());
		// The update runs first, and create inserts only when it changes no row. For an unresolved
		// type, the update compares the type column with NULL, which matches no row, so create
		// then raises the type error.
		if (update(conn, "UPDATE " + table + " SET \"VALUE\" = ? WHERE " + ownerColumn + " = ? AND " + typeColumn + " = ?",
				params(pojo.getValue(), ownerId, typeId)) == 0) {
			create(conn, ownerId, pojo);
		}
	}

	@Override
	public Property get(final Long id, final MultivaluedMap<String, String> queryParms, boolean isSummary, UUID transactionId)
			throws DAOException, DAOInputException {
		return execute("get", transactionId, new Work<Property>() {
			public Property run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// A typeId that matches none of the owner's properties ends in not found. The
				// properties are read with getAll and scanned in type id order.
				Long typeId = toLong("typeId", first(queryParms, "typeId"));
				for (Property property : getAll(conn, id)) {
					if (property.getType().getId().equals(typeId)) {
						return property;
					}
				}
				throw notFound(id);
			}
		});
	}

	@Override
	public void update(final Long id, final Property pojo, final MultivaluedMap<String, String> queryParms, UUID transactionId)
			throws DAOException, DAOInputException {
		execute("update", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				Long typeId = toLong("typeId", first(queryParms, "typeId"));
				// Unlike upsert, this changes only an existing property. Zero rows gives a
				// not-found naming the owner and the type id.
				if (update(conn, "UPDATE " + table + " SET \"VALUE\" = ? WHERE " + ownerColumn + " = ? AND " + typeColumn + " = ?",
						params(pojo.getValue(), id, typeId)) == 0) {
					throw notFound(id + " " + typeId);
				}
				return null;
			}
		});
	}

	/**
	 * Deletes the owner's property of type typeId, or all its properties when no typeId is given.
	 */
	@Override
	public void delete(final Long id, final MultivaluedMap<String, String> queryParms, UUID transactionId) throws DAOException, DAOInputException {
		execute("delete", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				String typeId = first(queryParms, "typeId");
				// Without typeId, every property of the owner is removed, and removing none is not
				// an error. With typeId, zero rows means not found.
				if (typeId == null) {
					update(conn, "DELETE FROM " + table + " WHERE " + ownerColumn + " = ?", params(id));
				} else if (update(conn, "DELETE FROM " + table + " WHERE " + ownerColumn + " = ? AND " + typeColumn + " = ?",
						params(id, toLong("typeId", typeId))) == 0) {
					throw notFound(id + " " + typeId);
				}
				return null;
			}
		});
	}

	/**
	 * The properties of the owner given by the query parameter propertyId.
	 */
	@Override
	public SearchResponse<Property> search(final MultivaluedMap<String, String> queryParms, SearchRequest request, boolean isSummary,
			UUID transactionId) throws DAOException, DAOInputException {
		return execute("search", transactionId, new Work<SearchResponse<Property>>() {
			public SearchResponse<Property> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				SearchResponse<Property> response = new SearchResponse<Property>();
				List<Property> data = new ArrayList<Property>();
				// Without propertyId the response is empty with total 0. The request's paging and
				// sorting are not used here.
				if (first(queryParms, "propertyId") != null) {
					data = getAll(conn, toLong("propertyId", first(queryParms, "propertyId")));
				}
				response.setData(data);
				response.setTotalResults(data.size());
				return response;
			}
		});
	}

	/**
	 * The properties of an owner with their types (id, stereotype, name, form).
	 */
	List<Property> getAll(Connection conn, Long ownerId) throws SQLException, DAOException, DAOInputException {
		String typeTable = typeLookup.getTable();
		String typeIdColumn = typeLookup.getIdString();
		// The inner join drops properties whose type row is missing, while the left join keeps
		// types without a form, giving a null form. Columns are read by position in the order
		// selected here.
		return query(conn, "SELECT P." + ownerColumn + ", P.\"VALUE\", T." + typeIdColumn + ", T.STEREOTYPE, T.NAME, T.DESCRIPTION, F.STEREOTYPE FROM "
				+ table + " P JOIN " + typeTable + " T ON T." + typeIdColumn + " = P." + typeColumn
				+ " LEFT JOIN CFFACT.PROPERTY_FORM F ON F.PROPERTY_FORM_ID = T.PROPERTY_FORM_ID WHERE P." + ownerColumn + " = ? ORDER BY T."
				+ typeIdColumn, params(ownerId), new Row<Property>() {
					public Property read(ResultSet rs) throws SQLException {
						Property property = new Property();
						property.setPropertyId(rs.getLong(1));
						property.setValue(rs.getString(2));
						PropertyType type = new PropertyType();
						type.setId(rs.getLong(3));
						type.setStereotype(rs.getString(4), typeLookup);
						type.setName(rs.getString(5));
						type.setDescription(rs.getString(6));
						type.setForm(rs.getString(7));
						property.setType(type);
						return property;
					}
				});
	}
}
