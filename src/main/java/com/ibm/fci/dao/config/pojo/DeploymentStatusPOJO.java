/*
 * Plain bean for one deployment status row; the only annotation writes the id through
 * CFIdSerializer for JSON.
 */
package com.ibm.fci.dao.config.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdSerializer;

/**
 * A deployment status (CFCONFIG.DEPLOYMENT_STATUS): submitted, approved, suspended, rejected,
 * deprecated.
 */
public class DeploymentStatusPOJO {

	/**
	 * A Long, so null until set.
	 */
	private Long id;
	private String name;
	private String description;
	private String stereotype;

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

	@Override
	public String toString() {
		// Shows only id and stereotype; name and description are left out.
		return "DeploymentStatusPOJO [id=" + id + ", stereotype=" + stereotype + "]";
	}
}
