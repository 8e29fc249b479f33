package com.ibm.fci.dao.config.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

/**
 * One value of a deployment lookup (CFCONFIG.DEPLOYMENT_LOOKUP_VALUE): the stereotype of its value
 * type (CFCONFIG.DEPLOYMENT_LOOKUP_VALUE_TYPE) and the value compared with the object's.
 */
public class DeploymentLookupValuePOJO {

	private String stereotype;
	private String value;

	@JsonView(AnalysisElementJSONViews.LookupView.class)
	@JsonProperty("stereotype")
	public String getStereotype() {
		return stereotype;
	}

	public void setStereotype(String stereotype) {
		this.stereotype = stereotype;
	}

	@JsonView(AnalysisElementJSONViews.LookupView.class)
	@JsonProperty("value")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "DeploymentLookupValuePOJO [stereotype=" + stereotype + ", value=" + value + "]";
	}
}
