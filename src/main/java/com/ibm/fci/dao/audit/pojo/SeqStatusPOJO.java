package com.ibm.fci.dao.audit.pojo;

/**
 * The progress of one sequence band of a data import run, a row of CFAUDIT.DATA_IMPORT_SEQ_STATUS: the records
 * read, the batches committed and their size, the band's status (an id of CFAUDIT.IMPORT_STATUS) and its start and
 * stop times in ISO-8601 form.
 */
public class SeqStatusPOJO {

	private Long import_id;
	private Long mappingId;
	private Long sequence_band;
	private Long record_count;
	private Long batch_count;
	private Long batch_size;
	private Long import_status_id;
	private String seq_start_time;
	private String seq_stop_time;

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

	public Long getRecord_count() {
		return record_count;
	}

	public void setRecord_count(Long record_count) {
		this.record_count = record_count;
	}

	public Long getBatch_count() {
		return batch_count;
	}

	public void setBatch_count(Long batch_count) {
		this.batch_count = batch_count;
	}

	public Long getBatch_size() {
		return batch_size;
	}

	public void setBatch_size(Long batch_size) {
		this.batch_size = batch_size;
	}

	public Long getImport_status_id() {
		return import_status_id;
	}

	public void setImport_status_id(Long import_status_id) {
		this.import_status_id = import_status_id;
	}

	public String getSeq_start_time() {
		return seq_start_time;
	}

	public void setSeq_start_time(String seq_start_time) {
		this.seq_start_time = seq_start_time;
	}

	public String getSeq_stop_time() {
		return seq_stop_time;
	}

	public void setSeq_stop_time(String seq_stop_time) {
		this.seq_stop_time = seq_stop_time;
	}
}
