/*
 * Carries one lookup type and the value types valid for it, with Jackson annotations shaping its
 * JSON form; the accessors hold no logic.
 */
package com.ibm.fci.dao.config.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdSerializer;

import java.util.List;

/**
 * A deployment lookup type (CFCONFIG.DEPLOYMENT_LOOKUP_TYPE) with the value types its lookups
 * accept.
 */
public class DeploymentLookupTypePOJO {

	private Long id;
	private String name;
	private String description;
	private String stereotype;
	private List<ValidDeploymentValueLookupTypePOJO> validValueTypes;

	/**
	 * The id is written to JSON through CFIdSerializer instead of as a plain number.
	 */
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStereotype() {
		return stereotype;
	}

	public void setStereotype(String stereotype) {
		this.stereotype = stereotype;
	}

	/**
	 * The list appears in JSON as valid_value_types and is returned as stored, so it may be null.
	 */
	@JsonProperty("valid_value_types")
	public List<ValidDeploymentValueLookupTypePOJO> getValidValueTypes() {
		return validValueTypes;
	}

	public void setValidValueTypes(List<ValidDeploymentValueLookupTypePOJO> validValueTypes) {
		this.validValueTypes = validValueTypes;
	}
}
