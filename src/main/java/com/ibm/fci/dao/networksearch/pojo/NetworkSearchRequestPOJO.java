package com.ibm.fci.dao.networksearch.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A network search: the search nodes (the first is the one whose objects are returned, the others
 * are linked to it through their sourceid), optional context, order and page.
 */
public class NetworkSearchRequestPOJO {

	private String context;

	private List<SearchNodePOJO> networkSearch;

	private OrderPOJO order;

	private PagePOJO pagination;

	@JsonProperty("context")
	public String getContext() {
		return context;
	}

	@JsonProperty("context")
	public void setContext(String context) {
		this.context = context;
	}

	@JsonProperty("networksearch")
	public List<SearchNodePOJO> getNetworkSearch() {
		if (networkSearch == null) {
			networkSearch = new ArrayList<SearchNodePOJO>();
		}
		return networkSearch;
	}

	@JsonProperty("networksearch")
	public void setNetworkSearch(List<SearchNodePOJO> networkSearch) {
		this.networkSearch = networkSearch;
	}

	@JsonProperty("order")
	public OrderPOJO getOrder() {
		return order;
	}

	@JsonProperty("order")
	public void setOrder(OrderPOJO order) {
		this.order = order;
	}

	@JsonProperty("pagination")
	public PagePOJO getPagination() {
		return pagination;
	}

	@JsonProperty("pagination")
	public void setPagination(PagePOJO pagination) {
		this.pagination = pagination;
	}

	@Override
	public String toString() {
		return "NetworkSearchRequest {context:" + context + ", nodes:" + networkSearch + "}";
	}
}
