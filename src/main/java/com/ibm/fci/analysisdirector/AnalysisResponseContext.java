package com.ibm.fci.analysisdirector;

import com.ibm.fci.analysis.message.AnalysisRunDetails;
import com.ibm.fci.dao.config.pojo.AssessmentResultEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * State for one AnalysisRunDetails as it passes through the response flow.
 */
public class AnalysisResponseContext extends FlowContext {
	/** Copyright statement */
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n" + "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" + "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with\n" + "IBM Corp.\n\n";

	private AnalysisRunDetails analysisRunDetails;

	/**
	 * Null until setEntities is called.
	 */
	private List<AssessmentResultEntity> entities;

	/**
	 * Starts empty and is returned live, so entries added through getProcessed stay in the
	 * context.
	 */
	private List<AssessmentResultEntity> processed = new ArrayList<AssessmentResultEntity>();

	/**
	 * Counted apart from errorState; it only goes up and is never reset.
	 */
	private long actionFailures = 0;

	/**
	 * Constructor. Accepts an analysisRunDetails object.
	 * @param ar represents an analysis run object that is tied to the analysis response object.
	 */
	public AnalysisResponseContext(AnalysisRunDetails ar) {
		analysisRunDetails = ar;
	}

	/**
	 * Returns an analysis run details object that represents the analysis response object.
	 * @return analysis run details object
	 */
	public AnalysisRunDetails getAnalysisRunDetails() {
		return analysisRunDetails;
	}

	/**
	 * Returns an assessment result entity object
	 * 
	 * @return assessment result object
	 */
	public List<AssessmentResultEntity> getEntities() {
		return entities;
	}

	/**
	 * Sets an assessment result entity object 
	 * 
	 * @param assessmentAction object
	 */
	public void setEntities(List<AssessmentResultEntity> assessmentAction) {
		this.entities = assessmentAction;
	}

	/**
	 * Return list of assessment responses processed
	 * 
	 * @return
	 */
	public List<AssessmentResultEntity> getProcessed() {
		return processed;
	}

	/**
	 * Return action failure count.
	 * @return
	 */
	public long getActionFailures() {
		return actionFailures;
	}

	/**
	 * Increment action failure count
	 */
	public void incActionFailures() {
		actionFailures++;
	}

	@Override
	public String toString() {
		// Handles a context built with null run details.
		return "[AnalysisResponseContext: analysis run id = " + (analysisRunDetails != null ? analysisRunDetails.getAnalysisRunID() : "unknown") + "]";
	}
}
