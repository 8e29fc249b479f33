/*
 * Plain bean that pairs a context name with its list of score bands. It carries no XML or JSON
 * annotations.
 */
package com.ibm.fci.dao.common.pojo;

import java.util.List;

/**
 * The score bands of one fraud assessment context (stereotype).
 */
public class ContextAssessmentValue {

	private String context;

	/**
	 * Null until setRanges is called. No order or overlap rule among the bands is enforced here.
	 */
	private List<ContextAssessmentBand> ranges;

	public String getContext() {
		return context;
	}

	public void setContext(String value) {
		this.context = value;
	}

	public List<ContextAssessmentBand> getRanges() {
		return ranges;
	}

	public void setRanges(List<ContextAssessmentBand> value) {
		this.ranges = value;
	}
}
