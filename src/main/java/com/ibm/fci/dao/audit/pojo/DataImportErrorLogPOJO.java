package com.ibm.fci.dao.audit.pojo;

/**
 * One error of a data import run, a row of CFAUDIT.DATA_IMPORT_ERROR_LOG: the run and mapping, the sequence
 * band it happened in, the SQL that failed and the error text.
 */
public class DataImportErrorLogPOJO {

	private Long import_id;
	private Long mappingId;
	private Long sequence_band;
	private String sql_str;
	private String sql_err;

	public Long getImport_id() {
		return import_id;
	}

	public void setImport_id(Long import_id) {
		this.import_id = import_id;
	}

	public Long getMappingId() {
		return mappingId;
	}

	public void setMappingId(Long mappingId) {
		this.mappingId = mappingId;
	}

	public Long getSequence_band() {
		return sequence_band;
	}

	public void setSequence_band(Long sequence_band) {
		this.sequence_band = sequence_band;
	}

	public String getSql_str() {
		return sql_str;
	}

	public void setSql_str(String sql_str) {
		this.sql_str = sql_str;
	}

	public String getSql_err() {
		return sql_err;
	}

	public void setSql_err(String sql_err) {
		this.sql_err = sql_err;
	}
}
