package com.ibm.fci.dao.bulk_load;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.TimeUtils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.utils.DAOException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Root of all bulkLoad() DAOs.
 *
 */
public class BulkDAOBase {
	public static final String			COPYRIGHT		= "\n\nLicensed Materials - Property of Example Vendor\n\n"
																+ "Example Product PID 0000-000\n\n" //$NON-NLS-1$
																+ "Example Product, Private PID 0000-001\n\n"
																+ "(C) Copyright Example Vendor 2017, 2018  All Rights Reserved\n\n"
																+ "US Government Users Restricted Rights - Use, duplication or\n"
																+ "disclosure restricted by GSA ADP Schedule Contract with\n"
																+ "Example Vendor.\n\n";

	private static final String			CLS				= BulkDAOBase.class.getName();
	private static final String			PKG				= BulkDAOBase.class.getPackage()
			.getName();
	/**
	 * One logger is shared by the whole package.
	 */
	private static final CFMLogger		_logger			= CFMLogger.getLogger(PKG);

	/**
	 * Stereotype strings. Lookups in maps from loadStereotypeMap are exact and case-sensitive.
	 */
	protected static final String		STEREOTYPE_PARTY_NAME_TYPE_LAST		= "family";				//$NON-NLS-1$
	protected static final String		STEREOTYPE_PARTY_NAME_TYPE_GIVEN	= "givenname";			//$NON-NLS-1$
	protected static final String		STEREOTYPE_PARTY_NAME_TYPE_LEGAL	= "legal";				//$NON-NLS-1$
	protected static final String		STEREOTYPE_PARTY_NAME_TYPE_MIDDLE	= "middle";				//$NON-NLS-1$
	protected static final String		STEREOTYPE_PARTY_NAME_TYPE_MAIDEN	= "maiden";				//$NON-NLS-1$
	protected static final String		STEREOTYPE_PARTY_NAME_TYPE_ALIAS	= "alias";				//$NON-NLS-1$
	protected static final String		STEREOTYPE_PARTY_NAME_TYPE_POSITION	= "position";			//$NON-NLS-1$
	protected static final String		STEREOTYPE_PARTY_NAME_TYPE_TRADING	= "tradingname";		//$NON-NLS-1$
	protected static final String		STEREOTYPE_OBJECT_TYPE_PARTY		= "party";				//$NON-NLS-1$
	protected static final String		STEREOTYPE_OBJECT_TYPE_ADDRESS		= "street_address";				//$NON-NLS-1$
	protected static final String		STEREOTYPE_ADDR_TYPE_HOME		= "home";				//$NON-NLS-1$
	protected static final String		STEREOTYPE_ADDR_TYPE_WORK		= "work";				//$NON-NLS-1$
	protected static final String		STEREOTYPE_ADDR_TYPE_ALT		= "alternate";				//$NON-NLS-1$
	protected static final String		STEREOTYPE_ADDR_TYPE_BUSINESS		= "business";				//$NON-NLS-1$

	protected static final String		STEREOTYPE_PARTY_PROP_DIVISION				= "division";			//$NON-NLS-1$
	protected static final String		STEREOTYPE_PARTY_PROP_ENTRY_TS				= "entry_timestamp";	//$NON-NLS-1$
	protected static final String		STEREOTYPE_PARTY_PROP_PAST_SUSP_FRAUD	= "past_suspected_fraud";	//$NON-NLS-1$
	protected static final String		STEREOTYPE_PARTY_PROP_PAST_CONF_FRAUD	= "past_confirmed_fraud";	//$NON-NLS-1$
	protected static final String		STEREOTYPE_PARTY_PROP_LOB				= "lob";				//$NON-NLS-1$
	protected static final String		STEREOTYPE_SPATIAL_LOCTYPE_CURRENT		= "current";			//$NON-NLS-1$
	protected static final String		STEREOTYPE_IDENT_TYPE_SSN				= "ssn";			    //$NON-NLS-1$
	protected static final String		STEREOTYPE_PROP_FORM_STRING				= "string";				//$NON-NLS-1$
	protected static final String		STEREOTYPE_PROP_FORM_INTEGER				= "integer";				//$NON-NLS-1$
	protected static final String		STEREOTYPE_PROP_FORM_DATETIME				= "datetime";				//$NON-NLS-1$
	protected static final String		STEREOTYPE_PROP_FORM_BINARY				= "binary";				//$NON-NLS-1$
	protected static final String		STEREOTYPE_PROP_FORM_FLOAT				= "float";				//$NON-NLS-1$
	protected static final String		STEREOTYPE_PROP_FORM_BOOLEAN				= "boolean";				//$NON-NLS-1$
	protected static final String		STEREOTYPE_PROP_FORM_ENUM				= "enum";				//$NON-NLS-1$
	protected static final String		STEREOTYPE_CONTACT_POINT_PRIMARY		= "primary";				//$NON-NLS-1$
	protected static final String		STEREOTYPE_CONTACT_POINT_ALTERNATE		= "alternate";			//$NON-NLS-1$
	protected static final String		STEREOTYPE_CONTACT_POINT_PHONE			= "phone";			//$NON-NLS-1$
	protected static final String		STEREOTYPE_CONTACT_POINT_WORK			= "work";			        //$NON-NLS-1$
	protected static final String		STEREOTYPE_CONTACT_POINT_CELL			= "cell";			//$NON-NLS-1$
	protected static final String		STEREOTYPE_CONTACT_POINT_COMPANY_PHONE	= "business_phone";		//$NON-NLS-1$

	/**
	 * Caps how many chained next-exceptions are logged. The head exception is not counted.
	 */
	final static int MAX_SQL_EX_LOGGED = 5; // limit the depth of the SQLExceptions on chained reporting


	/**
	 * Dump all chained SQLExeceptions until max number
	 *
	 * @param callersLogger
	 * @param cls
	 * @param sourceMethod
	 * @param e
	 */
	protected static void dumpSqlExceptions(CFMLogger callersLogger, String cls, String sourceMethod
			,SQLException e) {
		// The head exception itself is not logged here, so the caller must log it. At most five
		// chained ones follow it.
		SQLException nextEx = e;
		for (int i = 0; i < MAX_SQL_EX_LOGGED; ++i) {
			nextEx = nextEx.getNextException();
			if (nextEx != null)
				callersLogger.logp(Level.SEVERE, cls, sourceMethod, nextEx.getLocalizedMessage());
			else
				break;
		}
	}

	/**
	 * @return a prepareStatement (conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) if generated keys are wanted).
	 */
	protected static PreparedStatement prepareStatement(Connection conn, String sql, boolean wantGeneratedKeys)
			throws CFException {
		String method = "";	
		if (_logger.isLoggable(Level.FINER)) 
			_logger.entering(CLS, "", new Object[] {sql, Boolean.valueOf(wantGeneratedKeys)});
		
		PreparedStatement ps = null;
		try {
			// Generated keys are requested only when the caller will read getGeneratedKeys.
			if (wantGeneratedKeys)
				ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			else
				ps = conn.prepareStatement(sql);
			return ps;
		} 
		catch (SQLException e) {
			// The SQL text goes into the error message so a failing statement can be identified.
			throw new CFException(CFReason.BL_INTERNAL_ERR, new Object[] {"Failure on prepareStatement(" + sql + "), msg=" + e.getLocalizedMessage()});
		}
	}
	/**
	 * Allocate a new map and populate with an entry for every record in the given table.
	 *
	 * After use it should be callers responsibility to clear the HashMap before end of scope
	 * to assist GC.
	 * @param conn is an open Connection to use
	 * @param slt is the Stereotype Lookup (meta)data for the stereotype table
	 * @return the stereotype-to-id map
	 */
	protected static HashMap<String, Long> loadStereotypeMap(Connection conn, StereotypeLookupType slt) throws SQLException, DAOException {
		// An empty table gives an empty map. If two rows share a stereotype, the later row's id
		// wins.
		HashMap<String, Long> theMap = new HashMap<String, Long>();

		List<GenericTypePOJO> typeList = GenericTypeDAO.getAll(conn, slt);
		for (GenericTypePOJO gtp : typeList)
			theMap.put(gtp.getStereotype(), gtp.getId());

		return theMap;
	}
	
	/**
	 * Load all known values from the given stereotype table.
	 * 
	 * Very similar to {@link #loadStereotypeMap(Connection, StereotypeLookupType)}, but throws a 
	 * CFException instead of a DAOException or SQLException.
	 * 
	 * @param conn is an open Connection to use
	 * @param slt is the Stereotype Lookup (meta)data for the stereotype table
	 * @return the stereotype-to-id map
	 */
	public static HashMap<String, Long> loadStereoTypeTableThrowOnFailure(Connection conn, StereotypeLookupType slt)
			throws CFException {
		try {
			return loadStereotypeMap(conn, slt);
		}
		catch (DAOException | SQLException e) {
			// Both checked failures become BL_INTERNAL_ERR. The message names the exception class,
			// the table and the original message.
			throw new CFException(CFReason.BL_INTERNAL_ERR, new Object[] 
					{e.getClass().getName() + " thrown when loading stereotype table " + slt.getTable() + ". Msg=" + e.getMessage()});
		}
	}
		
	// CSV 'value extractor'
	// multiple overloads here, to minimize the number of parameters callers need to pass.
	// they differ based on if an override value is available.
	protected static String extractValue (Integer idxParam, Integer idxRow, List<String[]> rowList,
			String overrideVal) {
		// A non-null override wins, even an empty one. A null or -1 column index means the column
		// is absent and gives null. idxRow must be a valid row.
		if (overrideVal != null)
			return overrideVal;
		
		String val = null;
		if (idxParam != null && idxParam.intValue() != BulkDAOConstants.IGNORE) {
			val = rowList.get(idxRow)[idxParam];
		}
		return val;
	}
	/**
	 * Same as above, without an override.
	 */
	protected static String extractValue (Integer idxParam, Integer idxRow, List<String[]> rowList) {
		String val = null;
		if (idxParam != null && idxParam.intValue() != BulkDAOConstants.IGNORE) {
			val = rowList.get(idxRow)[idxParam];
		}
		return val;
	}
	
	/**
	 * Returns null when the token has no column or its value is empty.
	 */
	protected static final String makeServerTimestampString(String token, String[] csvValues,
			HashMap<String, Integer> mapCsv) {
		String sRet = null;
		
		Integer idx = mapCsv.get(token);
		if (idx != null) {
			String sTmp = csvValues[idx];
			if (sTmp != null && sTmp.length() > 0) {
				Timestamp t = null;
				// First preference is if this has an ISO8601 representation, parse and use it.
				// Second is to parse and use as SQL.Timestamp
				
				// An ISO8601 formatted string should have one Position Indicator ('T' separator) 
				// dividing its date and time parts.
				if (sTmp.contains("T")) { //$NON-NLS-1$
					try {
						t = TimeUtils.iso8601toServerTimestamp(token, sTmp);
					} catch (CFException e) {
						// Parse failures are logged here instead of being thrown to the caller.
						_logger.severe("Failed to parse " + sTmp + " as Timestamp for field " + token);
						e.printStackTrace();
					}
				} else {
					try {
						// JDBC String format (must be "yyyy-[m]m-[d]d hh:mm:ss[.f...]")
						t = Timestamp.valueOf(sTmp);
					} catch (IllegalArgumentException e) {
						_logger.severe("Failed to parse " + sTmp + " as Timestamp for field " + token);
						e.printStackTrace();
					}
				}
				// Output always ends in "Z".
				sRet = StringUtils.convertToISOFormat(t); // "Z" suffix included always
			}
		}
		return sRet;
	}
	
	/**
	 * Returns null only when the token has no column. Otherwise the raw value goes to
	 * TimeUtils.toDate, and its CFException propagates.
	 */
	protected static final String makeDateString(String token, String[] csvValues,
			HashMap<String, Integer> mapCsv) throws CFException {
		String sRet = null;

		Integer idx = mapCsv.get(token);
		if (idx != null) {
			String sTmp = csvValues[idx];
			sRet = TimeUtils.toISO8601(TimeUtils.toDate(token, sTmp));
		}
		return sRet;
	}

	protected static final Timestamp makeTimestamp(String token, String[] csvValues,
			HashMap<String, Integer> mapCsv) throws CFException {
		Timestamp tRet = null;
		
		Integer idx = mapCsv.get(token);
		if (idx != null) {
			String sTmp = csvValues[idx];
			if (sTmp != null && sTmp.length() > 0) {
				// The row is not known here, so -1 is reported as the row index.
				tRet  = makeTimestamp(-1, sTmp, token);
			}
		}
		return tRet;
	}
	
	/**
	 * Null or blank input gives null. ISO 8601 is tried first in UTC-only mode, then the JDBC form
	 * "yyyy-[m]m-[d]d hh:mm:ss[.f...]". If both fail, BL_INPUT_INVALID_DATA is thrown with the row
	 * index and the value.
	 */
	protected static final Timestamp makeTimestamp(int rowIdx, String sTime,
			String field) throws CFException {
		Timestamp t = null;
		if (sTime == null || sTime.trim().isEmpty())
			return t;
		try {
			// First preference is if this has an ISO8601 representation, parse and use it.
			// Second is to parse and use as SQL.Timestamp.
			// "UTC only" = true
			t = TimeUtils.iso8601toUTCTimestamp(field, sTime, true);
		} catch (CFException e1) {
			try {
				// JDBC String format (must be "yyyy-[m]m-[d]d hh:mm:ss[.f...]")
				t = Timestamp.valueOf(sTime);
			} catch (IllegalArgumentException e) {
				CFException c = new CFException(CFReason.BL_INPUT_INVALID_DATA, new Object[] {rowIdx, sTime, "Timestamp (SQL|ISO8601)"} );
				throw c.log(_logger, CLS, "makeTimestamp");
			}
		}
		
		return t;
	}
	/**
	 * Parsing follows makeTimestamp, and the result is rendered as ISO 8601 with a "Z" suffix.
	 */
	protected static final String make8601Time(int idx, String field, String sVal)
			throws CFException {
		try {
			Timestamp ts = makeTimestamp(idx, sVal, field);
			return StringUtils.convertToISOFormat(ts); // "Z" suffix always included
		}
		catch (IllegalArgumentException e) {
			CFException c = new CFException(CFReason.BL_INPUT_INVALID_DATA, new Object[] {idx, sVal, "SQL.Timestamp"} );
			throw c.log(_logger, CLS, "makeDate");
		}
	}
	protected static final Date makeDate(int idx, String sDate)
			throws CFException {
		try {
			// Only the JDBC date form "yyyy-[m]m-[d]d" is accepted. Null input also throws
			// IllegalArgumentException, so it is reported as invalid data.
			return Date.valueOf(sDate);
		}
		catch (IllegalArgumentException e) {
			CFException c = new CFException(CFReason.BL_INPUT_INVALID_DATA, new Object[] {idx, sDate, "SQL.Date"} );
			throw c.log(_logger, CLS, "makeDate");
		}
	}
	protected static final Long makeLong(int idx, String sVal)
			throws CFException {
		try {
			// NumberFormatException extends IllegalArgumentException, so null, blanks, signs in
			// odd places and values beyond the Long range all end up as BL_INPUT_INVALID_DATA.
			return Long.valueOf(sVal);
		}
		catch (IllegalArgumentException e) {
			CFException c = new CFException(CFReason.BL_INPUT_INVALID_DATA, new Object[] {idx, sVal, "Long"} );
			throw c.log(_logger, CLS, "makeLong");
		}
	}


	/**
	 * A missing column or empty value gives null. Values are not trimmed, so " 5" is rejected. The
	 * row is reported as "unknown".
	 */
	protected Long makeLong(String token, String[] csvValues, HashMap<String, Integer> mapCsv) 
			throws CFException {
		String sVal = null;
		Long lRet = null;
		
		Integer idx = mapCsv.get(token);
		if (idx != null) {
			String sTmp = csvValues[idx];
			if (sTmp != null && sTmp.length() > 0) {
				sVal = sTmp;
			}
		}
		
		if (sVal != null) {
			try {
				lRet = Long.valueOf(sVal);
			}
			catch (NumberFormatException e) {
				CFException c = new CFException(CFReason.BL_INPUT_INVALID_DATA, new Object[] {"unknown", sVal, "Long"} );
				throw c.log(_logger, CLS, "makeLong"); 
			}
		}
		
		return lRet;
	}

	/**
	 * Same rules as makeLong. Anything above 2147483647 or below -2147483648 is rejected.
	 */
	protected Integer makeInteger(String token, String[] csvValues, HashMap<String, Integer> mapCsv) 
			throws CFException {
		String sVal = null;
		Integer iRet = null;
		
		Integer idx = mapCsv.get(token);
		if (idx != null) {
			String sTmp = csvValues[idx];
			if (sTmp != null && sTmp.length() > 0) {
				sVal = sTmp;
			}
		}
		
		if (sVal != null) {
			try {
				iRet = Integer.valueOf(sVal);
			}
			catch (NumberFormatException e) {
				CFException c = new CFException(CFReason.BL_INPUT_INVALID_DATA, new Object[] {"unknown", sVal, "Integer"} );
				throw c.log(_logger, CLS, "makeInteger"); 							
			}
		}
		
		return iRet;
	}

	/**
	 * Empty becomes null. Whitespace-only values are returned unchanged.
	 */
	protected String makeString(String token, String[] csvValues, HashMap<String, Integer> mapCsv) {
		String sRet = null;
		Integer idx = mapCsv.get(token);
		if (idx != null) {
			String sTmp = csvValues[idx];
			if (sTmp != null && sTmp.length() > 0) {
				sRet = sTmp;
			}
		}
		return sRet;
	}

	/** Utility method that looks for values that are non-empty.
	 * 
	 * @param tokens are the values to check
	 * @return true if any of the passed values is not null and not empty, else false
	 */
	protected static boolean anyNotEmptyValues (String... tokens ) {
		// No arguments gives false. Whitespace-only values count as non-empty.
		for (String sVal : tokens) {
			if (sVal != null && sVal.length() > 0)
				return true;
		}
		return false;
	}
	/** Utility method that looks for column values that are non-empty.
	 *
	 * For all tokens passed, the corresponding column value of the current row is checked.
	 *
	 * @param csvValues are the values for the current row
	 * @param mapCsv maps from the variable argument [tokens] to index
	 * @param tokens name the columns to compare to empty
	 * @return true if any of the passed tokens refer to a 'column value' in the 
	 * given csv row that is NOT empty, else false
	 */
	protected boolean anyNotEmptyValues (String[] csvValues, HashMap<String, Integer> mapCsv
			,String...tokens) {
		// Every token must be a key of mapCsv. A missing one unboxes null and throws
		// NullPointerException.
		for(String sVal : tokens) {
			String sCsv = csvValues[mapCsv.get(sVal)];
			if (sCsv != null && sCsv.length() > 0)
				return(true);
		}
		return(false);
	}
	/** same as anyNotEmptyValues(String[],HashMap<>, String...) except
	 * the tokens are passed as a set of strings
	 * @param csvValues are the values for the current row
	 * @param mapCsv maps from the tokens to index
	 * @param tokens name the columns to compare to empty
	 * @return true if any referenced column value is NOT empty, else false
	 */
	protected boolean anyNotEmptyValues (String[] csvValues, HashMap<String, Integer> mapCsv
			,Set<String>tokens) {
		// The same precondition applies as for the varargs form.
		for(String sVal : tokens) {
			String sCsv = csvValues[mapCsv.get(sVal)];
			if (sCsv != null && sCsv.length() > 0)
				return(true);
		}
		return(false);
	}
	/** Checks that every referenced column value is non-empty;
	 *  trim()s each value before checking for empty.
	 * 
	 * @param csvValues are the values for the current row
	 * @param mapCsv maps from the tokens to index
	 * @param tokens name the columns to check
	 * @return true if none of the referenced column values is null or blank, else false
	 */
	protected boolean allNotEmptyValues (String[] csvValues, HashMap<String, Integer> mapCsv
			,String...tokens) {
		// Unlike the anyNotEmptyValues methods, values are trimmed, so blanks count as empty. An
		// empty token list gives true.
		for(String sVal : tokens) {
			String sCsv = csvValues[mapCsv.get(sVal)];
			if (sCsv == null || sCsv.trim().length() == 0)
				return(false);
		}
		return(true);
	}
	
	
	/**
    *@return true if input String is null, blank, or consists solely of whitespace and tabs
	 */
	protected static boolean isNullOrEmpty (String s) {
		// Tabs count as whitespace, so "\t\t" is treated as empty.
		return ((s == null) || (s.trim().isEmpty()) || (s.trim().replaceAll("\t","").isEmpty()));
	}

}
