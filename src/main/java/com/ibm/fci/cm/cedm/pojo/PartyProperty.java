/*
 * Holds one property value of a party as a pair of ids plus value and type strings. JAXB marks
 * every element required, and Jackson renames only the id.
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
public class PartyProperty  {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	/**
	 * Primitive int fields read 0 until set, so an unassigned id cannot be told apart from an id
	 * of 0.
	 */
	@XmlElement(name = "Id",required=true)
	private int id;
	
	@XmlElement(name = "partyId",required=true)
	private int partyId;
	
	@XmlElement(name = "PropertyTypeId",required=true)
	private int PropertyTypeId;
	
	@XmlElement(name = "Value",required=true)
	private String value;
	
	@XmlElement(name = "Type",required=true)
	private String type;

	
	/**
	 * A primitive int is never null, so NON_NULL never drops this property; an unset id is written
	 * as 0.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("id")
	@JsonSerialize(using=CFIdSerializer.class)
	public int getId() {
		return id;
	}

	@JsonProperty("id")
	@JsonDeserialize(using=CFIdDeserializer.class)
	public void setId(int id) {
		this.id = id;
	}


	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getPartyId() {
		return partyId;
	}

	public void setPartyId(int partyId) {
		this.partyId = partyId;
	}

	public int getPropertyTypeId() {
		return PropertyTypeId;
	}

	/**
	 * The assignment works without this. because the parameter propertyTypeId differs from the
	 * field PropertyTypeId only in the case of its first letter.
	 */
	public void setPropertyTypeId(int propertyTypeId) {
		PropertyTypeId = propertyTypeId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	
	
}
