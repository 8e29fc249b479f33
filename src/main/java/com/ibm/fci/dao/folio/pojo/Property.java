/*
 * Stores one property as the owner's id, a PropertyType and a text value, for XML and JSON
 * exchange. Only propertyId goes through the id serializer pair and is left out of JSON when null.
 * The type and value use default mapping.
 */
package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A typed value held by a folio, state, action, relationship or action history entry. propertyId
 * is the id of the object the property belongs to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Property")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class Property {

	@XmlElement(name = "PropertyId")
	private Long propertyId;

	@XmlElement(name = "Type")
	private PropertyType type;

	/**
	 * Kept as text whatever the property type is. No parsing or check against the type happens
	 * here, so callers convert as needed.
	 */
	@XmlElement(name = "Value")
	private String value;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	@JsonProperty("propertyId")
	public Long getPropertyId() {
		return propertyId;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	@JsonProperty("propertyId")
	public void setPropertyId(Long propertyId) {
		this.propertyId = propertyId;
	}

	@JsonProperty("type")
	public PropertyType getType() {
		return type;
	}

	@JsonProperty("type")
	public void setType(PropertyType type) {
		this.type = type;
	}

	@JsonProperty("value")
	public String getValue() {
		return value;
	}

	@JsonProperty("value")
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Prints all three fields, the type through PropertyType.toString and a missing one as
		// null.
		return new StringBuilder("property:{propertyId:").append(propertyId).append(",type:").append(type)
				.append(",value:").append(value).append("}").toString();
	}
}
