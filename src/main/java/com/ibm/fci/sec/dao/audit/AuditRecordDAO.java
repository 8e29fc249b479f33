/*
 * Reads and writes audit rows in FCIAUDIT.AUDIT_RECORDS over a JDBC connection supplied by the
 * caller. For search, makeSearchSQL builds a SELECT with placeholders, bindValue fills them in the
 * same criteria order, and execAndPullFromResultSet maps each row back to an AuditRecord. For
 * insert, rows are batched through one prepared statement: setCommonFields fills parameters one to
 * seven, the caller fills FRAGMENT and AUDIT_RECORD, and specialCaseOversizePayload splits long
 * payloads across several rows. Times are stored as UTC wall time through iso8601toUTCTimestamp.
 */
package com.ibm.fci.sec.dao.audit;

import com.ibm.fci.sec.audit.AuditException;
import com.ibm.fci.sec.audit.AuditRecord;
import com.ibm.fci.sec.audit.AuditSearchCriteria;
import com.ibm.fci.sec.audit.interfaces.AuditError;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditRecordDAO {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nExample Product PID 5900-A0H"+
			"\n\nExample Product, Private PID 5737-E41"+
			"\n\n(C) Copyright Example Corp. 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - "+
			"Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp."+
			"\n\n";

	private static final String CLS = AuditRecordDAO.class.getName();
	private static final String PKG = AuditRecordDAO.class.getPackage().getName();
	private static final Logger _logger = Logger.getLogger(PKG);
	private static final int batchSize = 500;


	private static final String SCHEMA = "FCIAUDIT";
	
	private static final Long DEF_START_IDX = 0L;
	private static final Long DEF_COUNT = 50L;
	// max chars of payload stored in a single AUDIT_RECORD row
	private static final int JDBC_PAYLOAD_SIZE = 31995;


	/**
	 * Maps a criterion's field name to its column name; an unknown name is logged and yields an
	 * empty string.
	 */
	private static String parseField(AuditSearchCriteria asc) {
		String sRet = "";		

		switch(asc.getField()) {
		case "productId":  sRet = "PRODUCT"; break;
		case "level":      sRet = "LEVEL";   break;
		case "type":       sRet = "TYPE";    break;
		case "subtype":    sRet = "SUBTYPE"; break;
		case "objectId":   sRet = "OBJECT_ID";  break;
		case "time":       sRet = "TIMESTAMP"; break;
		case "uid":        sRet = "UID";       break;
		default: _logger.logp(Level.SEVERE, CLS, "", "Unknown Field="+asc.getField()); 
		}	
		return sRet;
	}

	/**
	 * Maps an operator name to its SQL comparison; an unknown name is logged and yields an empty
	 * string.
	 */
	private static String parseOperator(AuditSearchCriteria asc) {
		String sRet = "";		

		switch(asc.getOperator()) {
		case "less_than":          sRet = "<";   break;
		case "less_than_equal":    sRet = "<=";  break;
		case "equal":              sRet = "=";   break;
		case "greater_than_equal": sRet = ">=";  break;
		case "greater_than":       sRet = ">";   break;
		case "not_equal":          sRet = "!=";  break;
		default: _logger.logp(Level.SEVERE, CLS, "", "Unknown Operator="+asc.getOperator()); 
		}	
		return sRet;
	}

	/**
	 * Returns "?" in every case except a numeric field with a null value, which returns null and
	 * is appended as the text null. The set of fields marked escape=false must stay the same as
	 * isNumericField, because bindValue skips binding in exactly that case and the placeholder
	 * count has to match.
	 */
	private static String escapeValue(AuditSearchCriteria asc) {
		String sRet = "";
		boolean escape=true;

		switch(asc.getField()) {
		case "productId":  escape=false; break;
		case "level":      escape=false; break;
		case "type":       escape=false; break;
		case "subtype":    escape=false; break;
		case "objectId":   escape=false; break;
		case "time":       escape=true; break;
		case "uid":        escape=true;  break;
		default: _logger.logp(Level.SEVERE, CLS, "", "Unknown Field="+asc.getField()); 
		}	
		String value = asc.getValue();
		if (!escape && value == null) {
			sRet = null;
		} else {
			sRet = "?";
		}	
		return sRet;
	}

	private static boolean isNumericField(String field) {
		return "productId".equals(field) || "level".equals(field) || "type".equals(field)
				|| "subtype".equals(field) || "objectId".equals(field);
	}

	/**
	 * Binds one criterion at idx and returns the next free index; the index advances only when
	 * this criterion emitted a "?".
	 */
	private static int bindValue(PreparedStatement ps, int idx, AuditSearchCriteria asc) throws SQLException {
		String value = asc.getValue();
		if (!isNumericField(asc.getField())) {
			// Text fields and unknown fields bind as strings; a null value becomes the string
			// "null" through String.valueOf.
			ps.setString(idx++, String.valueOf(value));
		} else if (value == null) {
			// rendered as a literal null in the statement
		} else if (value.matches("-?\\d+")) {
			try {
				ps.setLong(idx++, Long.parseLong(value));
			} catch (NumberFormatException e) {
				// idx++ is evaluated before parseLong, so when digits overflow a long (for example
				// "99999999999999999999") the original slot is idx - 1, and the value is bound
				// there as text.
				ps.setString(idx - 1, value);
			}
		} else {
			ps.setString(idx++, value);
		}
		return idx;
	}

	/**
	 * Builds only the SQL text and never embeds values. Example: criteria productId equal "7" and
	 * uid equal "u1", with a null start and count, give SELECT * FROM FCIAUDIT.AUDIT_RECORDS T0
	 * WHERE PRODUCT = ? AND UID = ? LIMIT 0,50.
	 */
	private static String makeSearchSQL(List<AuditSearchCriteria> criteriaList, Long startIdx, Long count) {
		final String method="makeSearchSQL";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, method, new Object[] {criteriaList, startIdx, count});
		}

		StringBuilder sb = new StringBuilder("SELECT * FROM ");
		sb.append(SCHEMA);
		sb.append(".AUDIT_RECORDS T0");

		boolean first = true;
		if (criteriaList != null) {
			for(AuditSearchCriteria asc : criteriaList) {
				// The first criterion opens the WHERE clause and each later one is joined with
				// AND; a null or empty list gives no WHERE clause.
				sb.append(first ? " WHERE " : " AND ");
				first = false;

				sb.append(parseField(asc));
				sb.append(" "); sb.append(parseOperator(asc)); sb.append(" ");
				sb.append(escapeValue(asc));
			}
		}

		if (startIdx == null) {
			startIdx = DEF_START_IDX;
		}
		if (count == null) {
			count = DEF_COUNT;
		}
		// Uses the offset,count form: a start of 100 and a count of 25 skip 100 rows and return at
		// most 25. No ORDER BY is added, so the rows come in whatever order the database returns.
		sb.append(" LIMIT "+startIdx+","+count);

		if (_logger.isLoggable(Level.FINER)) {
			_logger.exiting(CLS, method, sb.toString());
		}
		return sb.toString();
	}

	/**
	 * Returns at most count records (50 by default), starting at startIdx; the list is empty when
	 * nothing matches.
	 */
	public static List<AuditRecord> search(Connection conn, List<AuditSearchCriteria> criteriaList, Long startIdx, Long count) throws AuditJdbcException {
		final String method = "getByProductIdAndUid";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, method, new Object[] {criteriaList, startIdx, count});
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<AuditRecord> retList = new ArrayList<AuditRecord>();

		String sql = makeSearchSQL(criteriaList, startIdx, count);

		try {
			ps = conn.prepareStatement(sql);
			if (criteriaList != null) {
				int idx = 1;
				for (AuditSearchCriteria asc : criteriaList) {
					idx = bindValue(ps, idx, asc);
				}
			}

			retList = execAndPullFromResultSet(conn, ps);
		} catch (SQLException e) {
			// SQL errors from preparing or binding are logged with the SQL text and rethrown as
			// AuditJdbcException. Errors during execution already arrive as AuditJdbcException and
			// pass through; in both cases finally closes the statement.
			Utils.logException(_logger, CLS, method, sql, e);
			throw new AuditJdbcException(e.getLocalizedMessage());
		} finally {
			close(ps);
			close(rs);
		}
		if (_logger.isLoggable(Level.FINER)) {
			_logger.exiting(CLS, method, retList.size());
		}
		return retList;
	}

	/**
	 * Formats with the JVM default offset; null gives null. Example: 14:07:09 local time in a
	 * +01:00 zone gives "2018-03-05T14:07:09+01:00". Used for LOG_TIMESTAMP, which the database
	 * fills with its local time.
	 */
	public static String serverToISO8601(Timestamp timestamp) {
	    if(null != timestamp) {
	        return  OffsetDateTime.ofInstant(Instant.ofEpochMilli(timestamp.getTime()), ZoneOffset.systemDefault()).toString();
	    }
	    else {
	        return null;
	    }
	}

	private static List<AuditRecord> execAndPullFromResultSet(Connection conn, PreparedStatement ps) throws AuditJdbcException {
		final String method = "execAndPullFromResultSet";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, method, new Object[] {conn, ps});
		}

		ResultSet rs = null;
		List<AuditRecord> retList = new ArrayList<AuditRecord>();
		try {
			rs=ps.executeQuery();
			while(rs.next()) {
				AuditRecord ar = new AuditRecord();
				ar.setDb_log_timestamp(serverToISO8601(rs.getTimestamp("LOG_TIMESTAMP")));
				Timestamp t = rs.getTimestamp("TIMESTAMP");
				// wasNull refers to the most recent getter call, so each check must sit directly
				// after the read of its own column.
				if (rs.wasNull()) {
					ar.setTime(null);
				} else {
					// TIMESTAMP holds UTC wall time (iso8601toUTCTimestamp), so it is labelled UTC,
					// to the millisecond as before.
					ar.setTime(t.toLocalDateTime().truncatedTo(ChronoUnit.MILLIS).atOffset(ZoneOffset.UTC).toString());
				}
				ar.setDb_id(rs.getLong("AUDIT_RECORD_ID"));
				// PRODUCT and LEVEL have no wasNull check, so an SQL NULL in either arrives as 0
				// from getInt.
				ar.setProductId(rs.getInt("PRODUCT"));
				ar.setLevel(rs.getInt("LEVEL"));

				Integer iTmp; String sTmp; Long lTmp;

				iTmp = rs.getInt("TYPE");
				if (rs.wasNull()) {
					ar.setType(null);
				} else {
					ar.setType(iTmp);
				}

				iTmp = rs.getInt("SUBTYPE");
				if (rs.wasNull()) {
					ar.setSubtype(null);
				} else {
					ar.setSubtype(iTmp);
				}

				sTmp = rs.getString("UID");
				if (rs.wasNull()) {
					ar.setUid(null);
				} else {
					ar.setUid(sTmp);
				}

				lTmp = rs.getLong("OBJECT_ID");
				if (rs.wasNull()) {
					ar.setObject_id(null);
				} else {
					ar.setObject_id(lTmp);
				}

				// A NULL FRAGMENT is read as 0, the value insert writes for a payload stored in
				// one row.
				iTmp = rs.getInt("FRAGMENT");
				if (rs.wasNull()) {
					ar.setFragment(0);
				} else {
					ar.setFragment(iTmp);
				}

				sTmp = rs.getString("AUDIT_RECORD");
				if (rs.wasNull()) {
					ar.setPayload(null);
				} else {
					ar.setPayload(sTmp);
				}

				retList.add(ar);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, method, "", e);
			throw new AuditJdbcException(e.getLocalizedMessage());
		}

		if (_logger.isLoggable(Level.FINER)) {
			_logger.exiting(CLS, method, retList.size());
		}
		return retList;
	}

	public static void insert(Connection conn, AuditRecord auditRecord) throws AuditException {
		ArrayList<AuditRecord> recList = new ArrayList<AuditRecord>();
		recList.add(auditRecord);
		insert(conn, recList);
	}

	/**
	 * Inserts every record through one prepared statement and calls commit once, after the last
	 * batch. Any SQLException is logged with up to five chained messages and becomes an
	 * AuditException with INVALID_DATABASE_ERROR.
	 */
	public  static void insert(Connection conn, List<AuditRecord> auditRecordList) throws AuditException {
		final String method = "insert";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, method, new Object[] {conn, auditRecordList});
		}

		PreparedStatement ps = null;

		String sql = "INSERT INTO " + SCHEMA + ".AUDIT_RECORDS (LEVEL, PRODUCT, TYPE, SUBTYPE, TIMESTAMP, UID, OBJECT_ID, FRAGMENT, AUDIT_RECORD) VALUES(?,?,?,?,?,?,?,?,?)";
		try {
			ps = conn.prepareStatement(sql);
			int batchCount=0;

			for (AuditRecord auditRecord : auditRecordList) {
				setCommonFields(ps, auditRecord);
				// A null payload still writes one row, with FRAGMENT 0 and a NULL AUDIT_RECORD.
				if (auditRecord.getPayload() == null) {
					ps.setInt(8, 0);
					ps.setNull(9, Types.VARCHAR);
					ps.addBatch();
				} else {
					String payloadStr = auditRecord.getPayload().toString();

					// payloads of JDBC_PAYLOAD_SIZE chars or more are split over several rows
					if (payloadStr.length() < JDBC_PAYLOAD_SIZE) {
						// single entry will suffice
						ps.setInt(8, 0);
						ps.setString(9, payloadStr);
						ps.addBatch();
					} else {
						specialCaseOversizePayload(ps, auditRecord);
					}
				}

				// Counts records, not rows, so a split record adds one count however many rows it
				// queues. The check runs before the increment: the first 500 records take the
				// count to 500, and the 501st record's rows are queued before the check sends the
				// whole batch and resets the count to 0.
				if (batchCount==batchSize) {
					ps.executeBatch(); 
					ps.clearBatch();
					batchCount=0;                        
				} else {
					batchCount++;
				}
			}
			// Sends whatever rows remain queued since the last flush.
			if (batchCount>0) {
				ps.executeBatch();
				ps.clearBatch();
			}


			conn.commit();
		} catch (SQLException e) {
			_logger.logp(Level.SEVERE, CLS, method, e.getLocalizedMessage());
			SQLException nextEx = e;
			for (int i = 0; i < 5; i++) {
				nextEx = nextEx.getNextException();
				if (nextEx == null) {
					break;
				}
				_logger.logp(Level.SEVERE, CLS, method, nextEx.getLocalizedMessage());	
			}
			throw new AuditException(AuditError.INVALID_DATABASE_ERROR);
		} finally {
			close(ps);
		}
	}

	/**
	 * Fills parameters 1 to 7 in order: LEVEL, PRODUCT, TYPE, SUBTYPE, TIMESTAMP, UID, OBJECT_ID.
	 * A time string that fails to parse throws AuditException with INVALID_PARAM before the row is
	 * queued.
	 */
	private static void setCommonFields(PreparedStatement ps, AuditRecord auditRecord) throws SQLException, AuditException {
		if (auditRecord.getLevel() == null) {
		}
		int idx=1;
		ps.setInt      (idx++, auditRecord.getLevel());
		if (null == auditRecord.getProductId()) {
			// A record without a product id is stored under PRODUCT_AUDIT_INTERNAL_USE.
			ps.setInt  (idx++, AuditRecord.PRODUCT_AUDIT_INTERNAL_USE);
		} else {
			ps.setInt  (idx++, auditRecord.getProductId());
		}
		if (auditRecord.getType() == null) {
			ps.setNull (idx++, java.sql.Types.INTEGER);
		} else {
			ps.setInt  (idx++, auditRecord.getType());
		}
		if (auditRecord.getSubtype() == null) {
			ps.setNull (idx++, java.sql.Types.INTEGER);
		} else {
			ps.setInt  (idx++, auditRecord.getSubtype());
		}


		Timestamp t = iso8601toUTCTimestamp("timestamp", auditRecord.getTime().toString());
		if (t == null) {
			ps.setNull(idx++, Types.TIMESTAMP);
		} else {
			ps.setTimestamp(idx++, t);
		}
		// An empty uid is stored as NULL, the same as a missing uid.
		if (auditRecord.getUid() == null || auditRecord.getUid().isEmpty()) {
			ps.setNull(idx++, Types.VARCHAR);
		} else {
			ps.setString(idx++, auditRecord.getUid());
		}	
		if (auditRecord.getObject_id() == null) {
			ps.setNull(idx++, Types.BIGINT);
		} else {
			ps.setLong(idx++, auditRecord.getObject_id());
		}	
	}

	/**
	 * Splits the payload into slices of JDBC_PAYLOAD_SIZE characters, one batched row per slice,
	 * each with FRAGMENT 1. Example: 70000 characters give slices 0-31994, 31995-63989 and
	 * 63990-69999; exactly 31995 characters give a single row, still with FRAGMENT 1.
	 */
	private static void specialCaseOversizePayload(PreparedStatement ps, AuditRecord auditRecord) throws SQLException, AuditException {
		String payloadStr = auditRecord.getPayload().toString();
		int plen = payloadStr.length();
		ps.setInt(8, 1);
		ps.setString(9, payloadStr.substring(0, Math.min(plen, JDBC_PAYLOAD_SIZE)));
		ps.addBatch();

		for (int offset=JDBC_PAYLOAD_SIZE; offset < plen ; offset += JDBC_PAYLOAD_SIZE) {
			// Each later slice sets the common fields again, so every row carries the same level,
			// product, time, uid and object id.
			setCommonFields(ps, auditRecord);
			ps.setInt(8, 1);
			ps.setString(9, payloadStr.substring(offset, Math.min(plen, offset+JDBC_PAYLOAD_SIZE)));
			ps.addBatch();
		}
	}

	/**
	 * Does nothing for null or already closed result sets; an SQLException while closing is logged
	 * at FINE and not rethrown.
	 */
	public static void close(ResultSet rs) {
		try {
			if (rs != null && !rs.isClosed()) {
				rs.close();
			}
		} catch (SQLException e) {
			_logger.fine("Exception when trying to close ResultSet." + e.getLocalizedMessage());
		}
	}

	public static void close(Statement statement) {
		try {
			if (statement != null && !statement.isClosed()) {
				statement.close();
			}

		} catch (SQLException e) {
			_logger.fine("Exception when trying to close Statement." + e.getLocalizedMessage());
		}
	}


	/**
	 * Accepts an ISO local date-time followed by an optional offset: Z, +HH:MM or +HHMM, each with
	 * optional seconds, in any letter case.
	 */
	private static final DateTimeFormatter dtf = new DateTimeFormatterBuilder()
			.parseCaseInsensitive()
			.append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
			.optionalStart()
			.appendOffset("+HH:MM:ss","Z")
			.optionalEnd()
			.optionalStart()
			.appendOffset("+HHMMss","Z")
			.optionalEnd()
			.toFormatter();

	/**
	 * Returns null for null input. An offset date-time is shifted to UTC and kept as that wall
	 * time; for example, "2018-03-05T14:07:09+01:00" gives 2018-03-05 13:07:09.
	 */
	public static Timestamp iso8601toUTCTimestamp(String field, String t) throws AuditException {
		if (t !=null) {
			try {
				// if it's a full timestamp, use this.
				return Timestamp.valueOf(OffsetDateTime.parse(t, dtf)
						.atZoneSameInstant(ZoneId.of("Z"))
						.toLocalDateTime());
			} catch (DateTimeParseException e) {
				// Fallback for a plain date such as "2018-03-05", which gives midnight of that
				// day; a date-time without an offset also lands here and fails to parse.
				try {
					LocalDate ld = LocalDate.parse(t);

					// Timestamp ctor takes years since 1900 and zero-based months
					return new Timestamp(
							ld.getYear()-1900,
							ld.getMonthValue()-1,
							ld.getDayOfMonth(),
							0,0,0,0);
				} catch (Throwable e1) {
					throw new AuditException(AuditError.INVALID_PARAM);
				}
			} 
		}
		return null;
	}

}
