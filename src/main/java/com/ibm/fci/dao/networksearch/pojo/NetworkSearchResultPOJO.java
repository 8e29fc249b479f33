package com.ibm.fci.dao.networksearch.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One hit of a network search: the object found (source) and the object it was reached through
 * or linked to (target), with the type of the link. For a search of one node both ends are the
 * object found.
 */
public class NetworkSearchResultPOJO {

	private String sourceId;

	private String sourceType;

	private String targetId;

	private String targetType;

	private String linkType;

	@JsonProperty("sourceid")
	public String getSourceId() {
		return sourceId;
	}

	@JsonProperty("sourceid")
	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	@JsonProperty("sourcetype")
	public String getSourceType() {
		return sourceType;
	}

	@JsonProperty("sourcetype")
	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	@JsonProperty("targetid")
	public String getTargetId() {
		return targetId;
	}

	@JsonProperty("targetid")
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	@JsonProperty("targettype")
	public String getTargetType() {
		return targetType;
	}

	@JsonProperty("targettype")
	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	@JsonProperty("linktype")
	public String getLinkType() {
		return linkType;
	}

	@JsonProperty("linktype")
	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}
}
