package com.ibm.fci.analysisdirector;

import com.ibm.fci.analysis.message.AnalysisRequest;
import com.ibm.fci.analysis.message.MessageObject;
import com.ibm.fci.common.message.SubmittedObject;
import com.ibm.fci.dao.audit.pojo.AnalysisRunPOJO;
import com.ibm.fci.dao.audit.pojo.DataImportPOJO;
import com.ibm.fci.dao.config.pojo.AnalysisElementPOJO;

import java.util.ArrayList;
import java.util.List;

/**
 * State for one AnalysisRequest as it passes through the request flow. Only the request is fixed
 * at construction; every other field is set afterwards and stays null until then, except
 * dataImport and messageData.
 */
public class AnalysisRequestContext extends FlowContext {

	private AnalysisRequest analysisRequest;
	private DataImportPOJO dataImport;
	private List<SubmittedObject> remoteKeys;
	private List<AnalysisElementPOJO> analysisElements;
	private AnalysisElementPOJO selectedAnalysis;
	private AnalysisRunPOJO lastRun;
	private Long analysisId;
	private List<MessageObject> messageData;
	/**
	 * Kept apart from dataImport; setting one does not change the other.
	 */
	private Long importid;
	
	/**
	 * Constructor
	 * @param ar - Analysis Request
	 */
	public AnalysisRequestContext(AnalysisRequest ar) {
		this.analysisRequest = ar;
		// dataImport starts as an empty object rather than null, so getDataImport returns non-null
		// unless setDataImport(null) is called.
		this.dataImport = new DataImportPOJO();
	}

	/**
	 * Returns the message of the objects for the given batch.
	 * @return
	 */
	public List<MessageObject> getMessageData() {
		// Created on first access. The live field is returned, so entries added through the
		// returned list stay in the context.
		if (messageData == null) {
			messageData = new ArrayList<MessageObject>();
		}
		return messageData;
	}
	/**
	 * Return the import file id for the incoming analysis request
	 * @return import file id
	 */
	public Long getImportid() {
		return importid;
	}

	/**
	 * Sets the import file id of the imported file
	 * @param value
	 */
	public void setImportid(Long value) {
		this.importid = value;
	}
	
	/**
	 * Returns the analysis id to be executed
	 * @return
	 */
	public Long getAnalysisId() {
		return analysisId;
	}

	/**
	 * Sets the Analysis id to be executed.
	 * @param analysisId
	 */
	public void setAnalysisId(Long analysisId) {
		this.analysisId = analysisId;
	}

	/**
	 * Returns the matching declarative analysis.
	 * @return
	 */
	public AnalysisElementPOJO getSelectedAnalysis() {
		return selectedAnalysis;
	}

	/**
	 * Sets the matching declarative analysis used to execute against.
	 * @param selectedAnalysis
	 */
	public void setSelectedAnalysis(AnalysisElementPOJO selectedAnalysis) {
		this.selectedAnalysis = selectedAnalysis;
	}

	/**
	 * Returns the most recent analysis run object.
	 * @return
	 */
	public AnalysisRunPOJO getLastRun() {
		return lastRun;
	}

	/**
	 * Sets the most recent analysis run object.
	 * @param lastRun
	 */
	public void setLastRun(AnalysisRunPOJO lastRun) {
		this.lastRun = lastRun;
	}

	/**
	 * Return a list of the Declarative Analysis to match the context.
	 * @return
	 */
	public List<AnalysisElementPOJO> getAnalysisElements() {
		return analysisElements;
	}

	/**
	 * Sets the generated list of the Declarative Analysis
	 * @param analysisElements
	 */
	public void setAnalysisElements(List<AnalysisElementPOJO> analysisElements) {
		this.analysisElements = analysisElements;
	}

	/**
	 * Returns the original Request
	 * @return
	 */
	public AnalysisRequest getAnalysisRequest() {
		return analysisRequest;
	}

	/**
	 * Returns the import request
	 * @return
	 */
	public DataImportPOJO getDataImport() {
		return dataImport;
	}

	/**
	 * Sets the import request
	 * @param dataImport
	 */
	public void setDataImport(DataImportPOJO dataImport) {
		this.dataImport = dataImport;
	}

	/**
	 * Returns the imported data keys
	 * @return
	 */
	public List<SubmittedObject> getRemoteKeys() {
		return remoteKeys;
	}

	/**
	 * Sets the imported data keys.
	 * @param remoteKeys
	 */
	public void setRemoteKeys(List<SubmittedObject> remoteKeys) {
		this.remoteKeys = remoteKeys;
	}
}
