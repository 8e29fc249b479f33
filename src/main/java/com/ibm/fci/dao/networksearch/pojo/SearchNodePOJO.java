/*
 * Holds one node of a network search in JSON form: its id and type, source and target ids, global
 * search text, an optional count, and a list of property filters, each mapped to a lowercase JSON
 * key. Each string getter replaces null with an empty string and stores it, so reads and
 * serialized output give "" rather than null. The filter list is likewise created empty on first
 * read, while count stays nullable. toString reads the fields directly, so its output depends on
 * whether the getters have run.
 */
package com.ibm.fci.dao.networksearch.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class SearchNodePOJO {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nExample Product PID 0000-000\n\nExample Product, Private PID 0000-001\n\n(C) Copyright Example Vendor 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Vendor.\n\n";

	private String id;

	private String type;

	private String sourceId;

	private String targetId;

	private String globalSearch;

	private CountPOJO count;

	private List<PropertySearchPOJO> propertySearch;

	/**
	 * Writes "" back into the field on a null read. A later setId(null) clears it again until the
	 * next read.
	 */
	@JsonProperty("id")
	public String getId() {
		if (id == null) {
			id = "";
		}
		return id;
	}

	@JsonProperty("id")
	public void setId(String id) {
		this.id = id;
	}

	@JsonProperty("type")
	public String getType() {
		if (type == null) {
			type = "";
		}
		return type;
	}

	@JsonProperty("type")
	public void setType(String type) {
		this.type = type;
	}

	@JsonProperty("sourceid")
	public String getSourceId() {
		if (sourceId == null) {
			sourceId = "";
		}
		return sourceId;
	}

	@JsonProperty("sourceid")
	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	@JsonProperty("targetid")
	public String getTargetId() {
		if (targetId == null) {
			targetId = "";
		}
		return targetId;
	}

	@JsonProperty("targetid")
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	@JsonProperty("globalsearch")
	public String getGlobalSearch() {
		if (globalSearch == null) {
			globalSearch = "";
		}
		return globalSearch;
	}

	@JsonProperty("globalsearch")
	public void setGlobalSearch(String globalSearch) {
		this.globalSearch = globalSearch;
	}

	/**
	 * No default is applied here, unlike the string properties, so callers and serialized output
	 * can see null.
	 */
	@JsonProperty("count")
	public CountPOJO getCount() {
		return count;
	}

	@JsonProperty("count")
	public void setCount(CountPOJO count) {
		this.count = count;
	}

	/**
	 * Lazily creates the list and returns the live field, so filters added to the result stay on
	 * this node.
	 */
	@JsonProperty("propertysearch")
	public List<PropertySearchPOJO> getPropertySearch() {
		if (propertySearch == null) {
			propertySearch = new ArrayList<>();
		}
		return propertySearch;
	}

	@JsonProperty("propertysearch")
	public void setPropertySearch(List<PropertySearchPOJO> propertySearch) {
		this.propertySearch = propertySearch;
	}

	/**
	 * Uses the fields, not the getters, and leaves out globalSearch, count and propertySearch. A
	 * new node prints "SearchNode {Id:null,Type:null,SourceId:null,TargetId:null}". After getId()
	 * has been called, it prints "SearchNode {Id:,Type:null,SourceId:null,TargetId:null}".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SearchNode ");
		sb.append("{");
		sb.append(new StringBuilder("Id:").append(id).append(",").toString());
		sb.append(new StringBuilder("Type:").append(type).append(",").toString());
		sb.append(new StringBuilder("SourceId:").append(sourceId).append(",").toString());
		sb.append(new StringBuilder("TargetId:").append(targetId).toString());
		sb.append("}");
		return sb.toString();
	}
}
