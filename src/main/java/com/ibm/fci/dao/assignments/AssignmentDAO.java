/*
 * Reads assignments with SQL built at run time from a map of column names to filter values. The
 * paged get builds the WHERE clause together with a list of bind values, adds ORDER BY and
 * optional paging, and runs the query inside a TransactionManager transaction. getByFolio runs a
 * fixed query on a connection the caller supplies. Both pass their SQL to query, which binds the
 * values in order and turns each row into an Assignment.
 */
package com.ibm.fci.dao.assignments;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.TimeRange;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.assignment.pojo.Assignment;
import com.ibm.fci.dao.common.pojo.SearchResponse;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folios.FolioBaseDAO;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Reads the assignments (CFFOLIO.ASSIGNMENT). The search parameters are named after the columns:
 * ASSIGNMENT_ID, FOLIO_ID, ASSIGNEE (a name or a list of names), IS_COMPLETE (0 or 1), REQUESTER and
 * DUE_TIMESTAMP (null for none, or a TimeRange).
 */
public class AssignmentDAO {

	private static final String CLS = AssignmentDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(AssignmentDAO.class.getPackage().getName());

	/**
	 * query reads the columns by position, so this column order must match the indices used there.
	 */
	static final String SELECT = "SELECT A.ASSIGNMENT_ID, A.FOLIO_ID, A.ASSIGNEE, A.REQUESTER, A.DESCRIPTION, A.ASSIGNMENT_TYPE_ID,"
			+ " A.ASSIGNMENT_PRIORITY_TYPE_ID, A.DUE_TIMESTAMP, A.TIMESTAMP, A.IS_COMPLETE, A.IS_READ, A.IS_AUTOMATIC FROM CFFOLIO.ASSIGNMENT A";

	/**
	 * The assignment with the given id, or null.
	 */
	public static Assignment get(ULocale locale, Long id) throws DAOException, DAOInputException {
		// Filters on the id alone with no paging; a null id turns into the clause A.ASSIGNMENT_ID
		// IS NULL.
		Map<String, Object> parameters = new java.util.HashMap<String, Object>();
		parameters.put("ASSIGNMENT_ID", id);
		return get(locale, parameters).get(0);
	}

	public static SearchResponse<Assignment> get(ULocale locale, Map<String, Object> parameters) throws DAOException, DAOInputException {
		// No paging, no sort field and ascending order, so rows come back sorted by ASSIGNMENT_ID
		// only.
		return get(locale, parameters, null, null, null, true);
	}

	/**
	 * The assignments matching all given parameters, sorted by the given column (then by id), a page
	 * of count rows after offset rows when both are given.
	 */
	public static SearchResponse<Assignment> get(ULocale locale, Map<String, Object> parameters, Long offset, Long count, String sortField,
			boolean ascending) throws DAOException, DAOInputException {
		final String methodName = "get";
		_logger.entering(CLS, methodName, new Object[] { parameters, offset, count, sortField, ascending });

		StringBuilder sql = new StringBuilder(SELECT);
		List<Object> params = new ArrayList<Object>();
		String and = " WHERE ";
		// Each key is appended as a column name and each value picks the clause form. Markers and
		// bind values are added in the same step, so they stay in order, and the map's iteration
		// order sets the clause order.
		for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
			String column = "A." + parameter.getKey();
			Object value = parameter.getValue();
			if (value == null) {
				sql.append(and).append(column).append(" IS NULL");
			} else if (value instanceof TimeRange) {
				TimeRange range = (TimeRange) value;
				sql.append(and).append(column).append(" IS NOT NULL");
				if (range.beginning != null) {
					sql.append(" AND ").append(column).append(" >= ?");
					params.add(new Timestamp(range.beginning.getTimeInMillis()));
				}
				if (range.end != null) {
					sql.append(" AND ").append(column).append(" <= ?");
					params.add(new Timestamp(range.end.getTimeInMillis()));
				}
			} else if (value instanceof Collection) {
				sql.append(and).append(column).append(" IN (");
				String separator = "";
				for (Object item : (Collection<?>) value) {
					sql.append(separator).append("?");
					params.add(item);
					separator = ", ";
				}
				sql.append(")");
			} else if ("IS_COMPLETE".equals(parameter.getKey())) {
				sql.append(and).append(column).append(" = ?");
				params.add(((Number) value).intValue() != 0);
			} else {
				sql.append(and).append(column).append(" = ?");
				params.add(value);
			}
			and = " AND ";
		}
		// ASSIGNMENT_ID is always the last sort key, so rows that tie on sortField come back in a
		// fixed order from page to page.
		sql.append(" ORDER BY ");
		if (sortField != null) {
			sql.append("A.").append(sortField).append(ascending ? " ASC, " : " DESC, ");
		}
		sql.append("A.ASSIGNMENT_ID");
		// Paging applies only when both offset and count are given, and one extra row is fetched
		// to detect more data. With offset 20 and count 10, up to 11 rows are fetched; if 11 come
		// back, the last is dropped and moreDataAvailable is set.
		if (offset != null && count != null) {
			sql.append(" OFFSET ? ROWS FETCH FIRST ? ROWS ONLY");
			params.add(offset);
			params.add(count + 1);
		}

		SearchResponse<Assignment> response = new SearchResponse<Assignment>();
		// endTransaction runs in finally even when the query throws; the exiting log line is
		// written only on success.
		UUID transactionId = TransactionManager.getInstance().startTransaction();
		try {
			List<Assignment> data = query(TransactionManager.getInstance().getConnection(transactionId), sql.toString(), params);
			if (count != null && offset != null && data.size() > count) {
				data = new ArrayList<Assignment>(data.subList(0, count.intValue()));
				response.setMoreDataAvailable(true);
			}
			response.setData(data);
		} finally {
			TransactionManager.getInstance().endTransaction(transactionId);
		}
		_logger.exiting(CLS, methodName, response);
		return response;
	}

	/**
	 * The assignments of a folio, read on the given connection.
	 */
	public static List<Assignment> getByFolio(Connection conn, Long folioId) throws DAOException {
		// The caller owns conn and any transaction around it; nothing here opens or closes it.
		List<Object> params = new ArrayList<Object>();
		params.add(folioId);
		return query(conn, SELECT + " WHERE A.FOLIO_ID = ? ORDER BY A.ASSIGNMENT_ID", params);
	}

	static List<Assignment> query(Connection conn, String sql, List<Object> params) throws DAOException {
		final String methodName = "query";
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Assignment> result = new ArrayList<Assignment>();
		try {
			_logger.fine(sql);
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				Assignment assignment = new Assignment();
				// rs.getLong gives 0 for SQL NULL, while the nullable folio and type ids go
				// through DBManager.getLong.
				assignment.setId(rs.getLong(1));
				assignment.setFolioId(DBManager.getLong(rs, 2));
				assignment.setAssignee(rs.getString(3));
				assignment.setRequester(rs.getString(4));
				assignment.setDescription(rs.getString(5));
				assignment.setType(FolioBaseDAO.lookup(conn, StereotypeLookupType.ASSIGNMENT_TYPE, DBManager.getLong(rs, 6)));
				assignment.setPriority(FolioBaseDAO.lookup(conn, StereotypeLookupType.ASSIGNMENT_PRIORITY_TYPE, DBManager.getLong(rs, 7)));
				assignment.setDueTimestamp(rs.getTimestamp(8));
				assignment.setTimestamp(rs.getTimestamp(9));
				// rs.getBoolean returns false for SQL NULL, so these flags are never left null.
				assignment.setComplete(rs.getBoolean(10));
				assignment.setRead(rs.getBoolean(11));
				assignment.setAutomatic(rs.getBoolean(12));
				result.add(assignment);
			}
		} catch (SQLException e) {
			// The SQLException is logged with the SQL text and replaced by a DAOException carrying
			// only DATABASE_ERROR.
			Utils.logException(_logger, CLS, methodName, sql, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// The result set is closed before its statement; the connection stays open for the
			// caller.
			DBManager.close(rs);
			DBManager.close(ps);
		}
		return result;
	}
}
