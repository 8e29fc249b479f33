/*
 * Response body of a network search, serialized with the lowercase JSON names given in the
 * annotations. The hits list is created on first read, so callers can append to it directly. The
 * two boxed counters stay null until they are set.
 */
package com.ibm.fci.dao.networksearch.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The hits of a network search, the total number of hits and whether more follow the page
 * returned.
 */
public class NetworkSearchResultsPOJO {

	private List<NetworkSearchResultPOJO> results;

	private Long totalResults;

	private Boolean moreDataAvailable;

	@JsonProperty("results")
	public List<NetworkSearchResultPOJO> getResults() {
		// A null list, whether never set or set to null, becomes an empty list on the next read,
		// so this getter never returns null.
		if (results == null) {
			results = new ArrayList<NetworkSearchResultPOJO>();
		}
		return results;
	}

	@JsonProperty("results")
	public void setResults(List<NetworkSearchResultPOJO> results) {
		this.results = results;
	}

	@JsonProperty("totalresults")
	public Long getTotalResults() {
		return totalResults;
	}

	@JsonProperty("totalresults")
	public void setTotalResults(Long totalResults) {
		this.totalResults = totalResults;
	}

	@JsonProperty("moredataavailable")
	public Boolean getMoreDataAvailable() {
		return moreDataAvailable;
	}

	@JsonProperty("moredataavailable")
	public void setMoreDataAvailable(Boolean moreDataAvailable) {
		this.moreDataAvailable = moreDataAvailable;
	}
}
