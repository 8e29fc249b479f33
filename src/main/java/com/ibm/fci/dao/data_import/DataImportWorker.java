package com.ibm.fci.dao.data_import;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.CSVReader;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.dao.audit.DataImportDAO;
import com.ibm.fci.dao.audit.SeqStatusDAO;
import com.ibm.fci.dao.audit.pojo.DataImportPOJO;
import com.ibm.fci.dao.audit.pojo.SeqStatusPOJO;
import com.ibm.fci.dao.config.SystemPropertyDAO;
import com.ibm.fci.dao.data_import.pojo.DataImportConstants;
import com.ibm.fci.dao.data_import.pojo.DataImportInvoke;
import com.ibm.fci.dao.data_import.pojo.DataImportMetaAction;
import com.ibm.fci.dao.data_import.pojo.MappingElementPOJO;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.data_import.pojo.MetadataMappingPOJO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBImportManager;
import com.ibm.fci.dao.utils.DBManager;

import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one data import: copies the rows of the mapping's source system (a delimited file, or a table of a
 * database found through the JNDI name in the system's resource location) into the destination tables of CFDB
 * through the mapping, and records the run in CFAUDIT (status, counts, one sequence status per band, and every
 * error in the error log).
 * <p>
 * The mapping elements are grouped into sequence bands by their BEGIN/END block: the lines outside any block form
 * the first band, the blocks follow in block order. Each band is one pass over the source and is committed at
 * its end (or after every batch with batch commit), so a band may look up rows an earlier band wrote. Within a
 * band the elements of one destination table form one INSERT per source row; the rows are sent in batches of the
 * batch size. An element's SQL action either is a SELECT whose first column gives the value, or an expression
 * written into the INSERT in place of the value; %1, %2... in it stand for the element's source columns in
 * order. With a match action the SELECT looks for the row: when it finds one the table's INSERT is left out for
 * that source row, otherwise the column is left to the database. A skip-if-null element leaves the INSERT out
 * when one of its listed source columns is empty. A value that does not convert to the column's datatype, or a
 * failed INSERT, is logged as an error and the import goes on; the run ends completed, completed with errors or
 * (when it cannot go on) failed.
 */
public class DataImportWorker implements Runnable {
	private static final String CLS = DataImportWorker.class.getName();
	private static final String PKG = DataImportWorker.class.getPackage().getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

	private static final Pattern PERCENT_TOKEN = Pattern.compile(DataImportConstants.DATA_IMPORT_PATTERN_MATCH_STR);

	private final DataImportInvoke theInvokeCmd;
	/**
	 * The class loader of the application: the JNDI names of the sources (jdbc/...) are resolved through the
	 * application's naming settings (jndi.properties), also on the executor's thread.
	 */
	private final ClassLoader appClassLoader;
	private DataTypeSetHelper dataTypes;
	private long errorCount = 0;
	private long recordCount = 0;

	/**
	 * The INSERT of one destination table in a band.
	 */
	private static class TableStatement {
		MetadataElementPOJO table;
		ArrayList<LocalHelper> columns = new ArrayList<LocalHelper>();
		ArrayList<LocalHelper> matches = new ArrayList<LocalHelper>();
		ArrayList<Long> skipIfNull = new ArrayList<Long>();
		String sql;
		PreparedStatement ps;
		int pending = 0;
		/** The SELECT of each element with one, prepared once for the band. */
		IdentityHashMap<LocalHelper, PreparedStatement> lookups = new IdentityHashMap<LocalHelper, PreparedStatement>();
	}

	public DataImportWorker(DataImportInvoke invoke) {
		theInvokeCmd = invoke;
		appClassLoader = DataImportWorker.class.getClassLoader();
	}

	@Override
	public void run() {
		final String methodName = "run";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, theInvokeCmd);
		}
		DataImportPOJO job = theInvokeCmd.getDataImportPojo();
		ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(appClassLoader);
		Connection auditConn = null;
		Connection conn = null;
		Connection srcConn = null;
		long status = DataImportConstants.DATA_IMPORT_STATUS_FAILED;
		try {
			auditConn = DBManager.getConnection();
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			dataTypes = new DataTypeSetHelper();

			MetadataMappingPOJO mapping = MetadataMappingDAO.getMetadataMapping(conn, theInvokeCmd.getMappingId(), true);
			if (mapping == null) {
				throw new CFException(CFReason.DATAIMPORT_MAPPING_NOT_FOUND, theInvokeCmd.getMappingId());
			}
			SystemRefPOJO src = theInvokeCmd.getSrcSystemRef();
			if (src == null) {
				src = SystemRefDAO.getSystemRefByID(conn, mapping.getSystem_id());
			}
			if (src == null || src.getResource_location() == null) {
				throw new CFException(CFReason.DATAIMPORT_SRC_SYSREF_NOT_FOUND, theInvokeCmd.getMappingId(), mapping.getSystem_id());
			}
			boolean jdbc = src.getResource_location().startsWith("jdbc");
			if (jdbc) {
				srcConn = DBImportManager.getConnection(src.getResource_location());
			}
			long batchSize = theInvokeCmd.getBatchSize();
			if (batchSize <= 0) {
				batchSize = SystemPropertyDAO.getAsLong(DataImportConstants.DI_SYSTEM_PROP_NUMINSERTS);
			}
			if (batchSize <= 0) {
				batchSize = DataImportConstants.DEFAULT_DATA_IMPORT_BATCH_SIZE;
			}

			List<List<TableStatement>> bands = makeBands(mapping);
			job.setNumSeqBands((long) bands.size());
			for (int band = 0; band < bands.size(); band++) {
				job.setCurrSeqBand((long) band);
				DataImportDAO.update(auditConn, job);
				runBand(auditConn, conn, srcConn, src, band, bands.get(band), batchSize);
			}
			status = errorCount > 0 ? DataImportConstants.DATA_IMPORT_STATUS_COMPLETED_WITH_ERRORS
					: DataImportConstants.DATA_IMPORT_STATUS_COMPLETED;
		} catch (Throwable t) {
			String msg = (t instanceof CFException) ? ((CFException) t).getReasonCode() + " " + java.util.Arrays.toString(((CFException) t).getArgs())
					: (t instanceof DAOException) ? ((DAOException) t).getReason() + " " + java.util.Arrays.toString(((DAOException) t).getArgs())
					: t.toString();
			CFReason.DATAIMPORT_STATUS_FAILURE.log(new Object[] { job.getId(), msg }, t, _logger, CLS, methodName);
			LogToDB.logCsvErrorMessagesToDB(theInvokeCmd, job.getCurrSeqBand() == null ? 0 : job.getCurrSeqBand(), null, msg);
			errorCount++;
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException e) {
			}
		} finally {
			job.setStatus(status);
			job.setRecordCount(recordCount);
			job.setErrorCount(errorCount);
			// the rows are stamped to the microsecond and the end only to the millisecond, so it is rounded up
			job.setImportEnd(StringUtils.convertToISOFormat(System.currentTimeMillis() + 1));
			try {
				if (auditConn != null) {
					DataImportDAO.update(auditConn, job);
				}
			} catch (Exception e) {
				CFReason.DATAIMPORT_EX_GEN_DAO.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			}
			DBImportManager.returnConnection(srcConn);
			if (conn != null) {
				try {
					conn.setAutoCommit(true);
				} catch (SQLException e) {
				}
			}
			DBManager.returnConnection(conn);
			DBManager.returnConnection(auditConn);
			Thread.currentThread().setContextClassLoader(threadClassLoader);
		}
		_logger.exiting(CLS, methodName, DataImportConstants.statusToString(status));
	}

	/**
	 * Groups the mapping elements into bands (by block, the lines outside blocks first) and, within a band, into
	 * one statement per destination table.
	 */
	private List<List<TableStatement>> makeBands(MetadataMappingPOJO mapping) throws CFException {
		TreeMap<String, IdentityHashMap<MetadataElementPOJO, TableStatement>> blocks = new TreeMap<String, IdentityHashMap<MetadataElementPOJO, TableStatement>>(
				(a, b) -> blockOrder(a) != blockOrder(b) ? Long.compare(blockOrder(a), blockOrder(b)) : a.compareTo(b));
		for (MappingElementPOJO me : mapping.getElements()) {
			MetadataElementPOJO srcPojo = me.getSrc_element();
			MetadataElementPOJO destPojo = me.getDest_element();
			if (srcPojo == null) {
				throw new CFException(CFReason.DATAIMPORT_MAPPING_SRC_ELEMENT_NOT_FOUND, me.getSrc_element_id(), me.getId(), mapping.getName());
			}
			if (destPojo == null || destPojo.getParent_element() == null) {
				throw new CFException(CFReason.DATAIMPORT_MAPPING_DEST_ELEMENT_NOT_FOUND, me.getDest_element_id());
			}
			DataImportMetaAction dima = new DataImportMetaAction(me.getMeta_action());
			String token = dima.getBeginEndBlockToken() == null ? "" : dima.getBeginEndBlockToken();
			IdentityHashMap<MetadataElementPOJO, TableStatement> tables = blocks.get(token);
			if (tables == null) {
				tables = new IdentityHashMap<MetadataElementPOJO, TableStatement>();
				blocks.put(token, tables);
			}
			TableStatement ts = tables.get(destPojo.getParent_element());
			if (ts == null) {
				ts = new TableStatement();
				ts.table = destPojo.getParent_element();
				tables.put(ts.table, ts);
			}
			LocalHelper lh = new LocalHelper();
			lh.dataImportTuple = new DataImportTuple(srcPojo, destPojo, me);
			lh.src_col_name = srcPojo.getName();
			lh.dest_col_type = destPojo.getMetadata_element_datatype() == null ? -1 : destPojo.getMetadata_element_datatype().getId();
			lh.src_col_type = srcPojo.getMetadata_element_datatype() == null ? -1 : srcPojo.getMetadata_element_datatype().getId();
			lh.is_select_sql_action = me.getSql_action() != null && me.getSql_action().trim().toUpperCase().startsWith("SELECT");
			if (dima.isMatchAction() && lh.is_select_sql_action) {
				ts.matches.add(lh);
			} else {
				ts.columns.add(lh);
			}
			if (dima.isSkipIfNull()) {
				ts.skipIfNull.addAll(dima.getSkipIfNullList());
			}
		}

		List<List<TableStatement>> bands = new ArrayList<List<TableStatement>>();
		for (IdentityHashMap<MetadataElementPOJO, TableStatement> tables : blocks.values()) {
			ArrayList<TableStatement> band = new ArrayList<TableStatement>(tables.values());
			band.sort((a, b) -> {
				int ba = a.table.getSequence_band() == null ? 0 : a.table.getSequence_band();
				int bb = b.table.getSequence_band() == null ? 0 : b.table.getSequence_band();
				return ba != bb ? ba - bb : a.table.getQualified_identifier().compareTo(b.table.getQualified_identifier());
			});
			for (TableStatement ts : band) {
				StringBuilder cols = new StringBuilder();
				StringBuilder values = new StringBuilder();
				for (LocalHelper lh : ts.columns) {
					MappingElementPOJO me = lh.dataImportTuple.getMappingElement();
					cols.append(cols.length() > 0 ? ", " : "").append(DataImportUtils.escapeSQLIdentifier(lh.dataImportTuple.getDestPojo().getName()));
					values.append(values.length() > 0 ? ", " : "");
					if (me.getSql_action() != null && me.getSql_action().trim().length() > 0 && !lh.is_select_sql_action) {
						values.append(PERCENT_TOKEN.matcher(me.getSql_action()).replaceAll("?"));
					} else {
						values.append("?");
					}
				}
				ts.sql = "INSERT INTO " + DataImportUtils.escapeSQLIdentifier(ts.table.getQualified_identifier()) + " (" + cols
						+ ") VALUES (" + values + ")";
			}
			bands.add(band);
		}
		return bands;
	}

	private static long blockOrder(String token) {
		if (token.length() == 0) {
			return Long.MIN_VALUE;
		}
		try {
			return Long.parseLong(token);
		} catch (NumberFormatException e) {
			return Long.MAX_VALUE;
		}
	}

	/**
	 * One pass over the source for the statements of a band.
	 */
	private void runBand(Connection auditConn, Connection conn, Connection srcConn, SystemRefPOJO src, int band,
			List<TableStatement> statements, long batchSize) throws Exception {
		final String methodName = "runBand";
		SeqStatusPOJO seq = new SeqStatusPOJO();
		seq.setImport_id(theInvokeCmd.getDataImportPojo().getId());
		seq.setMappingId(theInvokeCmd.getMappingId());
		seq.setSequence_band((long) band);
		seq.setBatch_size(batchSize);
		seq.setBatch_count(0L);
		seq.setRecord_count(0L);
		seq.setImport_status_id(DataImportConstants.DATA_IMPORT_STATUS_RUNNING);
		seq.setSeq_start_time(StringUtils.convertToISOFormat(System.currentTimeMillis()));
		SeqStatusDAO.save(auditConn, seq);
		long bandErrors = errorCount;
		long bandRecords = recordCount;

		// the source columns the band reads, by metadata element id
		HashMap<Long, MetadataElementPOJO> srcColumns = new HashMap<Long, MetadataElementPOJO>();
		for (TableStatement ts : statements) {
			ArrayList<LocalHelper> all = new ArrayList<LocalHelper>(ts.columns);
			all.addAll(ts.matches);
			for (LocalHelper lh : all) {
				MetadataElementPOJO srcPojo = lh.dataImportTuple.getSrcPojo();
				srcColumns.put(srcPojo.getMetadata_element_id(), srcPojo);
				for (Long id : new DataImportMetaAction(lh.dataImportTuple.getMappingElement().getMeta_action()).getElementIdList()) {
					srcColumns.put(id, DataImportUtils.getRelatedMetadataElementPOJO(srcPojo, id));
				}
				for (Long id : ts.skipIfNull) {
					srcColumns.put(id, DataImportUtils.getRelatedMetadataElementPOJO(srcPojo, id));
				}
			}
		}

		CSVReader csv = null;
		Statement select = null;
		ResultSet rs = null;
		boolean done = false;
		try {
			// column positions in the source records
			HashMap<Long, Integer> index = new HashMap<Long, Integer>();
			int width;
			if (srcConn != null) {
				MetadataElementPOJO table = null;
				StringBuilder cols = new StringBuilder();
				int i = 0;
				for (MetadataElementPOJO column : srcColumns.values()) {
					if (table != null && table != column.getParent_element()) {
						throw new CFException(CFReason.DATAIMPORT_INTERNAL_ERROR, "the block reads more than one source table: "
								+ table.getQualified_identifier() + ", " + column.getParent_element().getQualified_identifier());
					}
					table = column.getParent_element();
					cols.append(i > 0 ? ", " : "").append(DataImportUtils.escapeSQLIdentifier(column.getName()));
					index.put(column.getMetadata_element_id(), i++);
				}
				width = i;
				select = srcConn.createStatement();
				rs = select.executeQuery("SELECT " + cols + " FROM " + DataImportUtils.escapeSQLIdentifier(table.getQualified_identifier()));
			} else {
				String sepChar = null;
				for (TableStatement ts : statements) {
					for (LocalHelper lh : ts.columns.isEmpty() ? ts.matches : ts.columns) {
						sepChar = sepChar != null ? sepChar : new DataImportMetaAction(lh.dataImportTuple.getMappingElement().getMeta_action()).getSepChar();
					}
				}
				csv = new CSVReader(new FileReader(src.getResource_location()),
						sepChar == null ? DataImportConstants.DATA_IMPORT_DEFAULT_SEP_CHAR.charAt(0) : sepChar.charAt(0));
				String[] header = csv.readNext();
				if (header == null) {
					throw new CFException(CFReason.DATAIMPORT_CSV_MISSING_HDR_TOKEN, 1, src.getResource_location());
				}
				for (int i = 0; i < header.length; i++) {
					for (MetadataElementPOJO column : srcColumns.values()) {
						if (column.getName().equals(header[i].trim())) {
							index.put(column.getMetadata_element_id(), i);
						}
					}
				}
				for (MetadataElementPOJO column : srcColumns.values()) {
					if (!index.containsKey(column.getMetadata_element_id())) {
						throw new CFException(CFReason.DATAIMPORT_CSV_MISSING_HDR_TOKEN, column.getName(), src.getResource_location());
					}
				}
				width = header.length;
			}

			for (TableStatement ts : statements) {
				ts.ps = conn.prepareStatement(ts.sql);
			}

			long rowNum = 0;
			long batchCount = 0;
			while (true) {
				HashMap<Long, Object> row = new HashMap<Long, Object>();
				if (rs != null) {
					if (!rs.next()) {
						break;
					}
					for (Long id : index.keySet()) {
						row.put(id, rs.getObject(index.get(id) + 1));
					}
				} else {
					String[] record = csv.readNext();
					if (record == null) {
						break;
					}
					if (record.length < width) {
						rowNum++;
						logError(band, null, CFReason.DATAIMPORT_CSV_NOT_ENUF_COLUMNS, rowNum, record.length, width);
						continue;
					}
					for (Long id : index.keySet()) {
						String value = record[index.get(id)];
						row.put(id, value.length() == 0 ? null : value);
					}
				}
				rowNum++;
				for (TableStatement ts : statements) {
					addRow(conn, ts, row, band, rowNum);
				}
				if (rowNum % batchSize == 0) {
					executeBatches(conn, statements, band, ++batchCount);
					if (theInvokeCmd.isBatchCommit()) {
						conn.commit();
					}
				}
			}
			boolean pending = false;
			for (TableStatement ts : statements) {
				pending |= ts.pending > 0;
			}
			if (rowNum % batchSize != 0 || pending) {
				executeBatches(conn, statements, band, ++batchCount);
			}
			conn.commit();
			seq.setBatch_count(batchCount);
			done = true;
		} catch (IOException e) {
			throw new CFException(CFReason.DATAIMPORT_METADATA_DATAFILE_NOT_FOUND, src.getResource_location());
		} finally {
			for (TableStatement ts : statements) {
				DBManager.close(ts.ps);
				for (PreparedStatement lookup : ts.lookups.values()) {
					DBManager.close(lookup);
				}
			}
			DBManager.close(rs);
			DBManager.close(select);
			if (csv != null) {
				csv.close();
			}
			seq.setRecord_count(recordCount - bandRecords);
			seq.setImport_status_id(!done ? DataImportConstants.DATA_IMPORT_STATUS_FAILED
					: errorCount > bandErrors ? DataImportConstants.DATA_IMPORT_STATUS_COMPLETED_WITH_ERRORS
					: DataImportConstants.DATA_IMPORT_STATUS_COMPLETED);
			seq.setSeq_stop_time(StringUtils.convertToISOFormat(System.currentTimeMillis()));
			SeqStatusDAO.save(auditConn, seq);
		}
		if (_logger.isLoggable(Level.FINE)) {
			_logger.logp(Level.FINE, CLS, methodName, "band " + band + ": " + seq.getRecord_count() + " records written");
		}
	}

	/**
	 * Binds the values of one source row to the table's INSERT and adds it to the batch, unless a skip-if-null
	 * column is empty or a match finds the row.
	 */
	private void addRow(Connection conn, TableStatement ts, HashMap<Long, Object> row, int band, long rowNum) throws SQLException {
		for (Long id : ts.skipIfNull) {
			if (row.get(id) == null) {
				return;
			}
		}
		try {
			for (LocalHelper lh : ts.matches) {
				if (lookup(conn, ts, lh, row) != null) {
					return;
				}
			}
			int pos = 1;
			for (LocalHelper lh : ts.columns) {
				MappingElementPOJO me = lh.dataImportTuple.getMappingElement();
				if (me.getSql_action() != null && me.getSql_action().trim().length() > 0 && !lh.is_select_sql_action) {
					for (Object value : tokenValues(lh, row)) {
						ts.ps.setObject(pos++, value);
					}
				} else {
					Object value = lh.is_select_sql_action ? lookup(conn, ts, lh, row) : row.get(lh.dataImportTuple.getSrcPojo().getMetadata_element_id());
					bind(ts.ps, pos++, lh, value);
				}
			}
			ts.ps.addBatch();
			ts.pending++;
		} catch (CFException e) {
			ts.ps.clearParameters();
			logError(band, ts.sql, e.getReasonCode(), e.getArgs());
		} catch (SQLException e) {
			ts.ps.clearParameters();
			LogToDB.logCsvErrorMessagesToDB(theInvokeCmd, band, ts.sql, "record " + rowNum + ": " + e.getLocalizedMessage());
			errorCount++;
		}
	}

	/**
	 * The values for %1, %2... of the element's SQL action: its source columns in order (the element's own
	 * column when it has one source).
	 */
	private ArrayList<Object> tokenValues(LocalHelper lh, HashMap<Long, Object> row) throws CFException {
		MappingElementPOJO me = lh.dataImportTuple.getMappingElement();
		ArrayList<Long> ids = new DataImportMetaAction(me.getMeta_action()).getElementIdList();
		if (ids.isEmpty()) {
			ids.add(lh.dataImportTuple.getSrcPojo().getMetadata_element_id());
		}
		ArrayList<Object> values = new ArrayList<Object>();
		Matcher m = PERCENT_TOKEN.matcher(me.getSql_action());
		while (m.find()) {
			int n = Integer.parseInt(m.group().substring(1));
			if (values.size() >= DataImportUtils.MAX_NUM_PERCENT_TOKENS || n < 1 || n > ids.size()) {
				throw new CFException(CFReason.DATAIMPORT_MAPPING_INVALID_MAP_LINE, me.getId(), me.getSql_action());
			}
			values.add(row.get(ids.get(n - 1)));
		}
		return values;
	}

	/**
	 * The first column of the first row the element's SELECT finds, or null.
	 */
	private Object lookup(Connection conn, TableStatement ts, LocalHelper lh, HashMap<Long, Object> row) throws CFException, SQLException {
		PreparedStatement ps = ts.lookups.get(lh);
		if (ps == null) {
			ps = conn.prepareStatement(PERCENT_TOKEN.matcher(lh.dataImportTuple.getMappingElement().getSql_action().trim()).replaceAll("?"));
			ts.lookups.put(lh, ps);
		}
		ResultSet rs = null;
		try {
			int pos = 1;
			for (Object value : tokenValues(lh, row)) {
				ps.setObject(pos++, value);
			}
			rs = ps.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		} finally {
			DBManager.close(rs);
		}
	}

	/**
	 * Binds a value as the datatype of the destination column.
	 */
	private void bind(PreparedStatement ps, int pos, LocalHelper lh, Object value) throws SQLException, CFException {
		long type = lh.dest_col_type;
		MetadataElementPOJO dest = lh.dataImportTuple.getDestPojo();
		String s = value == null ? null : value.toString().trim();
		if (value == null) {
			ps.setObject(pos, null);
			return;
		}
		try {
			if (dataTypes.getSetLongIds().contains(type)) {
				ps.setLong(pos, value instanceof Number ? ((Number) value).longValue() : Long.parseLong(s));
			} else if (dataTypes.getSetIntIds().contains(type)) {
				ps.setInt(pos, value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(s));
			} else if (dataTypes.getSetCharIds().contains(type)) {
				ps.setString(pos, value.toString());
			} else if (dataTypes.getSetDecimalIds().contains(type)) {
				ps.setBigDecimal(pos, value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(s));
			} else if (dataTypes.getSetTimeIds().contains(type)) {
				if (value instanceof java.util.Date) {
					ps.setTimestamp(pos, new Timestamp(((java.util.Date) value).getTime()));
				} else {
					Calendar c = s.indexOf('T') > 0 ? StringUtils.convertFromISOFormat(dest.getName(), s)
							: s.indexOf(' ') > 0 ? null : StringUtils.convertFromDateFormat(dest.getName(), s);
					ps.setTimestamp(pos, c == null ? Timestamp.valueOf(s) : new Timestamp(c.getTimeInMillis()));
				}
			} else if (dataTypes.getSetNotSupportedIds().contains(type) || dataTypes.getSetExtendedIds().contains(type)) {
				throw new CFException(CFReason.NOT_IMPLEMENTED, "(support for DataType=" + DataTypeSetHelper.typeAsString(type) + ")");
			} else if (value instanceof String && "boolean".equals(dest.getMetadata_element_datatype() == null ? null
					: dest.getMetadata_element_datatype().getStereotype())) {
				ps.setBoolean(pos, "1".equals(s) || "true".equalsIgnoreCase(s) || "y".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s));
			} else {
				ps.setObject(pos, value);
			}
		} catch (IllegalArgumentException e) {
			throw new CFException(CFReason.DATAIMPORT_ILLEGAL_ARG_EX, dest.getQualified_identifier() + "=" + s);
		}
	}

	/**
	 * Sends the pending rows of every statement of the band; a failing batch is logged with the driver's message.
	 */
	private void executeBatches(Connection conn, List<TableStatement> statements, int band, long batchCount) {
		for (TableStatement ts : statements) {
			if (ts.pending == 0) {
				continue;
			}
			try {
				for (int count : ts.ps.executeBatch()) {
					recordCount += count == Statement.SUCCESS_NO_INFO ? 1 : Math.max(count, 0);
				}
			} catch (BatchUpdateException e) {
				for (int count : e.getUpdateCounts()) {
					if (count == Statement.EXECUTE_FAILED) {
						errorCount++;
					} else {
						recordCount += count == Statement.SUCCESS_NO_INFO ? 1 : count;
					}
				}
				errorCount += Math.max(ts.pending - e.getUpdateCounts().length, 0);
				LogToDB.logBatchMessageToDB(theInvokeCmd, (int) batchCount, band, ts.sql);
				LogToDB.logCsvErrorMessagesToDB(theInvokeCmd, band, ts.sql, e.getLocalizedMessage());
			} catch (SQLException e) {
				errorCount += ts.pending;
				LogToDB.logBatchMessageToDB(theInvokeCmd, (int) batchCount, band, ts.sql);
				LogToDB.logCsvErrorMessagesToDB(theInvokeCmd, band, ts.sql, e.getLocalizedMessage());
			}
			ts.pending = 0;
		}
	}

	private void logError(int band, String sql, CFReason reason, Object... args) {
		errorCount++;
		LogToDB.logCsvErrorMessagesToDB(theInvokeCmd, band, sql, reason + " " + java.util.Arrays.toString(args));
	}
}
