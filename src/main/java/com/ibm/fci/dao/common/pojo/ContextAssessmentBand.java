package com.ibm.fci.dao.common.pojo;

/**
 * One band of a context: scores from minScore up map to the fraud assessment value (stereotype).
 */
public class ContextAssessmentBand {

	private Float minScore;

	private String fraudAssessmentValue;

	public Float getMinScore() {
		return minScore;
	}

	public void setMinScore(Float value) {
		this.minScore = value;
	}

	public String getFraudAssessmentValue() {
		return fraudAssessmentValue;
	}

	public void setFraudAssessmentValue(String value) {
		this.fraudAssessmentValue = value;
	}
}
