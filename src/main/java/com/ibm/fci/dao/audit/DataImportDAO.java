/*
 * Reads, inserts, updates and deletes rows of CFAUDIT.DATA_IMPORT. getAll and getByID share the
 * SELECT constant, and read maps its columns in order into a POJO. insert and update share
 * setValues, which binds the nine columns they have in common, so their positions stay aligned.
 * The ISO text of the POJO times passes through toCalendar on the way in and convertToISOFormat on
 * the way out. The overloads that take a Connection work on the caller's connection and leave the
 * transaction to it.
 */
package com.ibm.fci.dao.audit;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.audit.pojo.DataImportPOJO;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Data access for the data import runs in CFAUDIT.DATA_IMPORT. The pattern is stored as the id of its
 * CFAUDIT.DATA_IMPORT_PATTERN stereotype, the status as an id of CFAUDIT.IMPORT_STATUS, the times as UTC
 * timestamps given and answered in ISO-8601 form. Deleting a run also deletes its error log and sequence status.
 */
public class DataImportDAO {
	private static final String CLS = DataImportDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(DataImportDAO.class.getPackage().getName());

	/**
	 * The LEFT OUTER JOIN keeps runs that have no pattern, whose stereotype then reads as null.
	 * The column order here must match the order read() takes.
	 */
	private static final String SELECT = "SELECT A.DATA_IMPORT_ID, A.MAPPING_ID, P.STEREOTYPE, A.IMPORT_STATUS_ID, A.IMPORT_START, "
			+ "A.IMPORT_END, A.RECORD_COUNT, A.ERROR_COUNT, A.USER_ID, A.CONVERSATION_ID, A.NUM_SEQ_BANDS, A.CURR_SEQ_BAND "
			+ "FROM CFAUDIT.DATA_IMPORT A LEFT OUTER JOIN CFAUDIT.DATA_IMPORT_PATTERN P ON A.DATA_IMPORT_PATTERN_ID = P.DATA_IMPORT_PATTERN_ID";

	public static List<DataImportPOJO> getAll() throws DAOException {
		final String methodName = "getAll";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Runs are listed in ascending id order; an empty table gives an empty list.
		String query = SELECT + " ORDER BY A.DATA_IMPORT_ID";
		List<DataImportPOJO> list = new ArrayList<DataImportPOJO>();
		try {
			conn = DBManager.getConnection();
			ps = conn.prepareStatement(query);
			rs = ps.executeQuery();
			while (rs.next()) {
				list.add(read(rs));
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
			DBManager.returnConnection(conn);
		}
		return list;
	}

	/**
	 * Returns null when no run has this id.
	 */
	public static DataImportPOJO getByID(long id) throws DAOException {
		final String methodName = "getByID";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String query = SELECT + " WHERE A.DATA_IMPORT_ID = ?";
		DataImportPOJO result = null;
		try {
			conn = DBManager.getConnection();
			ps = conn.prepareStatement(query);
			DBManager.setLong(ps, 1, id);
			rs = ps.executeQuery();
			// Only the first row is read, and no row leaves the result null.
			if (rs.next()) {
				result = read(rs);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
			DBManager.returnConnection(conn);
		}
		return result;
	}

	/**
	 * No commit or rollback is issued here, so whether the insert persists depends on the
	 * auto-commit setting of the connection DBManager hands out.
	 */
	public static void insert(DataImportPOJO dataImport) throws DAOException, DAOInputException {
		final String methodName = "insert";
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			insert(conn, dataImport);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Inserts the run and sets its new id on the POJO. An unknown pattern stereotype is refused.
	 */
	public static void insert(Connection conn, DataImportPOJO dataImport) throws DAOException, DAOInputException {
		final String methodName = "insert";
		_logger.entering(CLS, methodName, dataImport);
		PreparedStatement ps = null;
		ResultSet rs = null;
		String query = "INSERT INTO CFAUDIT.DATA_IMPORT (MAPPING_ID, DATA_IMPORT_PATTERN_ID, IMPORT_STATUS_ID, IMPORT_START, IMPORT_END, "
				+ "RECORD_COUNT, ERROR_COUNT, USER_ID, CONVERSATION_ID, NUM_SEQ_BANDS, CURR_SEQ_BAND) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
		// The pattern is resolved before any SQL is prepared, so an unknown stereotype is refused
		// before a row is written. A null pattern is stored as NULL.
		Long patternId = null;
		if (dataImport.getDataImportPattern() != null) {
			GenericTypePOJO pattern = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.DATA_IMPORT_PATTERN,
					dataImport.getDataImportPattern());
			if (pattern == null) {
				throw new DAOInputException(CFReason.NO_DATA_IMPORT_PATTERN, dataImport.getDataImportPattern());
			}
			patternId = pattern.getId();
		}
		try {
			ps = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			int pos = 1;
			DBManager.setLong(ps, pos++, dataImport.getMappingId());
			DBManager.setLong(ps, pos++, patternId);
			// setValues binds positions 3 to 11 here and returns 12, which this insert does not
			// use.
			pos = setValues(ps, pos, dataImport);
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			// The id is set only when a generated key comes back; otherwise the POJO keeps its
			// previous id.
			if (rs.next()) {
				dataImport.setId(rs.getLong(1));
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		_logger.exiting(CLS, methodName, dataImport.getId());
	}

	/**
	 * Writes the status, times, counts and sequence band of a run back to its row.
	 */
	public static void update(Connection conn, DataImportPOJO dataImport) throws DAOException, DAOInputException {
		// Mapping and pattern are not in the SET list, so an update never changes them.
		final String methodName = "update";
		PreparedStatement ps = null;
		String query = "UPDATE CFAUDIT.DATA_IMPORT SET IMPORT_STATUS_ID = ?, IMPORT_START = ?, IMPORT_END = ?, RECORD_COUNT = ?, "
				+ "ERROR_COUNT = ?, USER_ID = ?, CONVERSATION_ID = ?, NUM_SEQ_BANDS = ?, CURR_SEQ_BAND = ? WHERE DATA_IMPORT_ID = ?";
		try {
			ps = conn.prepareStatement(query);
			// setValues binds positions 1 to 9 and returns 10, the placeholder for DATA_IMPORT_ID
			// in the WHERE clause.
			int pos = setValues(ps, 1, dataImport);
			DBManager.setLong(ps, pos++, dataImport.getId());
			ps.executeUpdate();
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(ps);
		}
	}

	public static void delete(long id) throws DAOException {
		final String methodName = "delete";
		Connection conn = null;
		PreparedStatement ps = null;
		String query = null;
		boolean success = false;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			// The three deletes run in one transaction, the error log and sequence status before
			// the run row. A failure in any of them rolls back all three.
			for (String table : new String[] { "CFAUDIT.DATA_IMPORT_ERROR_LOG", "CFAUDIT.DATA_IMPORT_SEQ_STATUS", "CFAUDIT.DATA_IMPORT" }) {
				query = "DELETE FROM " + table + " WHERE DATA_IMPORT_ID = ?";
				ps = conn.prepareStatement(query);
				DBManager.setLong(ps, 1, id);
				ps.executeUpdate();
				DBManager.close(ps);
				// ps is cleared after each close, so the finally block closes only a statement
				// that failed in mid-loop.
				ps = null;
			}
			success = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(ps);
			// conn is null when getConnection failed, and then there is no transaction to end.
			if (conn != null) {
				DBManager.commitOrRollback(conn, success);
				try {
					// Auto-commit is turned back on before the connection is returned, and a
					// failure to do so is ignored so the connection is still returned.
					conn.setAutoCommit(true);
				} catch (SQLException e) {
				}
			}
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * The bind order here must match both the SET list of update and the tail of the insert column
	 * list. Status is bound as a long, as its id.
	 */
	private static int setValues(PreparedStatement ps, int pos, DataImportPOJO dataImport) throws SQLException, DAOInputException {
		DBManager.setLong(ps, pos++, dataImport.getStatus());
		DBManager.setTimestamp(ps, pos++, toCalendar("importStart", dataImport.getImportStart()));
		DBManager.setTimestamp(ps, pos++, toCalendar("importEnd", dataImport.getImportEnd()));
		DBManager.setLong(ps, pos++, dataImport.getRecordCount());
		DBManager.setLong(ps, pos++, dataImport.getErrorCount());
		DBManager.setString(ps, pos++, dataImport.getUserId());
		DBManager.setString(ps, pos++, dataImport.getConversationId());
		DBManager.setLong(ps, pos++, dataImport.getNumSeqBands());
		DBManager.setLong(ps, pos++, dataImport.getCurrSeqBand());
		return pos;
	}

	/**
	 * Wraps the parser's CFException as DAOInputException with the same reason and arguments,
	 * since setValues can only throw SQL and input exceptions.
	 */
	private static Calendar toCalendar(String field, String iso) throws DAOInputException {
		try {
			return StringUtils.convertFromISOFormat(field, iso);
		} catch (CFException e) {
			throw new DAOInputException(e.getReasonCode(), e.getArgs());
		}
	}

	/**
	 * Reads the twelve SELECT columns in order. The pattern comes back as its stereotype text, not
	 * its id.
	 */
	private static DataImportPOJO read(ResultSet rs) throws SQLException {
		int pos = 1;
		DataImportPOJO p = new DataImportPOJO();
		p.setId(DBManager.getLong(rs, pos++));
		p.setMappingId(DBManager.getLong(rs, pos++));
		p.setDataImportPattern(DBManager.getString(rs, pos++));
		p.setStatus(DBManager.getLong(rs, pos++));
		// The timestamps are turned back into ISO text, the reverse of toCalendar.
		p.setImportStart(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
		p.setImportEnd(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
		p.setRecordCount(DBManager.getLong(rs, pos++));
		p.setErrorCount(DBManager.getLong(rs, pos++));
		p.setUserId(DBManager.getString(rs, pos++));
		p.setConversationId(DBManager.getString(rs, pos++));
		p.setNumSeqBands(DBManager.getLong(rs, pos++));
		p.setCurrSeqBand(DBManager.getLong(rs, pos++));
		return p;
	}
}
