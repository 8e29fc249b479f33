package com.ibm.fci.dao.audit.pojo;

/**
 * One run of a deployed analysis (CFAUDIT.ANALYSIS_RUN): the analysis element and version that
 * ran, the data import it ran on, when it ran and whether it succeeded. Times are ISO 8601 text.
 */
public class AnalysisRunPOJO {

	private Long id;
	private long analysisElementId;
	private long version;
	private Long dataImportId;
	private String runStart;
	private String runEnd;
	private Integer runSucceeded;
	private String responseEndpoint;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public long getAnalysisElementId() {
		return analysisElementId;
	}

	public void setAnalysisElementId(long analysisElementId) {
		this.analysisElementId = analysisElementId;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public Long getDataImportId() {
		return dataImportId;
	}

	public void setDataImportId(Long dataImportId) {
		this.dataImportId = dataImportId;
	}

	public String getRunStart() {
		return runStart;
	}

	public void setRunStart(String runStart) {
		this.runStart = runStart;
	}

	public String getRunEnd() {
		return runEnd;
	}

	public void setRunEnd(String runEnd) {
		this.runEnd = runEnd;
	}

	/**
	 * 1 succeeded, 0 failed, null while the run has not ended.
	 */
	public Integer getRunSucceeded() {
		return runSucceeded;
	}

	public void setRunSucceeded(Integer runSucceeded) {
		this.runSucceeded = runSucceeded;
	}

	public String getResponseEndpoint() {
		return responseEndpoint;
	}

	public void setResponseEndpoint(String responseEndpoint) {
		this.responseEndpoint = responseEndpoint;
	}

	@Override
	public String toString() {
		return "AnalysisRunPOJO [id=" + id + ", analysisElementId=" + analysisElementId + ", version=" + version
				+ ", dataImportId=" + dataImportId + ", runStart=" + runStart + ", runEnd=" + runEnd + ", runSucceeded="
				+ runSucceeded + "]";
	}
}
