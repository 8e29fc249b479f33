/*
 * Maps objects between their local OBJECT_ID and the key a remote system uses for them, stored in
 * CFFACT.REFERENCE_KEY and tied to an object type by stereotype through CFFACT.OBJECT_TYPE.
 * Several operations come in two forms. One borrows a pooled connection from DBManager, delegates,
 * and returns the connection in a finally block; the other runs on a caller-supplied connection
 * and closes only its own statement and result set. Lookups go remote-to-local (singly, or batched
 * through resolve) and local-to-remote, and insert adds a new mapping. SQL errors are logged with
 * the query and turned into DAOException, or into DAOInputException for constraint violations on
 * insert.
 */
package com.ibm.fci.dao.common;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.G11NUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.pojo.RemoteKeyReference;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Reads and inserts remote key references in the REFERENCE_KEY table.
 */
public class RemoteKeyReferenceDAO
{
	public static final String COPYRIGHT =
		"\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H" +
		"\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41" +
		"\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved" +
    "\n\nUS Government Users Restricted Rights - Use, duplication or" +
    "\ndisclosure restricted by GSA ADP Schedule Contract with" +
    "\nIBM Corp.\n\n";

	private static final String CLS = RemoteKeyReferenceDAO.class.getName();
	private static final String PKG = RemoteKeyReferenceDAO.class.getPackage().getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

	/**
	 * Message key looked up through G11NUtils to name the object kind in the constraint violation
	 * error raised by insert.
	 */
	private static final String OBJECT_TYPE_STRING = "OBJECT_TYPE_REMOTE_KEY";

	/**
	 * Pooled-connection form of getLocalObjectId. The SQLException caught here can only come from
	 * obtaining the connection, because the delegate converts its own SQL errors to DAOException.
	 * returnConnection runs even when getConnection failed and conn is still null.
	 */
	public static RemoteKeyReference getLocalObjectid(String objectType, Long remoteSysId, String remoteKey)
			throws DAOException
	{
		final String methodName = "getLocalObjectId";

		Connection conn = null;
		try
		{
			conn = DBManager.getConnection();
			return getLocalObjectId(conn, objectType, remoteSysId, remoteKey);
		}
		catch (SQLException e)
		{
			Utils.logException(_logger, CLS, "getLocalObjectId", null, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		finally
		{
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Finds the mapping for a remote key from a given remote system and object type stereotype;
	 * all three must match, and only the first matching row is read. Returns null when no row
	 * matches.
	 */
	public static RemoteKeyReference getLocalObjectId(Connection conn, String objectType, Long remoteSysId,
			String remoteKey) throws DAOException
	{
		final String methodName = "getLocalObjectId";

		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, "getLocalObjectId", new Object[] { conn, objectType, remoteSysId, remoteKey });

		RemoteKeyReference referenceMapping = null;

		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		String query = null;

		try
		{
			// Joins REFERENCE_KEY to OBJECT_TYPE so callers pass the type's stereotype instead of
			// its numeric OBJECT_TYPE_ID. The three parameters are bound in the order remote key,
			// system id, stereotype.
			query = "SELECT RK.OBJECT_ID, RK.SYSTEM_ID, RK.REMOTE_KEY, OT.STEREOTYPE " + "FROM "
					+ "CFFACT.REFERENCE_KEY RK , CFFACT.OBJECT_TYPE OT "
					+ "WHERE RK.REMOTE_KEY= ? and RK.SYSTEM_ID = ? and " + "RK.OBJECT_TYPE_ID = OT.OBJECT_TYPE_ID AND "
					+ "OT.STEREOTYPE = ? ";

			prepStmt = conn.prepareStatement(query);
			int pos = 1;
			DBManager.setString(prepStmt, pos++, remoteKey);
			DBManager.setLong(prepStmt, pos++, remoteSysId);
			DBManager.setString(prepStmt, pos++, objectType);

			rs = prepStmt.executeQuery();

			if (rs.next())
			{
				pos = 1;

				referenceMapping = new RemoteKeyReference();
				referenceMapping.setObjectId(DBManager.getLong(rs, pos++));
				referenceMapping.setSystemId(DBManager.getLong(rs, pos++));
				referenceMapping.setRemoteKey(DBManager.getString(rs, pos++));
				referenceMapping.setObjectType(DBManager.getString(rs, pos++));
			}
		}
		catch (java.sql.SQLDataException e)
		{
			// A data exception, such as a value the database cannot convert, is logged but not
			// rethrown, so the caller receives null exactly as when no row matches.
			Utils.logException(_logger, CLS, "getLocalObjectId", query, e);
		}
		catch (SQLException e)
		{
			Utils.logException(_logger, CLS, "getLocalObjectId", query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		finally
		{
			DBManager.close(rs);
			DBManager.close(prepStmt);
		}

		_logger.exiting(CLS, "getLocalObjectId", referenceMapping);
		return referenceMapping;
	}


	/**
	 * Pooled-connection form of getRemoteKey, with the same connection handling as
	 * getLocalObjectid.
	 */
	public static RemoteKeyReference getRemoteKey(Long objectId, String objectType) throws DAOException
	{
		final String methodName = "getRemoteKey";

		Connection conn = null;
		try
		{
			conn = DBManager.getConnection();
			return getRemoteKey(conn, objectId, objectType);
		}
		catch (SQLException e)
		{
			Utils.logException(_logger, CLS, "getRemoteKey", null, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		finally
		{
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Reverse lookup from a local object id and type stereotype to the remote key and remote
	 * system id. The result carries only those two fields and is null when no row matches. If
	 * several remote systems map the same object, only the first row is used.
	 */
	public static RemoteKeyReference getRemoteKey(Connection conn, Long objectId, String objectType) throws DAOException
	{
		final String methodName = "getRemoteKey";

		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, "getRemoteKey", new Object[] { conn, objectId, objectType });

		// initialize result
		RemoteKeyReference result = null;

		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		String query = null;

		try
		{
			query = "SELECT RK.REMOTE_KEY, RK.SYSTEM_ID FROM CFFACT.REFERENCE_KEY RK, "
					+ "CFFACT.OBJECT_TYPE OT WHERE RK.OBJECT_ID = ? and OT.STEREOTYPE = ? "
					+ "and RK.OBJECT_TYPE_ID= OT.OBJECT_TYPE_ID  ";
					
			prepStmt = conn.prepareStatement(query);
			int pos = 1;
			DBManager.setLong(prepStmt, pos++, objectId);
			DBManager.setString(prepStmt, pos++, objectType);

			rs = prepStmt.executeQuery();

			if (rs.next())
			{
				result = new RemoteKeyReference();

				result.setRemoteKey(rs.getString(1));
				// Reads the column directly rather than through DBManager, so a SQL NULL system id
				// becomes 0, as JDBC getLong defines.
				result.setSystemId(rs.getLong(2));
			}
		}
		catch (SQLException e)
		{
			Utils.logException(_logger, CLS, "getRemoteKey", query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		finally
		{
			DBManager.close(rs);
			DBManager.close(prepStmt);
		}

		_logger.exiting(CLS, "getRemoteKey", result);
		return result;
	}

	/**
	 * Stores a new mapping on the caller's connection. The locale is used only to localize the
	 * object-type word in the constraint violation message.
	 */
	public static void insert(Connection conn, ULocale locale, Long objectId, Long remoteSystemId, String objectType, String remoteKey)
		throws DAOException, DAOInputException
	{
		final String methodName = "insert";

		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, "insert", new Object[] { conn, locale, objectId, remoteSystemId, objectType, remoteKey });

		PreparedStatement prepStmt = null;
		String query = null;

		try
		{
			// The scalar subquery turns the stereotype into OBJECT_TYPE_ID within the same
			// statement. If no type has that stereotype, the subquery yields NULL for that column.
			query = "INSERT INTO CFFACT.REFERENCE_KEY (OBJECT_ID, SYSTEM_ID, OBJECT_TYPE_ID, REMOTE_KEY) "
				+ "VALUES (?, ?, (SELECT OBJECT_TYPE_ID FROM CFFACT.OBJECT_TYPE WHERE STEREOTYPE = ?), ? )";

			prepStmt = conn.prepareStatement(query);

			int pos = 1;
			DBManager.setLong(prepStmt, pos++, objectId);
			DBManager.setLong(prepStmt, pos++, remoteSystemId);
			DBManager.setString(prepStmt, pos++, objectType);
			DBManager.setString(prepStmt, pos++, remoteKey);

			prepStmt.executeUpdate();
		}
		catch (SQLIntegrityConstraintViolationException e)
		{
			Utils.logException(_logger, CLS, "insert", query, e);
			// Constraint violations become an input error rather than a database error, with the
			// localized object-type word as the message argument.
			throw new DAOInputException(CFReason.DATABASE_CONSTRAINT_VIOLATION,
					new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
		}
		catch (SQLException e)
		{
			Utils.logException(_logger, CLS, "insert", query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		finally
		{
			DBManager.close(prepStmt);
		}

		_logger.exiting(CLS, "insert");
	}

	/**
	 * Looks up the local OBJECT_ID of each remote key and returns new
	 * references populated with the local information.
	 * 
	 * @param remoteKeys the remote keys to resolve
	 * @return one reference per remote key
	 * @throws DAOException on database or unexpected errors
	 */
	public static List<RemoteKeyReference> resolve(List<RemoteKeyReference> remoteKeys) throws DAOException
	{
		final String methodName = "resolve";
		
		Connection conn = null;
		try
		{
			conn = DBManager.getConnection();
			return resolve(conn, remoteKeys);
		}
		catch (SQLException e)
		{
			Utils.logException(_logger, CLS, "resolve", null, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		catch (DAOException e)
		{
			// A DAOException from the delegate passes through unchanged, so the generic handler
			// below does not rewrap it as UNKNOWN_ERROR.
			throw e;
		}
		catch (Exception e)
		{
			// Any other exception, such as a NullPointerException from a null element in the list,
			// is logged and reported as UNKNOWN_ERROR with its localized message.
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
		}
		finally
		{
			DBManager.returnConnection(conn);
		}

	}


	/**
	 * Resolves each remote key by re-running one prepared statement per element, returning a list
	 * of the same size and order as the input. A null or empty input returns an empty list without
	 * touching the database. Keys with no match are still returned, carrying only their remote key
	 * and system id.
	 */
	public static List<RemoteKeyReference> resolve(Connection conn, List<RemoteKeyReference> remoteKeys)
			throws DAOException
	{
		final String methodName = "resolve";

		List<RemoteKeyReference> result = new ArrayList<>();

		if (remoteKeys != null && remoteKeys.size() > 0)
		{
			PreparedStatement prepStmt = null;
			// The row-value comparison matches remote key, system id and stereotype together, the
			// same as three ANDed equalities. The setters below must bind the parameters in that
			// order.
			String query = "SELECT RK.OBJECT_ID, OT.STEREOTYPE FROM CFFACT.REFERENCE_KEY RK, "
					+ "CFFACT.OBJECT_TYPE OT "
					+ "WHERE (RK.REMOTE_KEY, RK.SYSTEM_ID, OT.STEREOTYPE) = (?,?,?) and RK.OBJECT_TYPE_ID= OT.OBJECT_TYPE_ID  ";
					
			try
			{
				prepStmt = conn.prepareStatement(query);

				for (RemoteKeyReference rk : remoteKeys)
				{
					// clear params from previous execution
					prepStmt.clearParameters();

					int pos = 1;
					DBManager.setString(prepStmt, pos++, rk.getRemoteKey());
					DBManager.setLong(prepStmt, pos++, rk.getSystemId());
					DBManager.setString(prepStmt, pos++, rk.getObjectType());

					// execute prepared statement and update with local
					// information
					RemoteKeyReference referenceMapping = new RemoteKeyReference();
					// The copy takes the input's remote key and system id, so input references are
					// not changed here. Object id and type are set only from a matching row.
					referenceMapping.setRemoteKey(rk.getRemoteKey());
					referenceMapping.setSystemId(rk.getSystemId());

					ResultSet rs = null;
					try
					{
						rs = prepStmt.executeQuery();
						if (rs.next())
						{
							referenceMapping.setObjectId(rs.getLong(1));
							referenceMapping.setObjectType(rs.getString(2));
						}
					}
					catch (SQLDataException e)
					{
						// A data error for one key is logged and that key is still added
						// unresolved, so one bad value does not stop the batch. Any other SQL
						// error aborts the whole call.
						Utils.logException(_logger, CLS, "resolve", query, e);
					}
					finally
					{
						// Each result set is closed before the statement is executed again for the
						// next key.
						DBManager.close(rs);
					}

					result.add(referenceMapping);
				}
			}
			catch (SQLException e)
			{
				Utils.logException(_logger, CLS, "resolve", query, e);
				throw new DAOException(CFReason.DATABASE_ERROR);
			}
			finally
			{
				DBManager.close(prepStmt);
			}
		}

		return result;
	}

}
