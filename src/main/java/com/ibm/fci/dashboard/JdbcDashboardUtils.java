package com.ibm.fci.dashboard;

import com.ibm.fci.json.JSONUtils;
import com.ibm.fci.jta.JtaUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.JdbcLogger;
import com.ibm.icu.text.MessageFormat;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * 
 * Various JDBC utilities used locally
 */
public class JdbcDashboardUtils {

	// constants

	public static final String COPYRIGHT =
		  "\n\nLicensed Materials - Property of IBM\n\n"
		+ "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
		+ "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
		+ "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
		+ "US Government Users Restricted Rights - Use, duplication or\n"
		+ "disclosure restricted by GSA ADP Schedule Contract with\n"
		+ "IBM Corp.\n\n";

	// variables

	private static final ISSLogger logger = JdbcLogger.singleton();
	private static final Class<JdbcDashboardUtils> thisClass = JdbcDashboardUtils.class;
	/**
	 * volatile is required for the double-checked locking in singleton(). Without it, another
	 * thread could see a reference to an instance whose constructor has not finished.
	 */
	private static volatile JdbcDashboardUtils singleton;
	
	/**
	 * Null when the JNDI lookup in the constructor failed. The lookup is retried by
	 * getIOCDBDataSource().
	 */
	protected DataSource iocdbDataSource;

	/*-------- singleton methods --------*/

	/**
	 * Get singleton instance
	 * @return JdbcDashboardUtils instance
	 */
	public static JdbcDashboardUtils singleton() {
		final String methodName = "singleton";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(thisClass, methodName);
			// Unlocked fast path. The second null check inside the lock stops two threads that
			// both saw null from each creating an instance.
			if (singleton == null) {
				synchronized (JdbcDashboardUtils.class) {
					if (singleton == null) {
						singleton = new JdbcDashboardUtils();
					}
					if (isTraceEnabled) {
						logger.trace(thisClass, methodName, "create new instance");
					}
				}
			} else if (isTraceEnabled) {
				logger.trace(thisClass, methodName, "reusing existing instance");
			}
			return singleton;
		} finally {
			logger.traceExit(thisClass, methodName);
		}
	}

	/**
	 * Protected ctor called once by singleton()
	 */
	protected JdbcDashboardUtils() {
		final String methodName = "JdbcUtils";
		try {
			logger.traceEntry(this, methodName);
			// look up data source
			InitialContext ic = new InitialContext();
			// If the lookup fails, the exception is only logged. The instance is still built and
			// kept as the singleton, with a null data source.
			iocdbDataSource = (DataSource) ic.lookup("java:comp/env/jdbc/cfanaldb");
		} catch (Exception e) {
			logger.exception(this, methodName, e);
			return;
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * Get IOCDB DataSource instance
	 * @return DataSource instance
	 */
	public DataSource getIOCDBDataSource() {
		// Can return null when the JNDI lookup failed, so callers must check for it.
		if (iocdbDataSource == null) {
			try {
				iocdbDataSource = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/cfanaldb");
			} catch (Exception e) {
				logger.exception(this, "getIOCDBDataSource", e);
			}
		}
		return iocdbDataSource;
	}

	/*-------- instance methods --------*/

	/**
	 * Substitute SQL parms using MessageFormat
	 * @param sql SQL before substitution
	 * @param parms Parameter list to insert
	 * @return SQL after substitution, or an empty String if sql or parms is null
	 */
	public String substituteSql(String sql, Object[] parms) {
		final String methodName = "substituteSql";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(this, methodName);
			if (isTraceEnabled) {
				logger.trace(this, methodName, "sql=" + sql);
				logger.trace(this, methodName, "parms=" + (parms == null ? "null" : Arrays.asList(parms)));
			}
			String result = null;
			// A null sql or a null parms gives an empty string instead of an exception.
			if (sql == null || parms == null) {
				result = "";
			} else {
				// Numbers are written as plain text, so "id = {0}" with 12345 gives "id = 12345" in
				// any locale. Each apostrophe is doubled, so MessageFormat keeps the SQL's quoted
				// literals and also fills placeholders inside them: "name = '{0}'" gives "name = 'x'".
				Object[] plainParms = new Object[parms.length];
				for (int i = 0; i < parms.length; i++) {
					plainParms[i] = (parms[i] instanceof Number) ? parms[i].toString() : parms[i];
				}
				result = MessageFormat.format(sql.replace("'", "''"), plainParms);
			}
			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + result);
			}
			return result;
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * Convert set of Integer values to a {key : [int1,int2,...]} JSON String
	 * @param key JSON key for the array
	 * @param items Set of Integer values
	 * @return data JSON String
	 */
	public String setToJson(String key, Set<Integer> items) {
		final String methodName = "setToJson";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(this, methodName);
			if (isTraceEnabled) {
				logger.trace(this, methodName, "items=" + items);
			}
			// Null items still produce the key with an empty array. For example, key "ids" with
			// {1,2} gives {"ids":[1,2]}; element order follows the set's iteration order.
			JSONArray jsonItems = new JSONArray();
			if (items != null) {
				for (Integer item : items) {
					jsonItems.add(item);
				}
			}
			JSONObject json = new JSONObject();
			json.put(key, jsonItems);
			String result = JSONUtils.convertToString(json);
			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + result);
			}
			return result;
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * Convert set of String values to a JSON array String
	 * @param items Set of String values
	 * @return data JSON String
	 */
	public String setToJson(Set<String> items) {
		final String methodName = "setToJson";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(this, methodName);
			if (isTraceEnabled) {
				logger.trace(this, methodName, "items=" + items);
			}
			// Null items give "[]".
			JSONArray json = new JSONArray();
			if (items != null) {
				for (String item : items) {
					json.add(item);
				}
			}
			String result = json.toString();
			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + result);
			}
			return result;
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * Converts a JSON String to a mutable Set of Integer values
	 * @param key JSON key of the array to read
	 * @param data JSON String to convert
	 * @return Set of Integer values
	 */
	public Set<Integer> jsonToSet(String key, String data) {
		final String methodName = "jsonToSet";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(this, methodName);
			if (isTraceEnabled) {
				logger.trace(this, methodName, "key=" + key);
				logger.trace(this, methodName, "data=" + data);
			}
			Set<Integer> result = new HashSet<Integer>();
			// Null data gives an empty set without logging.
			if (data != null) {
				try {
					JSONObject json = JSONUtils.parse(data);
					// A missing key yields null here, and the loop then throws. The catch below
					// turns that into an empty set.
					JSONArray jsonArray = (JSONArray) json.get(key);
					for (Iterator<?> i = jsonArray.iterator(); i.hasNext();) {
						// Each element goes through its text form, so 7 and "7" both give 7. 7.5
						// throws and empties the whole set. Duplicates collapse.
						result.add(new Integer( String.valueOf(i.next()) ));
					}
				} catch (Exception e) {
					// Return empty set
					logger.exception(this, "jsonToSet", e);
					// On any failure the elements already added are dropped, so the caller gets
					// either every element or none.
					result.clear();
				}
			}
			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + result);
			}
			return result;
		} finally {
			logger.traceExit(this, methodName);
		}
	}
	
	public Set<String> jsonToSetString(String data) {
		final String methodName = "jsonToSetString";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(this, methodName);
			if (isTraceEnabled) {
				logger.trace(this, methodName, "data=" + data);
			}
			Set<String> result = new HashSet<String>();
			if (data != null) {
				try {
					// Expects a top-level JSON array. jsonToSet, by contrast, reads an array
					// stored under a key.
					JSONArray json = JSONArray.parse(data);
					for (Iterator<?> i = json.iterator(); i.hasNext();) {
						// Non-string elements are kept as their text form; for example, 5 becomes
						// "5".
						result.add(String.valueOf(i.next()));
					}
				} catch (Exception e) {
					// Return empty set
					logger.exception(this, "jsonToSetString", e);
					result.clear();
				}
			}
			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + result);
			}
			return result;
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * Attempt to convert String value to a Boolean object
	 * @param s String to convert
	 * @return Boolean value (null, blank or "0" means false, all others true)
	 */
	protected Boolean stringToBoolean(String s) {
		if (s == null || s.trim().length() == 0) {
			return false;
		} else {
			// Only exactly "0" maps to false. " 0" with spaces, or "false", maps to true, because
			// trimming applies only to the blank check.
			return new Boolean( ! s.equals("0") );
		}
	}

	/**
	 * Attempt to convert Boolean object to a String value
	 * @param b Boolean object to convert
	 * @return String value ("0" or "1")
	 */
	protected String booleanToString(Boolean b) {
		// Null maps to "0", which stringToBoolean reads back as false.
		if (b == null || ! b) {
			return "0";
		} else {
			return "1";
		}
	}

	/**
	 * Commit the JDBC connection when no JTA transaction is active
	 * @param conn Connection to commit
	 */
	protected void commit(Connection conn) {
		// While a JTA transaction is active, the connection is left for that transaction to
		// complete. Auto-commit connections are skipped. Any failure is thrown as an unchecked exception.
		if (JtaUtils.isStatusNoTransaction()) {
			try {
				if (conn != null && ! conn.getAutoCommit()) {
					conn.commit();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Rollback the JDBC connection, or mark the JTA transaction rollback-only
	 * @param conn Connection to rollback
	 */
	protected void rollback(Connection conn) {
		if (JtaUtils.isStatusNoTransaction()) {
			try {
				if (conn != null && ! conn.getAutoCommit()) {
					conn.rollback();
				}
			} catch (Exception e) {
				// Ignore
			}
		} else {
			// Inside JTA the connection itself is not rolled back; the whole transaction is marked
			// rollback-only instead. Failures are ignored.
			try {
				JtaUtils.getUserTransaction().setRollbackOnly();
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	/**
	 * Call ResultSet, Statement, and Connection close method
	 * @param rs ResultSet to close (may be null)
	 * @param stmt Statement to close (may be null)
	 * @param conn Connection to close (may be null)
	 */
	protected void close(ResultSet rs, Statement stmt, Connection conn) {
		// Closed in dependency order, result set first. Each close swallows its own failure, so
		// the later closes still run.
		close(rs);
		close(stmt);
		close(conn);
	}

	/**
	 * Call Statement close method
	 * @param s Statement to close (may be null)
	 */
	protected void close(Statement s) {
		try {
			if (s != null) {
				s.close();
			}
		} catch (Throwable e) {
			// Ignore
		}
	}

	/**
	 * Call Connection close method
	 * @param c Connection to close (may be null)
	 */
	protected void close(Connection c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (Throwable e) {
			// Ignore
		}
	}

	/**
	 * Call ResultSet close method
	 * @param rs ResultSet to close (may be null)
	 */
	protected void close(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Throwable e) {
			// Ignore
		}
	}


}
