/*
 * Reads reason-alerted type rows, each joined to its fraud assessment context, into
 * GenericTypePOJO objects: either all rows or the first one matching a stereotype. Both methods
 * build the same SELECT text. When a locale yields a language table name, they add a sixth column
 * from that table whose non-blank value replaces the base NAME. The caller supplies and keeps the
 * connection; only the statement and result set are closed here. SQL failures are logged with the
 * query text, passed to DBManager.checkAccessFailure, then rethrown as a DAOException with
 * DATABASE_ERROR.
 */
package com.ibm.fci.dao.common;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.types.TypeCodeDAO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Reads reason alerted types, with optionally localized names.
 */
public class ReasonAlertedDAO
{
	public static final String COPYRIGHT =
		"\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H" +
		"\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41" +
		"\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved" +
    "\n\nUS Government Users Restricted Rights - Use, duplication or" +
    "\ndisclosure restricted by GSA ADP Schedule Contract with" +
    "\nIBM Corp.\n\n";

	private static final String CLS = ReasonAlertedDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(ReasonAlertedDAO.class.getPackage().getName());


	/**
	 * Returns every row of the reason alerted type table in whatever order the database yields,
	 * since no ORDER BY is added. An empty table gives an empty list, not null.
	 */
	public static List<GenericTypePOJO> getAll(Connection conn, ULocale locale, StereotypeLookupType lookupType) throws DAOException
	{
		final String methodName = "getAll";

		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, "getAll", new Object[] { conn, locale });

		// A null table name, whether from a null locale or from the lookup, turns off both the
		// extra column and the extra join. The row reader must therefore test the same flag before
		// reading a sixth column.
		String tableName = (locale == null) ? null 
			: TypeCodeDAO.getLangTableName(conn, locale);

		List<GenericTypePOJO> results = new ArrayList<>();

		// create the SQL
		PreparedStatement st = null;
		ResultSet rs = null;

		StringBuilder sb = new StringBuilder(200);
		sb.append("SELECT A.REASON_ALERTED_TYPE_ID, A.STEREOTYPE, A.ORDER, C.STEREOTYPE, A.NAME ");
		if (tableName != null)
		{
			sb.append(", B.NAME  ");
		}		
		sb.append(" FROM CFFOLIO.REASON_ALERTED_TYPE A ");
		// The outer join keeps reason types that have no context; for those rows the context
		// stereotype column is SQL NULL.
		sb.append(" LEFT OUTER JOIN CFFACT.FRAUD_ASSESSMENT_CONTEXT C ON A.CONTEXT_ID = C.CONTEXT_ID ");
		if (tableName != null)
		{
			// The language table is filtered to codes whose SOURCE names the reason alerted table,
			// so code ids from other sources cannot match a reason type id. The table name is
			// concatenated into the SQL because identifiers cannot be bound as parameters.
			sb.append(" LEFT OUTER JOIN (SELECT C.CODE_ID, C.NAME FROM ").append(tableName).append(" C WHERE C.SOURCE = 'CFFOLIO.REASON_ALERTED_TYPE' ) AS B ON A.REASON_ALERTED_TYPE_ID = B.CODE_ID ");
		}

		String query = sb.toString();

		try
		{
			_logger.fine(query);
			st = conn.prepareStatement(query);
			rs = st.executeQuery();

			while (rs.next())
			{
				/*
				 * SELECT A.REASON_ALERTED_TYPE_ID, A.STEREOTYPE, A.ORDER,
				 * C.STEREOTYPE, A.NAME
				 */

				int pos = 1;
				GenericTypePOJO result = new GenericTypePOJO();
				result.setId(DBManager.getLong(rs, pos++));
				result.setStereotype(DBManager.getString(rs, pos++));
				result.setOrder(DBManager.getInt(rs, pos++));
				// Column 4 is the context's stereotype, stored as additional data; the type's own
				// stereotype is column 2.
				result.setAdditionalData(DBManager.getString(rs, pos++));
				result.setName(DBManager.getString(rs, pos++));

				if (tableName != null)
				{
					// Column 6 exists only when the join was added. A row with NAME 'Velocity' and
					// a blank localized name keeps 'Velocity', while a non-blank localized name
					// overwrites it.
					String n = DBManager.getString(rs, pos++);
					if (!StringUtils.isBlank(n))
						result.setName(n);
				}

				results.add(result);
			}

		}
		catch (SQLException e)
		{
			Utils.logException(_logger, CLS, "getAll", query, e);
			
			// If checkAccessFailure throws, that exception replaces the generic DATABASE_ERROR
			// built on the next line.
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		finally
		{
			DBManager.close(rs);
			DBManager.close(st);
		}

		_logger.exiting(CLS, "getAll", results);
		return results;
	}

	/**
	 * Returns the reason alerted type whose own stereotype equals the argument, or null when no
	 * row matches. The SQL is the same as in getAll, plus a bound WHERE clause.
	 */
	public static GenericTypePOJO get(Connection conn, ULocale locale, String stereotype) throws DAOException
	{
		final String methodName = "get";
		
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, "get", new Object[] { conn, locale, stereotype });

		String tableName = (locale == null) ? null 
			: TypeCodeDAO.getLangTableName(conn, locale);

		GenericTypePOJO result = null;

		// create the SQL
		PreparedStatement st = null;
		ResultSet rs = null;

		StringBuilder sb = new StringBuilder(200);
		sb.append("SELECT A.REASON_ALERTED_TYPE_ID, A.STEREOTYPE, A.ORDER, C.STEREOTYPE, A.NAME ");
		if (tableName != null)
		{
			sb.append(", B.NAME  ");
		}
		sb.append(" FROM CFFOLIO.REASON_ALERTED_TYPE A ");
		sb.append(" LEFT OUTER JOIN CFFACT.FRAUD_ASSESSMENT_CONTEXT C ON A.CONTEXT_ID = C.CONTEXT_ID ");
		if (tableName != null)
		{
			sb.append(" LEFT OUTER JOIN (SELECT C.CODE_ID, C.NAME FROM ").append(tableName).append(" C WHERE C.SOURCE = 'CFFOLIO.REASON_ALERTED_TYPE' ) AS B ON A.REASON_ALERTED_TYPE_ID = B.CODE_ID ");
		}
		sb.append(" WHERE A.STEREOTYPE = ?");

		String query = sb.toString();

		try
		{
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setString(st, 1, stereotype);
			rs = st.executeQuery();

			// only the first row is used
			while (rs.next())
			{
				/*
				 * SELECT A.REASON_ALERTED_TYPE_ID, A.STEREOTYPE, A.ORDER,
				 * C.STEREOTYPE, A.NAME
				 */

				int pos = 1;
				result = new GenericTypePOJO();
				result.setId(DBManager.getLong(rs, pos++));
				result.setStereotype(DBManager.getString(rs, pos++));
				result.setOrder(DBManager.getInt(rs, pos++));
				result.setAdditionalData(DBManager.getString(rs, pos++));
				result.setName(DBManager.getString(rs, pos++));

				if (tableName != null)
				{
					String n = DBManager.getString(rs, pos++);
					if (!StringUtils.isBlank(n))
						result.setName(n);
				}

				// Leaving after the first row means that, if several rows share the stereotype,
				// database order decides which one is returned.
				break;
			}

		}
		catch (SQLException e)
		{
			Utils.logException(_logger, CLS, "get", query, e);
			
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		finally
		{
			DBManager.close(rs);
			DBManager.close(st);
		}

		_logger.exiting(CLS, "get", result);
		return result;
	}

}
