/*
 * Holds an entity search result for JSON: the objects found, as an untyped list, the total hit
 * count, and a flag that says whether more results exist beyond this list.
 */
package com.ibm.fci.dao.entitysearch.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The objects an entity search found, the total number of hits and whether more follow.
 */
public class EntitySearchResponse {

	/**
	 * The elements are plain Objects, so one list can hold any entity type, and the list is kept
	 * as given.
	 */
	private List<Object> data;

	private Long totalResults;

	private Boolean moreDataAvailable;

	@JsonProperty("data")
	public List<Object> getData() {
		return data;
	}

	@JsonProperty("data")
	public void setData(List<Object> data) {
		this.data = data;
	}

	@JsonProperty("totalResults")
	public Long getTotalResults() {
		return totalResults;
	}

	@JsonProperty("totalResults")
	public void setTotalResults(Long totalResults) {
		this.totalResults = totalResults;
	}

	@JsonProperty("moreDataAvailable")
	public Boolean getMoreDataAvailable() {
		return moreDataAvailable;
	}

	@JsonProperty("moreDataAvailable")
	public void setMoreDataAvailable(Boolean moreDataAvailable) {
		this.moreDataAvailable = moreDataAvailable;
	}
}
