/*
 * Reads the metadata element rows whose SYSTEM_ID is -2 as GenericTypePOJOs. QUALIFIED_IDENTIFIER
 * becomes the stereotype and NAME the name. When a locale yields a language table, that table is
 * left-outer-joined on the element id, so untranslated elements still appear, and a non-blank
 * translated name replaces the base name. getAll returns every such row ordered by identifier; get
 * returns the one matching a stereotype. Callers own the connection: only the statement and result
 * set are closed here.
 */
package com.ibm.fci.dao.data_import;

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

public class MetadataElementTranslationDAO
{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	private static final String CLS = MetadataElementTranslationDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(MetadataElementTranslationDAO.class.getPackage().getName());


	/**
	 * Returns an empty list, never null, when no rows match. The lookupType argument does not
	 * change the query.
	 */
	public static List<GenericTypePOJO> getAll( Connection conn, ULocale locale, StereotypeLookupType lookupType ) throws DAOException
	{
		final String methodName = "getAll";
		if ( _logger.isLoggable(Level.FINER) )
			_logger.entering(CLS, methodName, new Object [] { conn, locale });

		// tableName is null when there is no locale or when the lookup yields no table, and both
		// cases build the plain query without the join.
		String tableName = locale == null ? null : TypeCodeDAO
				.getLangTableName(conn, locale);

		List<GenericTypePOJO> results = new ArrayList<GenericTypePOJO>();

		PreparedStatement st = null;
		ResultSet rs = null;
		StringBuilder sb = new StringBuilder( 200 );
		
		// SELECT A.METADATA_ELEMENT_ID, A.QUALIFIED_IDENTIFIER, A.NAME FROM CFCONFIG.METADATA_ELEMENT A
		sb.append("SELECT A.METADATA_ELEMENT_ID, A.QUALIFIED_IDENTIFIER, A.NAME ");
		
		//   , B.NAME FROM CFCONFIG.METADATA_ELEMENT A
		if ( tableName != null )
		{
			sb.append(", B.NAME  ");
		}
		sb.append(" FROM CFCONFIG.METADATA_ELEMENT A ");

		// LEFT OUTER JOIN (SELECT C.CODE_ID, C.NAME FROM <lang table> C WHERE C.SOURCE = 'CFCONFIG.METADATA_ELEMENT'
		//										 ) AS B ON A.METADATA_ELEMENT_ID = B.CODE_ID
		if ( tableName != null )
		{
			// The table name is concatenated into the SQL text, because JDBC can bind values but
			// not identifiers. The subquery keeps only translation rows whose SOURCE is the
			// metadata element table.
			sb.append(" LEFT OUTER JOIN (SELECT C.CODE_ID, C.NAME FROM ")
				.append(tableName).append(" C WHERE C.SOURCE = 'CFCONFIG.METADATA_ELEMENT' ) AS B ON A.METADATA_ELEMENT_ID = B.CODE_ID ");
		}
		// WHERE A.SYSTEM_ID = -2 ORDER BY A.QUALIFIED_IDENTIFIER
		sb.append(" WHERE A.SYSTEM_ID = -2 ORDER BY A.QUALIFIED_IDENTIFIER");

		String query = sb.toString();

		try
		{
			_logger.fine( query );
			st = conn.prepareStatement( query );
			rs = st.executeQuery();
			while ( rs.next() )
			{
				// pos walks columns 1 to 4, and the fourth exists only when the join was added, so
				// its read is guarded by the same tableName check. For a row (7, "varchar",
				// "Varchar", translated text), the name becomes the translated text; a null or
				// blank translation keeps "Varchar".
				int pos = 1;
				GenericTypePOJO result = new GenericTypePOJO();
				result.setId( DBManager.getLong(rs, pos++) );
				result.setStereotype( DBManager.getString( rs, pos++ ) );
				result.setName( DBManager.getString( rs, pos++ ) );
				if ( tableName != null ) 
				{
					String n = DBManager.getString( rs, pos++ );
					if ( !StringUtils.isBlank(n))
					{
						result.setName( n );
					}
				}

				results.add( result );
			}
		}
		catch (SQLException e)
		{
			// The query text is logged with the SQLException, which is then replaced by a
			// DAOException carrying only the DATABASE_ERROR reason.
			Utils.logException( _logger, CLS, methodName, query, e );
			throw new DAOException( CFReason.DATABASE_ERROR );
		}
		finally
		{
			DBManager.close( rs );
			DBManager.close( st );
		}
		_logger.exiting(CLS, methodName, results);
		return results;
	}
	
	/**
	 * Binds the stereotype to the single placeholder and reads only the first row. It returns null
	 * when nothing matches, and any further matching rows are ignored.
	 */
	public static GenericTypePOJO get( Connection conn, ULocale locale, StereotypeLookupType type,
			String stereotype ) throws DAOException
	{
		final String methodName = "get";
		if ( _logger.isLoggable(Level.FINER) )
			_logger.entering(CLS, methodName, new Object [] { conn, locale, stereotype });
			
		String tableName = locale == null ? null : TypeCodeDAO
				.getLangTableName(conn, locale);
		GenericTypePOJO result = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		StringBuilder sb = new StringBuilder( 200 );

		// SELECT A.METADATA_ELEMENT_ID, A.QUALIFIED_IDENTIFIER, A.NAME FROM CFCONFIG.METADATA_ELEMENT A
		sb.append("SELECT A.METADATA_ELEMENT_ID, A.QUALIFIED_IDENTIFIER, A.NAME ");

		//   , B.NAME FROM CFCONFIG.METADATA_ELEMENT A
		if ( tableName != null )
		{
			sb.append(", B.NAME  ");
		}
		sb.append(" FROM CFCONFIG.METADATA_ELEMENT A ");
		
		// LEFT OUTER JOIN (SELECT C.CODE_ID, C.NAME FROM <lang table> C WHERE C.SOURCE = 'CFCONFIG.METADATA_ELEMENT'
		//										 ) AS B ON A.METADATA_ELEMENT_ID = B.CODE_ID
		if ( tableName != null )
		{
			sb.append(" LEFT OUTER JOIN (SELECT C.CODE_ID, C.NAME FROM ")
				.append(tableName).append(" C WHERE C.SOURCE = 'CFCONFIG.METADATA_ELEMENT' ) AS B ON A.METADATA_ELEMENT_ID = B.CODE_ID ");
		}
		
		// WHERE A.SYSTEM_ID = -2 AND A.QUALIFIED_IDENTIFIER = ? 
		sb.append(" WHERE A.SYSTEM_ID = -2 AND A.QUALIFIED_IDENTIFIER = ?");

		String query = sb.toString();

		try
		{
			_logger.fine( query );
			st = conn.prepareStatement( query );
			DBManager.setString( st, 1, stereotype);
			rs = st.executeQuery();
			if ( rs.next() )
			{
				int pos = 1;
				result = new GenericTypePOJO();
				result.setId( DBManager.getLong(rs, pos++) );
				result.setStereotype( DBManager.getString( rs, pos++ ) );
				result.setName( DBManager.getString( rs, pos++ ) );
				if ( tableName != null )
				{
					String n = DBManager.getString( rs, pos++ );
					if ( !StringUtils.isBlank(n) )
					{
						result.setName( n );
					}	
				}
			}
		}
		catch (SQLException e)
		{
			// Failures are handled as in getAll: the query is logged, and a DAOException with
			// DATABASE_ERROR is thrown.
			Utils.logException( _logger, CLS, methodName, query, e );
			throw new DAOException( CFReason.DATABASE_ERROR );
		}
		finally
		{
			DBManager.close( rs );
			DBManager.close( st );
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

}
