package com.ibm.fci.dao.networksearch.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The page of network search results asked for: number of results and offset of the first.
 */
public class PagePOJO {

	private int number;

	private int offset;

	@JsonProperty("number")
	public int getNumber() {
		return number;
	}

	@JsonProperty("number")
	public void setNumber(int number) {
		this.number = number;
	}

	@JsonProperty("offset")
	public int getOffset() {
		return offset;
	}

	@JsonProperty("offset")
	public void setOffset(int offset) {
		this.offset = offset;
	}
}
