/*
 * Carries two paging values for XML and JSON, with no checks or arithmetic of its own.
 */
package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Paging of a search: number is the page size (rows per page, from 1), offset the number of rows
 * skipped (from 0).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Page")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class Page {

	/**
	 * Both are Long objects and may be null, and a zero or negative value passes through
	 * unchanged.
	 */
	@XmlElement(name = "Number")
	private Long number;

	@XmlElement(name = "Offset")
	private Long offset;

	@JsonProperty("number")
	public Long getNumber() {
		return number;
	}

	@JsonProperty("number")
	public void setNumber(Long number) {
		this.number = number;
	}

	@JsonProperty("offset")
	public Long getOffset() {
		return offset;
	}

	@JsonProperty("offset")
	public void setOffset(Long offset) {
		this.offset = offset;
	}

	@Override
	public String toString() {
		// For number 25 and offset 50 this prints {number:25,offset:50}.
		return new StringBuilder("{number:").append(number).append(",offset:").append(offset).append("}").toString();
	}
}
