/*
 * Keeps one progress row per run and sequence band in CFAUDIT.DATA_IMPORT_SEQ_STATUS.
 * getByImportId opens its own connection and returns the bands with their timestamps turned into
 * ISO-8601 text. save works on the caller's connection as an upsert: it tries an UPDATE keyed by
 * run and band and falls back to an INSERT when no row matched. setValues binds both statements
 * from one SeqStatusPOJO. toCalendar turns the ISO-8601 text back into a Calendar and reports bad
 * text as an input error rather than a database error.
 */
package com.ibm.fci.dao.audit;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.audit.pojo.SeqStatusPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Data access for the progress of the sequence bands of data import runs in CFAUDIT.DATA_IMPORT_SEQ_STATUS, one
 * row per run and band. Times are stored as UTC timestamps and given and answered in ISO-8601 form.
 */
public class SeqStatusDAO {
	private static final String CLS = SeqStatusDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(SeqStatusDAO.class.getPackage().getName());

	/**
	 * The bands of the run in band order; an empty list for an unknown run.
	 */
	public static List<SeqStatusPOJO> getByImportId(long importId) throws DAOException, DAOInputException {
		final String methodName = "getByImportId";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String query = "SELECT DATA_IMPORT_ID, MAPPING_ID, SEQUENCE_BAND, RECORD_COUNT, BATCH_COUNT, BATCH_SIZE, IMPORT_STATUS_ID, "
				+ "SEQ_START_TIME, SEQ_STOP_TIME FROM CFAUDIT.DATA_IMPORT_SEQ_STATUS WHERE DATA_IMPORT_ID = ? ORDER BY SEQUENCE_BAND";
		List<SeqStatusPOJO> list = new ArrayList<SeqStatusPOJO>();
		try {
			conn = DBManager.getConnection();
			ps = conn.prepareStatement(query);
			DBManager.setLong(ps, 1, importId);
			rs = ps.executeQuery();
			while (rs.next()) {
				int pos = 1;
				SeqStatusPOJO p = new SeqStatusPOJO();
				p.setImport_id(DBManager.getLong(rs, pos++));
				p.setMappingId(DBManager.getLong(rs, pos++));
				p.setSequence_band(DBManager.getLong(rs, pos++));
				p.setRecord_count(DBManager.getLong(rs, pos++));
				p.setBatch_count(DBManager.getLong(rs, pos++));
				p.setBatch_size(DBManager.getLong(rs, pos++));
				p.setImport_status_id(DBManager.getLong(rs, pos++));
				// Both times go through convertToISOFormat, the same text form that save reads
				// back through toCalendar.
				p.setSeq_start_time(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
				p.setSeq_stop_time(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
				list.add(p);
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
	 * Writes the band's row, adding it when the run has none for this band yet.
	 */
	public static void save(Connection conn, SeqStatusPOJO seq) throws DAOException, DAOInputException {
		// The connection is neither closed nor committed here. The caller owns it and decides when
		// the write becomes durable, and only the statements are closed.
		final String methodName = "save";
		PreparedStatement ps = null;
		String query = "UPDATE CFAUDIT.DATA_IMPORT_SEQ_STATUS SET MAPPING_ID = ?, RECORD_COUNT = ?, BATCH_COUNT = ?, BATCH_SIZE = ?, "
				+ "IMPORT_STATUS_ID = ?, SEQ_START_TIME = ?, SEQ_STOP_TIME = ? WHERE DATA_IMPORT_ID = ? AND SEQUENCE_BAND = ?";
		try {
			ps = conn.prepareStatement(query);
			// An update count of 0 means the run has no row for this band yet. For example, a
			// first save of band 2 of run 7 updates nothing and inserts, and a later save of the
			// same band updates the row in place.
			if (setValues(ps, seq).executeUpdate() == 0) {
				// The update statement is closed before ps is reused for the insert, leaving only
				// the insert statement for the finally block.
				DBManager.close(ps);
				// The INSERT lists its columns in the same order as the UPDATE's SET and WHERE
				// parameters, which lets setValues bind both statements. Reordering either one
				// breaks the other.
				query = "INSERT INTO CFAUDIT.DATA_IMPORT_SEQ_STATUS (MAPPING_ID, RECORD_COUNT, BATCH_COUNT, BATCH_SIZE, IMPORT_STATUS_ID, "
						+ "SEQ_START_TIME, SEQ_STOP_TIME, DATA_IMPORT_ID, SEQUENCE_BAND) VALUES (?,?,?,?,?,?,?,?,?)";
				ps = conn.prepareStatement(query);
				setValues(ps, seq).executeUpdate();
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(ps);
		}
	}

	/**
	 * Returns ps so the caller can bind and execute in one expression. The last two parameters are
	 * the run id and the band, the key of the row.
	 */
	private static PreparedStatement setValues(PreparedStatement ps, SeqStatusPOJO seq) throws SQLException, DAOInputException {
		int pos = 1;
		DBManager.setLong(ps, pos++, seq.getMappingId());
		DBManager.setLong(ps, pos++, seq.getRecord_count());
		DBManager.setLong(ps, pos++, seq.getBatch_count());
		DBManager.setLong(ps, pos++, seq.getBatch_size());
		DBManager.setLong(ps, pos++, seq.getImport_status_id());
		DBManager.setTimestamp(ps, pos++, toCalendar("seq_start_time", seq.getSeq_start_time()));
		DBManager.setTimestamp(ps, pos++, toCalendar("seq_stop_time", seq.getSeq_stop_time()));
		DBManager.setLong(ps, pos++, seq.getImport_id());
		DBManager.setLong(ps, pos++, seq.getSequence_band());
		return ps;
	}

	/**
	 * A CFException from the conversion is rethrown as a DAOInputException with the same reason
	 * code and arguments. save therefore reports malformed time text as bad input, not as
	 * DATABASE_ERROR.
	 */
	private static Calendar toCalendar(String field, String iso) throws DAOInputException {
		try {
			return StringUtils.convertFromISOFormat(field, iso);
		} catch (CFException e) {
			throw new DAOInputException(e.getReasonCode(), e.getArgs());
		}
	}
}
