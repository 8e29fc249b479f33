package com.ibm.fci.dao.audit.pojo;

/**
 * One data import run, a row of CFAUDIT.DATA_IMPORT: the mapping it ran, its pattern (a stereotype of
 * CFAUDIT.DATA_IMPORT_PATTERN, e.g. "batch"), its status (an id of CFAUDIT.IMPORT_STATUS, 1 running to 6
 * stopped, see DataImportConstants), start and end times in ISO-8601 form, the counts of records imported and
 * errors, and the sequence band being worked on.
 */
public class DataImportPOJO {

	private Long id;
	private Long mappingId;
	private String dataImportPattern;
	private Long status;
	private String importStart;
	private String importEnd;
	private Long recordCount;
	private Long errorCount;
	private String userId;
	private String conversationId;
	private Long numSeqBands;
	private Long currSeqBand;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getMappingId() {
		return mappingId;
	}

	public void setMappingId(Long mappingId) {
		this.mappingId = mappingId;
	}

	public String getDataImportPattern() {
		return dataImportPattern;
	}

	public void setDataImportPattern(String dataImportPattern) {
		this.dataImportPattern = dataImportPattern;
	}

	public Long getStatus() {
		return status;
	}

	public void setStatus(Long status) {
		this.status = status;
	}

	public String getImportStart() {
		return importStart;
	}

	public void setImportStart(String importStart) {
		this.importStart = importStart;
	}

	public String getImportEnd() {
		return importEnd;
	}

	public void setImportEnd(String importEnd) {
		this.importEnd = importEnd;
	}

	public Long getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(Long recordCount) {
		this.recordCount = recordCount;
	}

	public Long getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(Long errorCount) {
		this.errorCount = errorCount;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public Long getNumSeqBands() {
		return numSeqBands;
	}

	public void setNumSeqBands(Long numSeqBands) {
		this.numSeqBands = numSeqBands;
	}

	public Long getCurrSeqBand() {
		return currSeqBand;
	}

	public void setCurrSeqBand(Long currSeqBand) {
		this.currSeqBand = currSeqBand;
	}
}
