package com.ibm.fci.dao.common;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.pojo.FolioReference;
import com.ibm.fci.dao.common.pojo.FolioReferences;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Statements the fact DAOs share. Each runs on the caller's connection and leaves the transaction to
 * the caller.
 */
public abstract class BaseDAO {

	private static final String CLS = BaseDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(BaseDAO.class.getPackage().getName());

	/**
	 * Deletes every row of the table whose column holds the id.
	 */
	protected static void deleteAll(Connection conn, String table, String column, Long id) throws DAOException {
		final String methodName = "deleteAll";
		_logger.entering(CLS, methodName, new Object[] { conn, table, column, id });

		String query = "DELETE FROM " + table + " WHERE " + column + " = ?";
		PreparedStatement st = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, id);
			st.executeUpdate();
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(st);
		}

		_logger.exiting(CLS, methodName);
	}

	/**
	 * Whether the table has a row whose id column holds the id. With forUpdate the row is locked for
	 * the rest of the transaction, so it cannot go away before the caller updates it.
	 */
	protected static boolean isExist(Connection conn, String table, String idColumn, long id, boolean forUpdate) throws DAOException {
		final String methodName = "isExist";
		_logger.entering(CLS, methodName, new Object[] { conn, table, idColumn, id, forUpdate });

		String query = "SELECT " + idColumn + " FROM " + table + " WHERE " + idColumn + " = ?" + (forUpdate ? " FOR UPDATE" : "");
		boolean result = false;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, id);
			rs = st.executeQuery();
			result = rs.next();
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}

		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * The id of the stereotype in the lookup table of the type; null for no stereotype. A stereotype
	 * the table does not hold is refused.
	 */
	protected static Long lookup(Connection conn, StereotypeLookupType type, String stereotype) throws DAOException, DAOInputException {
		if (stereotype == null) {
			return null;
		}
		GenericTypePOJO pojo = GenericTypeDAO.getByStereotype(conn, type, stereotype);
		if (pojo == null) {
			throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, stereotype, type.getTable());
		}
		return pojo.getId();
	}

	/**
	 * The id of the remote system an object comes from. A system named by its stereotype must exist,
	 * and when an id is given as well it must be that system's id; with no name the given id is
	 * returned as it is.
	 */
	protected static Long resolveRemoteIdentification(Connection conn, Long remoteSystemId, String remoteSystemName) throws DAOException, DAOInputException {
		final String methodName = "resolveRemoteIdentification";
		_logger.entering(CLS, methodName, new Object[] { conn, remoteSystemId, remoteSystemName });

		Long result = remoteSystemId;
		if (!StringUtils.isBlank(remoteSystemName)) {
			String query = "SELECT SYSTEM_ID FROM CFFACT.SYSTEM_REF WHERE STEREOTYPE = ?";
			PreparedStatement st = null;
			ResultSet rs = null;
			try {
				_logger.fine(query);
				st = conn.prepareStatement(query);
				DBManager.setString(st, 1, remoteSystemName);
				rs = st.executeQuery();
				if (!rs.next()) {
					throw new DAOInputException(CFReason.SYSTEM_REF_NOT_FOUND, remoteSystemName);
				}
				result = DBManager.getLong(rs, 1);
			} catch (SQLException e) {
				Utils.logException(_logger, CLS, methodName, query, e);
				DBManager.checkAccessFailure(e);
				throw new DAOException(CFReason.DATABASE_ERROR);
			} finally {
				DBManager.close(rs);
				DBManager.close(st);
			}
			if (remoteSystemId != null && !remoteSystemId.equals(result)) {
				throw new DAOInputException(CFReason.SYSTEM_REF_ID_CONFLICT, String.valueOf(remoteSystemId), remoteSystemName);
			}
		}

		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * The folios that hold the object as a related object, or null when there are none.
	 */
	protected static FolioReferences getFolioReferences(Connection conn, ObjectType objectType, Long id) throws DAOException {
		final String methodName = "getFolioReferences";
		_logger.entering(CLS, methodName, new Object[] { conn, objectType, id });

		String query = "SELECT F.FOLIO_ID, F.NAME FROM CFFOLIO.FOLIO_RELATED_OBJECT R INNER JOIN CFFOLIO.FOLIO F ON R.FOLIO_ID = F.FOLIO_ID "
				+ "INNER JOIN CFFACT.OBJECT_TYPE T ON R.OBJECT_TYPE_ID = T.OBJECT_TYPE_ID WHERE R.OBJECT_ID = ? AND T.STEREOTYPE = ?";
		FolioReferences result = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, id);
			DBManager.setString(st, 2, objectType.value());
			rs = st.executeQuery();
			while (rs.next()) {
				FolioReference ref = new FolioReference();
				ref.setId(DBManager.getLong(rs, 1));
				ref.setName(DBManager.getString(rs, 2));
				if (result == null) {
					result = new FolioReferences();
				}
				result.addFolioReference(ref);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}

		_logger.exiting(CLS, methodName, result);
		return result;
	}
}
