package com.ibm.fci.dao.config.pojo;

/**
 * A value an assessment action hands to its handler (CFCONFIG.ASSESSMENT_ACTION_VALUE): the type
 * names what it sets (a folio property type, or createName, createBasket, ...), the value may hold
 * ${propertyType} tokens that the handler fills from the result properties.
 */
public class AssessmentActionValue {

	private String name;
	private String description;
	private String type;
	private String value;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "AssessmentActionValue [type=" + type + ", value=" + value + "]";
	}
}
