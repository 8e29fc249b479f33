/*
 * Describes how results are ordered: a list of field names to sort by and one direction that
 * applies to all of them, bound to XML through the fields and to JSON through the accessors.
 */
package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.fci.dao.common.pojo.Direction;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Pojo holding the sort fields and their order
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Sort")
@XmlType(namespace = "http://www.ibm.com/cfm/dao/folio/pojo")
public class Sort {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nExample Insight Product PID 5900-A0H\n\nExample Insight Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	@XmlElementWrapper(name = "Fields")
	@XmlElement(name = "Field")
	private List<String> fields;

	@XmlElement(name = "Order")
	private Direction order;

	@JsonProperty("fields")
	public List<String> getFields() {
		return fields;
	}

	/**
	 * Keeps the caller's list itself, so a later addField appends to it.
	 */
	@JsonProperty("fields")
	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	/**
	 * Creates the list on first use, then appends; duplicates and nulls are kept as given.
	 */
	public void addField(String attribute) {
		if (fields == null)
			fields = new ArrayList<String>();

		fields.add(attribute);
	}

	@JsonProperty("order")
	public Direction getOrder() {
		return order;
	}

	@JsonProperty("order")
	public void setOrder(Direction order) {
		this.order = order;
	}

	/**
	 * Each field is followed by a comma, so fields name and date with a null order print as
	 * {fields:[name,date,],order:null}.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("{fields:");
		if (fields != null) {
			sb.append("[");
			for (String field : fields) {
				sb.append(field);
				sb.append(",");
			}
			sb.append("],");
		} else {
			sb.append("null");
		}
		sb.append("order:");
		sb.append(order);
		sb.append("}");
		return sb.toString();
	}
}
