/*
 * Plain bean linking a lookup type id to a value type id, with the comparison rules for that pair.
 * The fields are only stored and returned, with no checks.
 */
package com.ibm.fci.dao.config.pojo;

/**
 * A value type that a deployment lookup type accepts (CFCONFIG.VALID_DEPLOYMENT_LOOKUP_VALUE_TYPES),
 * with its comparison operator, whether it is numeric and whether a lookup must give it.
 */
public class ValidDeploymentValueLookupTypePOJO {

	/**
	 * Both ids are primitive long, so an unset id reads as 0, not null.
	 */
	private long deploymentLookupTypeId;
	private long deploymentLookupValueTypeId;
	/**
	 * Both flags default to false when unset.
	 */
	private boolean required;
	private String comparisonOperatorStereotype;
	private boolean isNumericValue;
	private String deploymentValueTypeStereotype;
	/**
	 * Neither this field nor the two ids appear in toString.
	 */
	private String objectValueForComparison;

	public long getDeploymentLookupTypeId() {
		return deploymentLookupTypeId;
	}

	public void setDeploymentLookupTypeId(long deploymentLookupTypeId) {
		this.deploymentLookupTypeId = deploymentLookupTypeId;
	}

	public long getDeploymentLookupValueTypeId() {
		return deploymentLookupValueTypeId;
	}

	public void setDeploymentLookupValueTypeId(long deploymentLookupValueTypeId) {
		this.deploymentLookupValueTypeId = deploymentLookupValueTypeId;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getComparisonOperatorStereotype() {
		return comparisonOperatorStereotype;
	}

	public void setComparisonOperatorStereotype(String comparisonOperatorStereotype) {
		this.comparisonOperatorStereotype = comparisonOperatorStereotype;
	}

	/**
	 * Bean introspection reads this getter as a property named isNumericValue, whereas isRequired
	 * yields a property named required.
	 */
	public boolean getIsNumericValue() {
		return isNumericValue;
	}

	public void setIsNumericValue(boolean isNumericValue) {
		this.isNumericValue = isNumericValue;
	}

	public String getDeploymentValueTypeStereotype() {
		return deploymentValueTypeStereotype;
	}

	public void setDeploymentValueTypeStereotype(String deploymentValueTypeStereotype) {
		this.deploymentValueTypeStereotype = deploymentValueTypeStereotype;
	}

	public String getObjectValueForComparison() {
		return objectValueForComparison;
	}

	public void setObjectValueForComparison(String objectValueForComparison) {
		this.objectValueForComparison = objectValueForComparison;
	}

	@Override
	public String toString() {
		// Prints the value type stereotype, operator and both flags only.
		return "ValidDeploymentValueLookupTypePOJO [deploymentValueTypeStereotype=" + deploymentValueTypeStereotype
				+ ", comparisonOperator=" + comparisonOperatorStereotype + ", required=" + required + ", isNumericValue="
				+ isNumericValue + "]";
	}
}
