/*
 * Carries the paging, sorting and summary choice that the DAO search methods receive alongside the
 * query parameters. It is bound to XML by field and to JSON by the annotated accessors.
 */
package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Body of a search request: paging, sorting and whether the summary form is wanted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "SearchRequest")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class SearchRequest {

	/**
	 * Null when the request gives no page, and likewise for sort.
	 */
	@XmlElement(name = "Page")
	private Page page;

	@XmlElement(name = "Sort")
	private Sort sort;

	/**
	 * A primitive, so a request that omits it reads as false, meaning not the summary form.
	 */
	@XmlElement(name = "Summary")
	private boolean summary;

	@JsonProperty("page")
	public Page getPage() {
		return page;
	}

	@JsonProperty("page")
	public void setPage(Page page) {
		this.page = page;
	}

	@JsonProperty("sort")
	public Sort getSort() {
		return sort;
	}

	@JsonProperty("sort")
	public void setSort(Sort sort) {
		this.sort = sort;
	}

	@JsonProperty("summary")
	public boolean isSummary() {
		return summary;
	}

	@JsonProperty("summary")
	public void setSummary(boolean summary) {
		this.summary = summary;
	}

	@Override
	public String toString() {
		return new StringBuilder("{page:").append(page).append(",sort:").append(sort).append(",summary:").append(summary).append("}").toString();
	}
}
