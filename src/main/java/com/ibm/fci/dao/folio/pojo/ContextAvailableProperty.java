/*
 * Pairs a context with a property type and a required flag, as a plain holder that JAXB binds by
 * field and Jackson by the annotated accessors under lower-case names.
 */
package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A folio property type offered for the folios of a context (CFFOLIO.CONTEXT_AVAILABLE_PROPERTY).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "ContextAvailableProperty")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class ContextAvailableProperty {

	@XmlElement(name = "Context")
	private GenericType context;

	@XmlElement(name = "PropertyType")
	private PropertyType propertyType;

	/**
	 * A Boolean rather than boolean, so a missing flag stays null instead of reading as false, and
	 * nothing here supplies a default.
	 */
	@XmlElement(name = "Required")
	private Boolean required;

	@JsonProperty("context")
	public GenericType getContext() {
		return context;
	}

	@JsonProperty("context")
	public void setContext(GenericType context) {
		this.context = context;
	}

	@JsonProperty("propertyType")
	public PropertyType getPropertyType() {
		return propertyType;
	}

	@JsonProperty("propertyType")
	public void setPropertyType(PropertyType propertyType) {
		this.propertyType = propertyType;
	}

	@JsonProperty("required")
	public Boolean getRequired() {
		return required;
	}

	@JsonProperty("required")
	public void setRequired(Boolean required) {
		this.required = required;
	}

	@Override
	public String toString() {
		// The nested context and property type are printed through their own toString methods, and
		// null fields appear as null.
		return new StringBuilder("contextAvailableProperty:{").append("context:").append(context).append(",propertyType:").append(propertyType).append(",required:").append(required).append("}").toString();
	}
}
