package com.ibm.fci.dao.networksearch.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Bounds on the number of objects a search node must link to: at least min and at most max (each
 * optional).
 */
public class CountPOJO {

	private Integer min;

	private Integer max;

	@JsonProperty("min")
	public Integer getMin() {
		return min;
	}

	@JsonProperty("min")
	public void setMin(Integer min) {
		this.min = min;
	}

	@JsonProperty("max")
	public Integer getMax() {
		return max;
	}

	@JsonProperty("max")
	public void setMax(Integer max) {
		this.max = max;
	}
}
