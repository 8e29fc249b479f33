/*
 * Records assessed values against folios, keeping the assessment type as its stereotype text
 * rather than as an id. The shared SELECT and ROW map columns by position into ValueAssessment
 * objects. The static create takes a connection supplied by the caller, and the public create
 * wraps it in execute. Updates change only the assessed value, and delete can be limited to one
 * folio.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.folio.pojo.ValueAssessment;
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
 * The value assessments recorded on folios (CFFOLIO.FOLIO_VALUE_ASSESSMENT); the type is kept as its
 * stereotype.
 */
public class ValueAssessmentDAO extends FolioBaseDAO<ValueAssessment> {

	/**
	 * The five columns are in the order ROW reads them by position.
	 */
	static final String SELECT = "SELECT V.FOLIO_VALUE_ASSESSMENT_ID, V.FOLIO_ID, V.VALUE_ASSESSMENT_TYPE, V.ASSESSED_VALUE, V.TIMESTAMP";

	/**
	 * When the type column is null the type stays null; otherwise a GenericType holds only the
	 * stereotype for the VALUE_ASSESSMENT_TYPE lookup, with no id.
	 */
	static final Row<ValueAssessment> ROW = new Row<ValueAssessment>() {
		public ValueAssessment read(ResultSet rs) throws SQLException {
			ValueAssessment pojo = new ValueAssessment();
			pojo.setId(rs.getLong(1));
			pojo.setFolioId(rs.getLong(2));
			if (rs.getString(3) != null) {
				GenericType type = new GenericType();
				type.setStereotype(rs.getString(3), com.ibm.fci.dao.common.pojo.StereotypeLookupType.VALUE_ASSESSMENT_TYPE);
				pojo.setType(type);
			}
			pojo.setAssessedValue(rs.getBigDecimal(4));
			pojo.setTimestamp(rs.getTimestamp(5));
			return pojo;
		}
	};

	/**
	 * Runs on the caller's connection and stores the type's stereotype, or null when there is no
	 * type. TIMESTAMP is not in the insert, so its value is left to the database. It returns the
	 * generated id without setting it on the pojo.
	 */
	static Long create(Connection conn, ValueAssessment pojo) throws SQLException {
		return insert(conn, "INSERT INTO CFFOLIO.FOLIO_VALUE_ASSESSMENT (FOLIO_ID, VALUE_ASSESSMENT_TYPE, ASSESSED_VALUE) VALUES (?, ?, ?)",
				params(pojo.getFolioId(), pojo.getType() == null ? null : pojo.getType().getStereotype(), pojo.getAssessedValue()));
	}

	@Override
	public Long create(final ValueAssessment pojo, UUID transactionId) throws DAOException, DAOInputException {
		return execute("create", transactionId, new Work<Long>() {
			public Long run(Connection conn) throws SQLException {
				Long id = create(conn, pojo);
				// The id is set on the pojo here, not in the static create.
				pojo.setId(id);
				return id;
			}
		});
	}

	@Override
	public ValueAssessment get(final Long id, MultivaluedMap<String, String> queryParms, boolean isSummary, UUID transactionId)
			throws DAOException, DAOInputException {
		return execute("get", transactionId, new Work<ValueAssessment>() {
			public ValueAssessment run(Connection conn) throws SQLException, DAOException, DAOInputException {
				List<ValueAssessment> found = query(conn, SELECT + " FROM CFFOLIO.FOLIO_VALUE_ASSESSMENT V WHERE V.FOLIO_VALUE_ASSESSMENT_ID = ?", params(id), ROW);
				if (found.isEmpty()) {
					throw notFound(id);
				}
				return found.get(0);
			}
		});
	}

	@Override
	public void update(final Long id, final ValueAssessment pojo, MultivaluedMap<String, String> queryParms, UUID transactionId)
			throws DAOException, DAOInputException {
		execute("update", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// Only the assessed value can change, and a null value keeps the current one; the
				// folio and the type stay fixed.
				if (update(conn, "UPDATE CFFOLIO.FOLIO_VALUE_ASSESSMENT SET ASSESSED_VALUE = COALESCE(?, ASSESSED_VALUE) WHERE FOLIO_VALUE_ASSESSMENT_ID = ?",
						params(pojo.getAssessedValue(), id)) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	/**
	 * Deletes the value assessment; with the query parameter folioId only when it belongs to that
	 * folio.
	 */
	@Override
	public void delete(final Long id, final MultivaluedMap<String, String> queryParms, UUID transactionId) throws DAOException, DAOInputException {
		execute("delete", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// The id condition comes first, so its parameter is the first one; addCondition
				// may append the folio condition and its value. With id 7 and folioId 3, where row
				// 7 belongs to folio 4, nothing is deleted and not found is thrown, as for a
				// missing id.
				StringBuilder where = new StringBuilder("FOLIO_VALUE_ASSESSMENT_ID = ?");
				List<Object> params = params(id);
				addCondition(where, params, queryParms, "folioId", "FOLIO_ID", true);
				if (update(conn, "DELETE FROM CFFOLIO.FOLIO_VALUE_ASSESSMENT WHERE " + where, params) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	/**
	 * Value assessments by folio (query parameter folioId).
	 */
	@Override
	public SearchResponse<ValueAssessment> search(final MultivaluedMap<String, String> queryParms, final SearchRequest request, boolean isSummary,
			UUID transactionId) throws DAOException, DAOInputException {
		return execute("search", transactionId, new Work<SearchResponse<ValueAssessment>>() {
			public SearchResponse<ValueAssessment> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				// Without folioId the search is not limited to one folio.
				addCondition(where, params, queryParms, "folioId", "V.FOLIO_ID", true);
				return search(conn, SELECT, "CFFOLIO.FOLIO_VALUE_ASSESSMENT V", where, params, request, "V.FOLIO_VALUE_ASSESSMENT_ID", ROW);
			}
		});
	}
}
