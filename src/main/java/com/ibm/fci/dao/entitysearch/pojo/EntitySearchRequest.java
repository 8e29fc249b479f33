/*
 * Carries an entity search as JSON. The search node sits under the key searchnode, and context,
 * sort and page sit under their own names. Each accessor pair binds one key to one field, and a
 * field stays null until it is set or read from JSON.
 */
package com.ibm.fci.dao.entitysearch.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.fci.dao.folio.pojo.Page;
import com.ibm.fci.dao.folio.pojo.Sort;

/**
 * An entity search: one search node, an optional context, sort and page.
 */
public class EntitySearchRequest {

	private String context;

	private SearchNode searchNode;

	private Sort sort;

	private Page page;

	@JsonProperty("context")
	public String getContext() {
		return context;
	}

	@JsonProperty("context")
	public void setContext(String context) {
		this.context = context;
	}

	@JsonProperty("searchnode")
	public SearchNode getSearchNode() {
		return searchNode;
	}

	@JsonProperty("searchnode")
	public void setSearchNode(SearchNode searchNode) {
		this.searchNode = searchNode;
	}

	@JsonProperty("sort")
	public Sort getSort() {
		return sort;
	}

	@JsonProperty("sort")
	public void setSort(Sort sort) {
		this.sort = sort;
	}

	@JsonProperty("page")
	public Page getPage() {
		return page;
	}

	@JsonProperty("page")
	public void setPage(Page page) {
		this.page = page;
	}

	@Override
	public String toString() {
		// Prints only the context and the search node, so sort and page do not appear in the text.
		return "EntitySearchRequest {context:" + context + ", searchNode:" + searchNode + "}";
	}
}
