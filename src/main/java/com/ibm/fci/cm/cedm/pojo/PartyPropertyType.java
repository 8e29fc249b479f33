/*
 * Describes one kind of party property: its id, name, stereotype string, Integer property type and
 * entity type. In JSON the id is exposed as id through the CF id serializer and deserializer.
 */
package com.ibm.fci.cm.cedm.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class PartyPropertyType {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	/**
	 * With no name given, JAXB uses the field name, so the XML tag is PropertyTypeId while the
	 * JSON name is id.
	 */
	@XmlElement
	private Integer PropertyTypeId;
	
	@XmlElement
	private String propertyName;
	
	@XmlElement
	private String stereotype;
	
	/**
	 * Integer propertyType is a separate value from PropertyTypeId above, and nothing here relates
	 * the two.
	 */
	@XmlElement
	private Integer propertyType;
	
	@XmlElement
	private String entityType;

	/**
	 * NON_NULL leaves id out of JSON while PropertyTypeId is null. A set value goes through
	 * CFIdSerializer.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("id")
	@JsonSerialize(using=CFIdSerializer.class)
	public Integer getPropertyTypeId() {
		return PropertyTypeId;
	}

	@JsonProperty("id")
	@JsonDeserialize(using=CFIdDeserializer.class)
	public void setPropertyTypeId(Integer PropertyTypeId) {
		this.PropertyTypeId = PropertyTypeId;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getStereotype() {
		return stereotype;
	}

	public void setStereotype(String stereotype) {
		this.stereotype = stereotype;
	}

	public Integer getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(Integer propertyType) {
		this.propertyType = propertyType;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}
	
	
	
}
