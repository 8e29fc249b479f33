/*
 * Reads and writes the rows of one property type table, chosen by the StereotypeLookupType given
 * at construction, which supplies the table name and id column of every statement. Each operation
 * runs inside execute with a connection. Reads join CFFACT.PROPERTY_FORM, so a type carries its
 * form's stereotype rather than the form id. Writes go the other way: formId resolves a form
 * stereotype to its PROPERTY_FORM_ID before the row is inserted or updated.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.folio.pojo.PropertyType;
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
 * The property types of one property type table (folio, state or action property types), with the
 * form of their values (CFFACT.PROPERTY_FORM).
 */
public class PropertyTypeDAO extends FolioBaseDAO<PropertyType> {

	private final StereotypeLookupType type;
	private final String select;

	/**
	 * Maps the sort names a SearchRequest may use to qualified columns; search passes it to
	 * orderBy with the table's id column as the default order.
	 */
	private static final Map<String, String> sortColumns = new HashMap<String, String>();
	static {
		sortColumns.put("name", "T.NAME");
		sortColumns.put("stereotype", "T.STEREOTYPE");
	}

	public PropertyTypeDAO(StereotypeLookupType type) {
		this.type = type;
		// The column order here is fixed by row, which reads by position: id, name, description,
		// the type's stereotype, then the form's stereotype as column 5.
		this.select = "SELECT T." + type.getIdString() + ", T.NAME, T.DESCRIPTION, T.STEREOTYPE, F.STEREOTYPE";
	}

	private String from() {
		// The left join keeps property types that have no form; for those, column 5 is null and
		// the pojo's form stays null.
		return type.getTable() + " T LEFT JOIN CFFACT.PROPERTY_FORM F ON F.PROPERTY_FORM_ID = T.PROPERTY_FORM_ID";
	}

	private final Row<PropertyType> row = new Row<PropertyType>() {
		public PropertyType read(ResultSet rs) throws SQLException {
			PropertyType pojo = new PropertyType();
			pojo.setId(rs.getLong(1));
			pojo.setName(rs.getString(2));
			pojo.setDescription(rs.getString(3));
			pojo.setStereotype(rs.getString(4), type);
			pojo.setForm(rs.getString(5));
			return pojo;
		}
	};

	@Override
	public Long create(final PropertyType pojo, UUID transactionId) throws DAOException, DAOInputException {
		return execute("create", transactionId, new Work<Long>() {
			public Long run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// The form id is resolved on the same connection before the insert runs. The
				// stereotype is written only here, because update has no STEREOTYPE column.
				Long id = insert(conn, "INSERT INTO " + type.getTable() + " (NAME, DESCRIPTION, STEREOTYPE, PROPERTY_FORM_ID) VALUES (?, ?, ?, ?)",
						params(pojo.getName(), pojo.getDescription(), pojo.getStereotype(), formId(conn, pojo.getForm())));
				pojo.setId(id);
				return id;
			}
		});
	}

	/**
	 * Wraps the form name in a GenericType with only its stereotype set, so the stereotype is the
	 * only key this passes to resolveId for the PROPERTY_FORM lookup.
	 */
	private Long formId(Connection conn, String form) throws DAOException, DAOInputException {
		GenericType value = new GenericType();
		value.setStereotype(form);
		return resolveId(conn, StereotypeLookupType.PROPERTY_FORM, value);
	}

	/**
	 * The property type with the given id, or null.
	 */
	PropertyType read(Connection conn, Long id) throws SQLException, DAOException, DAOInputException {
		// Uses the caller's connection rather than opening one. An id with no row gives null,
		// which get turns into a not-found error.
		List<PropertyType> found = query(conn, select + " FROM " + from() + " WHERE T." + type.getIdString() + " = ?", params(id), row);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public PropertyType get(final Long id, MultivaluedMap<String, String> queryParms, boolean isSummary, UUID transactionId)
			throws DAOException, DAOInputException {
		return execute("get", transactionId, new Work<PropertyType>() {
			public PropertyType run(Connection conn) throws SQLException, DAOException, DAOInputException {
				PropertyType found = read(conn, id);
				if (found == null) {
					throw notFound(id);
				}
				return found;
			}
		});
	}

	@Override
	public void update(final Long id, final PropertyType pojo, MultivaluedMap<String, String> queryParms, UUID transactionId)
			throws DAOException, DAOInputException {
		execute("update", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// COALESCE keeps the stored value wherever a parameter is null, so a pojo with
				// only a description set changes only DESCRIPTION. Zero rows updated means no row
				// has the id.
				if (update(conn, "UPDATE " + type.getTable() + " SET NAME = COALESCE(?, NAME), DESCRIPTION = COALESCE(?, DESCRIPTION), "
						+ "PROPERTY_FORM_ID = COALESCE(?, PROPERTY_FORM_ID) WHERE " + type.getIdString() + " = ?",
						params(pojo.getName(), pojo.getDescription(), formId(conn, pojo.getForm()), id)) == 0) {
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
				// Zero rows deleted is reported as not found rather than ignored.
				if (update(conn, "DELETE FROM " + type.getTable() + " WHERE " + type.getIdString() + " = ?", params(id)) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	/**
	 * Property types by name and stereotype (query parameters name, stereotype).
	 */
	@Override
	public SearchResponse<PropertyType> search(final MultivaluedMap<String, String> queryParms, final SearchRequest request, boolean isSummary,
			UUID transactionId) throws DAOException, DAOInputException {
		return execute("search", transactionId, new Work<SearchResponse<PropertyType>>() {
			public SearchResponse<PropertyType> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				// Both filters are text columns and pass false as the last flag, as
				// RoleAuthorizationDAO does for role; the id filters in the other DAOs pass true.
				addCondition(where, params, queryParms, "name", "T.NAME", false);
				addCondition(where, params, queryParms, "stereotype", "T.STEREOTYPE", false);
				return search(conn, select, from(), where, params, request, orderBy(request, sortColumns, "T." + type.getIdString()), row);
			}
		});
	}
}
