/*
 * Keeps the links between folios and objects of other kinds. Each row is keyed by folio id, object
 * id and object type id together, and carries three flags. The static row reader and create take a
 * caller's connection, so they can run within other work; the public CRUD methods get their
 * connection through execute. key turns the folio id plus the objectId and objectTypeId query
 * parameters into the three WHERE parameters shared by get, update and delete. isObjectIdValid
 * checks that the linked object exists in the table its type stands for.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.RelatedObject;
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
 * The objects related to folios (CFFOLIO.FOLIO_RELATED_OBJECT). A related object is addressed by
 * its folio (the id of get, update and delete) and the query parameters objectId and objectTypeId.
 */
public class RelatedObjectDAO extends FolioBaseDAO<RelatedObject> {

	/**
	 * row reads these six columns by position, so their order must stay in step with it.
	 */
	static final String SELECT = "SELECT R.FOLIO_ID, R.OBJECT_ID, R.OBJECT_TYPE_ID, R.PERMANENT, R.SUPPRESSED, R.DETECTED";

	/**
	 * Needs the connection because each row looks up its object type to fill in the name and
	 * stereotype. When that lookup finds nothing, the object type carries only its id.
	 */
	static Row<RelatedObject> row(final Connection conn) {
		return new Row<RelatedObject>() {
			public RelatedObject read(ResultSet rs) throws SQLException, DAOException {
				RelatedObject pojo = new RelatedObject();
				pojo.setFolioId(rs.getLong(1));
				pojo.setObjectId(rs.getLong(2));
				com.ibm.fci.dao.folio.pojo.ObjectType objectType = new com.ibm.fci.dao.folio.pojo.ObjectType();
				objectType.setId(rs.getLong(3));
				GenericTypePOJO type = GenericTypeDAO.getByID(conn, StereotypeLookupType.OBJECT_TYPE, objectType.getId());
				if (type != null) {
					objectType.setName(type.getName());
					objectType.setStereotype(type.getStereotype(), StereotypeLookupType.OBJECT_TYPE);
				}
				pojo.setObjectType(objectType);
				pojo.setPermanent(rs.getBoolean(4));
				pojo.setSuppressed(rs.getBoolean(5));
				pojo.setDetected(rs.getBoolean(6));
				return pojo;
			}
		};
	}

	/**
	 * Inserts the related object for its folio; the object type is given by id or stereotype.
	 */
	static void create(Connection conn, RelatedObject pojo) throws SQLException, DAOException, DAOInputException {
		// A null flag is stored as false, since Boolean.TRUE.equals is true only for TRUE. For
		// example, permanent null, suppressed TRUE and detected FALSE insert false, true, false.
		update(conn, "INSERT INTO CFFOLIO.FOLIO_RELATED_OBJECT (FOLIO_ID, OBJECT_ID, OBJECT_TYPE_ID, PERMANENT, SUPPRESSED, DETECTED) VALUES (?, ?, ?, ?, ?, ?)",
				params(pojo.getFolioId(), pojo.getObjectId(), resolveId(conn, StereotypeLookupType.OBJECT_TYPE, pojo.getObjectType()),
						Boolean.TRUE.equals(pojo.getPermanent()), Boolean.TRUE.equals(pojo.getSuppressed()), Boolean.TRUE.equals(pojo.getDetected())));
	}

	/**
	 * Whether the object exists: its type's stereotype names the table that holds objects of the type.
	 */
	public boolean isObjectIdValid(Connection conn, Long objectId, Long objectTypeId) throws DAOException, DAOInputException {
		// An unknown type id, a stereotype that ObjectType.fromValue rejects, or an enum value
		// with no case below each give false rather than an error.
		GenericTypePOJO type = GenericTypeDAO.getByID(conn, StereotypeLookupType.OBJECT_TYPE, objectTypeId);
		if (type == null) {
			return false;
		}
		String table;
		String idColumn;
		ObjectType objectType;
		try {
			objectType = ObjectType.fromValue(type.getStereotype());
		} catch (IllegalArgumentException e) {
			return false;
		}
		switch (objectType) {
		case PARTY:
			table = "CFFACT.PARTY";
			idColumn = "PARTY_ID";
			break;
		case ACCOUNT:
			table = "CFFACT.ACCOUNT";
			idColumn = "ACCOUNT_ID";
			break;
		case EVENT:
			table = "CFFACT.EVENT";
			idColumn = "EVENT_ID";
			break;
		case TRANSACTION:
			table = "CFFACT.TRANSACTION";
			idColumn = "TRANSACTION_ID";
			break;
		case PHYSICAL_OBJECT:
			table = "CFFACT.PHYSICAL_OBJECT";
			idColumn = "OBJECT_ID";
			break;
		case DOCUMENTREF:
			table = "CFFOLIO.DOCUMENT";
			idColumn = "DOCUMENT_ID";
			break;
		default:
			return false;
		}
		try {
			// The table and column come only from the switch, while the object id is a bound
			// parameter; any returned row means the object exists. A database error is logged and
			// rethrown as DATABASE_ERROR.
			return !query(conn, "SELECT " + idColumn + " FROM " + table + " WHERE " + idColumn + " = ?", params(objectId), LONG).isEmpty();
		} catch (SQLException e) {
			com.ibm.fci.common.util.Utils.logException(_logger, RelatedObjectDAO.class.getName(), "isObjectIdValid", table, e);
			throw new DAOException(com.ibm.fci.CFReason.DATABASE_ERROR);
		}
	}

	@Override
	public Long create(final RelatedObject pojo, UUID transactionId) throws DAOException, DAOInputException {
		return execute("create", transactionId, new Work<Long>() {
			public Long run(Connection conn) throws SQLException, DAOException, DAOInputException {
				create(conn, pojo);
				// The row is written with update, not insert, so no generated id is read back. The
				// folio id is returned instead, and it is the id that get, update and delete take.
				return pojo.getFolioId();
			}
		});
	}

	private static List<Object> key(Long folioId, MultivaluedMap<String, String> queryParms) throws DAOInputException {
		// The parameter order matches every WHERE of the form FOLIO_ID = ? AND OBJECT_ID = ? AND
		// OBJECT_TYPE_ID = ?. For folio 7 with objectId=42 and objectTypeId=3, it gives [7, 42,
		// 3], with each query value parsed by toLong under its parameter name.
		return params(folioId, toLong("objectId", first(queryParms, "objectId")), toLong("objectTypeId", first(queryParms, "objectTypeId")));
	}

	@Override
	public RelatedObject get(final Long id, final MultivaluedMap<String, String> queryParms, boolean isSummary, UUID transactionId)
			throws DAOException, DAOInputException {
		return execute("get", transactionId, new Work<RelatedObject>() {
			public RelatedObject run(Connection conn) throws SQLException, DAOException, DAOInputException {
				List<RelatedObject> found = query(conn, SELECT + " FROM CFFOLIO.FOLIO_RELATED_OBJECT R WHERE R.FOLIO_ID = ? AND R.OBJECT_ID = ?"
						+ " AND R.OBJECT_TYPE_ID = ?", key(id, queryParms), row(conn));
				if (found.isEmpty()) {
					// The not-found key names all three parts, for example "7 42 3", because the
					// folio id alone does not pick out one related object.
					throw notFound(id + " " + first(queryParms, "objectId") + " " + first(queryParms, "objectTypeId"));
				}
				return found.get(0);
			}
		});
	}

	/**
	 * Sets the permanent, suppressed and detected flags that are given.
	 */
	@Override
	public void update(final Long id, final RelatedObject pojo, final MultivaluedMap<String, String> queryParms, UUID transactionId)
			throws DAOException, DAOInputException {
		execute("update", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// The three flags come first to fill the SET placeholders, and the key is appended
				// after them for the WHERE. A null flag leaves its column unchanged through
				// COALESCE.
				List<Object> params = params(pojo.getPermanent(), pojo.getSuppressed(), pojo.getDetected());
				params.addAll(key(id, queryParms));
				if (update(conn, "UPDATE CFFOLIO.FOLIO_RELATED_OBJECT SET PERMANENT = COALESCE(?, PERMANENT), SUPPRESSED = COALESCE(?, SUPPRESSED),"
						+ " DETECTED = COALESCE(?, DETECTED) WHERE FOLIO_ID = ? AND OBJECT_ID = ? AND OBJECT_TYPE_ID = ?", params) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	@Override
	public void delete(final Long id, final MultivaluedMap<String, String> queryParms, UUID transactionId) throws DAOException, DAOInputException {
		execute("delete", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// Zero rows means there is no link for this folio, object and type.
				if (update(conn, "DELETE FROM CFFOLIO.FOLIO_RELATED_OBJECT WHERE FOLIO_ID = ? AND OBJECT_ID = ? AND OBJECT_TYPE_ID = ?",
						key(id, queryParms)) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	/**
	 * Related objects by folio, object and object type (query parameters folioId, objectId,
	 * objectTypeId).
	 */
	@Override
	public SearchResponse<RelatedObject> search(final MultivaluedMap<String, String> queryParms, final SearchRequest request, boolean isSummary,
			UUID transactionId) throws DAOException, DAOInputException {
		return execute("search", transactionId, new Work<SearchResponse<RelatedObject>>() {
			public SearchResponse<RelatedObject> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				addCondition(where, params, queryParms, "folioId", "R.FOLIO_ID", true);
				addCondition(where, params, queryParms, "objectId", "R.OBJECT_ID", true);
				addCondition(where, params, queryParms, "objectTypeId", "R.OBJECT_TYPE_ID", true);
				// Results sort by folio, then object type, then object, so the links of one folio
				// stay together.
				return search(conn, SELECT, "CFFOLIO.FOLIO_RELATED_OBJECT R", where, params, request, "R.FOLIO_ID, R.OBJECT_TYPE_ID, R.OBJECT_ID",
						row(conn));
			}
		});
	}
}
