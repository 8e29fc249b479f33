/*
 * Wraps one page of typed search results with the paging totals, for both XML and JSON. The DAO
 * search methods return this type.
 */
package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One page of search results, with the number of all matching rows and whether more rows follow
 * the page.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "SearchResponse")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class SearchResponse<S> {

	/**
	 * JAXB cannot name elements for a type variable, so each item is written inside the Data
	 * wrapper under its own root element name. With lax set, items whose element JAXB knows are
	 * read back as objects, and other items stay as DOM elements.
	 */
	@XmlElementWrapper(name = "Data")
	@XmlAnyElement(lax = true)
	private List<S> data;

	/**
	 * Primitive fields, so an unfilled response reports no more data and zero total results.
	 */
	@XmlElement(name = "MoreDataAvailable")
	private boolean moreDataAvailable;

	@XmlElement(name = "TotalResults")
	private long totalResults;

	@JsonProperty("data")
	public List<S> getData() {
		return data;
	}

	@JsonProperty("data")
	public void setData(List<S> data) {
		this.data = data;
	}

	@JsonProperty("moreDataAvailable")
	public boolean getMoreDataAvailable() {
		return moreDataAvailable;
	}

	@JsonProperty("moreDataAvailable")
	public void setMoreDataAvailable(boolean moreDataAvailable) {
		this.moreDataAvailable = moreDataAvailable;
	}

	@JsonProperty("totalResults")
	public long getTotalResults() {
		return totalResults;
	}

	@JsonProperty("totalResults")
	public void setTotalResults(long totalResults) {
		this.totalResults = totalResults;
	}

	/**
	 * Lists print through List.toString, so each item uses its own toString.
	 */
	@Override
	public String toString() {
		return new StringBuilder("{data:").append(data).append(",moreDataAvailable:").append(moreDataAvailable)
				.append(",totalResults:").append(totalResults).append("}").toString();
	}
}
