package com.ibm.fci.dao.folios;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.generic.GenericDAO;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Common part of the folio DAOs: runs their SQL on the connection of the given transaction (or, for a
 * null transaction id, in a transaction of its own) and marks the transaction failed when the work
 * throws, so that TransactionManager rolls it back. Searches page with OFFSET/FETCH and report the
 * total count of matching rows.
 */
public abstract class FolioBaseDAO<S> implements GenericDAO<S> {

	private static final String CLS = FolioBaseDAO.class.getName();
	protected static final CFMLogger _logger = CFMLogger.getLogger(FolioBaseDAO.class.getPackage().getName());

	/**
	 * One unit of SQL work on a connection.
	 */
	public interface Work<T> {
		T run(Connection conn) throws SQLException, DAOException, DAOInputException;
	}

	/**
	 * Reads one row of a result set.
	 */
	protected interface Row<T> {
		T read(ResultSet rs) throws SQLException, DAOException, DAOInputException;
	}

	/**
	 * Reads the first column as a long.
	 */
	protected static final Row<Long> LONG = new Row<Long>() {
		public Long read(ResultSet rs) throws SQLException {
			return rs.getLong(1);
		}
	};

	public static <T> T execute(String methodName, UUID transactionId, Work<T> work) throws DAOException, DAOInputException {
		if (transactionId == null) {
			UUID localTransactionId = TransactionManager.getInstance().startTransaction();
			try {
				return execute(methodName, localTransactionId, work);
			} finally {
				TransactionManager.getInstance().endTransaction(localTransactionId);
			}
		}
		boolean success = false;
		try {
			T result = work.run(TransactionManager.getInstance().getConnection(transactionId));
			success = true;
			return result;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			TransactionManager.getInstance().updateTransactionState(transactionId, success);
		}
	}

	protected static void setParameters(PreparedStatement ps, List<?> params) throws SQLException {
		int pos = 1;
		for (Object param : params) {
			ps.setObject(pos++, param);
		}
	}

	protected static <T> List<T> query(Connection conn, String sql, List<?> params, Row<T> row) throws SQLException, DAOException, DAOInputException {
		_logger.fine(sql);
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<T> result = new ArrayList<T>();
		try {
			ps = conn.prepareStatement(sql);
			setParameters(ps, params);
			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(row.read(rs));
			}
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		return result;
	}

	protected static int update(Connection conn, String sql, List<?> params) throws SQLException {
		_logger.fine(sql);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			setParameters(ps, params);
			return ps.executeUpdate();
		} finally {
			DBManager.close(ps);
		}
	}

	/**
	 * Runs an insert and returns the key the database generated for the new row.
	 */
	protected static Long insert(Connection conn, String sql, List<?> params) throws SQLException {
		_logger.fine(sql);
		PreparedStatement ps = null;
		ResultSet keys = null;
		try {
			ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			setParameters(ps, params);
			ps.executeUpdate();
			keys = ps.getGeneratedKeys();
			return keys.next() ? keys.getLong(1) : null;
		} finally {
			DBManager.close(keys);
			DBManager.close(ps);
		}
	}

	/**
	 * Runs a search: the rows of select + where (one page of them, in the given order) and the count
	 * of all matching rows.
	 */
	protected static <T> SearchResponse<T> search(Connection conn, String select, String from, StringBuilder where, List<Object> params,
			SearchRequest request, String orderBy, Row<T> row) throws SQLException, DAOException, DAOInputException {
		Long number = null;
		Long offset = null;
		if (request != null && request.getPage() != null) {
			number = request.getPage().getNumber();
			offset = request.getPage().getOffset();
		}
		String condition = where.length() == 0 ? "" : " WHERE " + where;
		StringBuilder sql = new StringBuilder(select).append(" FROM ").append(from).append(condition).append(" ORDER BY ").append(orderBy);
		List<Object> pageParams = new ArrayList<Object>(params);
		if (offset != null) {
			sql.append(" OFFSET ? ROWS");
			pageParams.add(offset);
		}
		if (number != null) {
			// One row more than the page is read to tell whether more data follows.
			sql.append(" FETCH FIRST ? ROWS ONLY");
			pageParams.add(number + 1);
		}
		List<T> data = query(conn, sql.toString(), pageParams, row);
		SearchResponse<T> response = new SearchResponse<T>();
		if (number != null && data.size() > number) {
			data = new ArrayList<T>(data.subList(0, number.intValue()));
			response.setMoreDataAvailable(true);
		}
		response.setData(data);
		List<Long> count = query(conn, "SELECT COUNT(*) FROM " + from + condition, params, LONG);
		response.setTotalResults(count.get(0));
		return response;
	}

	/**
	 * The sort of the request as an ORDER BY list over the given columns of the allowed fields, or
	 * the default order.
	 */
	protected static String orderBy(SearchRequest request, Map<String, String> columns, String defaultOrder) throws DAOInputException {
		if (request == null || request.getSort() == null || request.getSort().getFields() == null || request.getSort().getFields().isEmpty()) {
			return defaultOrder;
		}
		String direction = request.getSort().getOrder() == null ? "ASC" : request.getSort().getOrder().getDirection();
		StringBuilder sb = new StringBuilder();
		for (String field : request.getSort().getFields()) {
			String column = columns.get(field);
			if (column == null) {
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, "sort", field);
			}
			sb.append(sb.length() == 0 ? "" : ", ").append(column).append(' ').append(direction);
		}
		return sb.append(", ").append(defaultOrder).toString();
	}

	/**
	 * Adds "column = ?" for the first value of the parameter, or "column IN (?, ...)" for all its
	 * values, when the parameter is given.
	 */
	protected static void addCondition(StringBuilder where, List<Object> params, MultivaluedMap<String, String> queryParms, String name,
			String column, boolean numeric) throws DAOInputException {
		if (queryParms == null || queryParms.get(name) == null || queryParms.get(name).isEmpty()) {
			return;
		}
		List<String> values = queryParms.get(name);
		where.append(where.length() == 0 ? "" : " AND ").append(column).append(values.size() == 1 ? " = ?" : " IN (");
		for (int i = 0; i < values.size(); i++) {
			if (values.size() > 1) {
				where.append(i == 0 ? "?" : ", ?");
			}
			params.add(numeric ? toLong(name, values.get(i)) : values.get(i));
		}
		if (values.size() > 1) {
			where.append(")");
		}
	}

	protected static Long toLong(String name, String value) throws DAOInputException {
		try {
			return Long.valueOf(value);
		} catch (NumberFormatException e) {
			throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, name, value);
		}
	}

	protected static String first(MultivaluedMap<String, String> queryParms, String name) {
		return queryParms == null ? null : queryParms.getFirst(name);
	}

	/**
	 * The id of a lookup value given by id or by stereotype; null when neither is given. An unknown
	 * id or stereotype is an input error.
	 */
	public static Long resolveId(Connection conn, StereotypeLookupType type, GenericType value) throws DAOException, DAOInputException {
		if (value == null || (value.getId() == null && value.getStereotype() == null)) {
			return null;
		}
		GenericTypePOJO found = value.getId() != null ? GenericTypeDAO.getByID(conn, type, value.getId())
				: GenericTypeDAO.getByStereotype(conn, type, value.getStereotype());
		if (found == null) {
			throw new DAOInputException(CFReason.STEREOTYPE_NO_MATCHING_ID_FOR_TYPE,
					value.getId() != null ? String.valueOf(value.getId()) : value.getStereotype(), type.name());
		}
		value.setId(found.getId());
		return found.getId();
	}

	/**
	 * A lookup value read from an id column, or null.
	 */
	public static GenericType lookup(Connection conn, StereotypeLookupType type, Long id) throws DAOException {
		if (id == null) {
			return null;
		}
		GenericTypePOJO found = GenericTypeDAO.getByID(conn, type, id);
		return found == null ? null : new GenericType(found, type);
	}

	protected static Long getLong(ResultSet rs, String column) throws SQLException {
		return DBManager.getLong(rs, column);
	}

	protected static List<Object> params(Object... values) {
		List<Object> list = new ArrayList<Object>();
		for (Object value : values) {
			list.add(value);
		}
		return list;
	}

	protected static DAOInputException notFound(Object id) {
		return new DAOInputException(CFReason.BASE_INVALID_OBJECT, String.valueOf(id));
	}
}
