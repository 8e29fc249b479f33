/*
 * Carries one deployment lookup, its owning object id, stereotype and name, plus its list of
 * lookup values, for JSON exchange through Jackson. Object id, stereotype, name and values are
 * tagged LookupView, so they appear under any active view that extends it. The id has no view tag
 * and is written and read through the CFId serializer pair.
 */
package com.ibm.fci.dao.config.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;

import java.util.ArrayList;
import java.util.List;

public class DeploymentLookupPOJO {
	private Long id;
	private Long objectId;
	private String stereoType;
	private String name;
	private List<DeploymentLookupValuePOJO> deploymentLookupValues;

	public DeploymentLookupPOJO() {
	}

	/**
	 * Sets only stereotype and object id; id, name and values stay null until set.
	 */
	public DeploymentLookupPOJO(String stereotype, Long objectId) {
		this.stereoType = stereotype;
		this.objectId = objectId;
	}

	@JsonSerialize(using = CFIdSerializer.class)
	public Long getId() {
		return id;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setId(Long id) {
		this.id = id;
	}

	@JsonView(AnalysisElementJSONViews.LookupView.class)
	@JsonProperty("objectId")
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getObjectId() {
		return objectId;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setObjectId(Long id) {
		objectId = id;
	}

	@JsonView(AnalysisElementJSONViews.LookupView.class)
	@JsonProperty("stereotype")
	public String getStereoType() {
		return stereoType;
	}

	public void setStereoType(String stereoType) {
		this.stereoType = stereoType;
	}

	@JsonView(AnalysisElementJSONViews.LookupView.class)
	@JsonProperty("name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JsonView(AnalysisElementJSONViews.LookupView.class)
	@JsonProperty(value = "deployment_lookup_values", required = false)
	public List<DeploymentLookupValuePOJO> getDeploymentLookupValues() {
		// Created on first read so callers always get a list they can add to, and an unset list
		// serializes as an empty array rather than null.
		if (deploymentLookupValues == null) {
			deploymentLookupValues = new ArrayList<DeploymentLookupValuePOJO>();
		}

		return deploymentLookupValues;
	}

	public void setDeploymentLookupValues(List<DeploymentLookupValuePOJO> deploymentLookupValues) {
		this.deploymentLookupValues = deploymentLookupValues;
	}

	@Override
	public String toString() {
		// Reads the field directly, so a list never fetched through the getter prints as null;
		// name is not part of the output.
		StringBuilder sb = new StringBuilder("DeploymentLookupPOJO [id=").append(id).append(", objectId=")
				.append(objectId).append(", stereoType=")
				.append(stereoType).append(", deploymentLookupValues=").append(deploymentLookupValues).append("]");
		return sb.toString();
	}

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n(C) Copyright Example Corp.  All Rights Reserved\n\n";
}
