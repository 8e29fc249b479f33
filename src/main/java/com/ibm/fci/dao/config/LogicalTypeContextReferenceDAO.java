/*
 * Reads and inserts links between a context, a metadata element and an object type. Each read goes
 * through the private read helper. It binds Long parameters in order, maps each row to a POJO and
 * returns a list that is empty rather than null when nothing matches. Methods without a Connection
 * argument borrow one from DBManager and return it in finally. Those that take one leave it open
 * for the caller. SQL failures are logged and rethrown as DATABASE_ERROR.
 */
package com.ibm.fci.dao.config;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.config.pojo.LogicalTypeContextReferencePOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Which logical object types (metadata elements) are used in which fraud assessment context, and
 * the fact object type each is based on (CFCONFIG.LOGICAL_TYPE_CONTEXT_REFERENCE).
 */
public class LogicalTypeContextReferenceDAO {

	private static final String CLS = LogicalTypeContextReferenceDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(LogicalTypeContextReferenceDAO.class.getPackage().getName());

	/**
	 * The trailing space lets callers append a WHERE or ORDER BY clause directly, and read maps
	 * the three columns by position in this order.
	 */
	private static final String SELECT = "SELECT CONTEXT_ID, METADATA_ELEMENT_ID, OBJECT_TYPE_ID FROM CFCONFIG.LOGICAL_TYPE_CONTEXT_REFERENCE R ";

	public static List<LogicalTypeContextReferencePOJO> getAllLogicalTypeContextReferences() throws DAOException {
		Connection conn = null;
		try {
			// Only this call can raise the SQLException caught below, since read turns its own SQL
			// failures into DAOException.
			conn = DBManager.getConnection();
			// Sorting by context, then metadata element, keeps the references of one context
			// together.
			return read(conn, "getAllLogicalTypeContextReferences", SELECT + "ORDER BY CONTEXT_ID, METADATA_ELEMENT_ID");
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, "getAllLogicalTypeContextReferences", null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Borrows a pooled connection for the overload below and returns it even when the read fails.
	 */
	public static List<LogicalTypeContextReferencePOJO> getByContextId(Long contextId) throws DAOException, DAOInputException {
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			return getByContextId(conn, contextId);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, "getByContextId", null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	public static List<LogicalTypeContextReferencePOJO> getByContextId(Connection conn, Long contextId) throws DAOException {
		// The context id binds to the single placeholder, and rows come back sorted by metadata
		// element.
		return read(conn, "getByContextId", SELECT + "WHERE CONTEXT_ID = ? ORDER BY METADATA_ELEMENT_ID", contextId);
	}

	/**
	 * The reference of a logical object type in a context, null when there is none.
	 */
	public static LogicalTypeContextReferencePOJO getById(Connection conn, Long metadataElementId, Long contextId) throws DAOException {
		// Arguments must follow placeholder order, metadataElementId first, then contextId.
		List<LogicalTypeContextReferencePOJO> list = read(conn, "getById", SELECT + "WHERE METADATA_ELEMENT_ID = ? AND CONTEXT_ID = ?",
				metadataElementId, contextId);
		// If the pair occurs more than once, the first row returned is used, and with no ORDER BY
		// that row is not fixed.
		return list.isEmpty() ? null : list.get(0);
	}

	public static void insert(LogicalTypeContextReferencePOJO ltcr) throws DAOException {
		final String methodName = "insert";
		_logger.entering(CLS, methodName, ltcr);

		String query = "INSERT INTO CFCONFIG.LOGICAL_TYPE_CONTEXT_REFERENCE (CONTEXT_ID, METADATA_ELEMENT_ID, OBJECT_TYPE_ID) VALUES (?, ?, ?)";
		Connection conn = null;
		PreparedStatement st = null;
		try {
			conn = DBManager.getConnection();
			_logger.fine(query);
			st = conn.prepareStatement(query);
			// Bind order matches the column list: context at 1, metadata element at 2, object type
			// at 3.
			DBManager.setLong(st, 1, ltcr.getContext_id());
			DBManager.setLong(st, 2, ltcr.getMetadata_element_id());
			DBManager.setLong(st, 3, ltcr.getObject_type_id());
			st.executeUpdate();
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// The statement is closed before the connection goes back to the pool.
			DBManager.close(st);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName);
	}

	/**
	 * params is a varargs array, so a query without placeholders is called with an empty array and
	 * binds nothing.
	 */
	private static List<LogicalTypeContextReferencePOJO> read(Connection conn, String methodName, String query, Long... params) throws DAOException {
		_logger.entering(CLS, methodName, params);

		List<LogicalTypeContextReferencePOJO> result = new ArrayList<LogicalTypeContextReferencePOJO>();
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			for (int i = 0; i < params.length; i++) {
				// JDBC placeholders count from 1, so params[0] goes to position 1 and params[1] to
				// position 2.
				DBManager.setLong(st, i + 1, params[i]);
			}
			rs = st.executeQuery();
			while (rs.next()) {
				LogicalTypeContextReferencePOJO ltcr = new LogicalTypeContextReferencePOJO();
				// Column positions 1 to 3 follow the SELECT constant: context, metadata element,
				// object type.
				ltcr.setContext_id(DBManager.getLong(rs, 1));
				ltcr.setMetadata_element_id(DBManager.getLong(rs, 2));
				ltcr.setObject_type_id(DBManager.getLong(rs, 3));
				result.add(ltcr);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}
}
