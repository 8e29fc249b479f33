/*
 * Holds one party name: a type stereotype, a numeric id and the name text. XML binding reads the
 * fields directly and writes them in the order Type, Id, Text, while JSON goes through the
 * accessors. The type stereotype is created when the object is built and is never replaced, so the
 * string getter and setter both read and write the value of that same instance.
 */
package com.ibm.fci.dao.party.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.annotations.VariableValue;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Name", propOrder = {"type", "id", "text"})
public class Name {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Risk Suite PID 5900-A0H\n\nAcme Risk Suite, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";
	
	@XmlElement(name = "Type")
	private Stereotype type = new Stereotype(StereotypeLookupType.PARTY_NAME_TYPE);
	@VariableValue
	@XmlElement(required = true, name = "Id")
	private Long id;
	@XmlElement(name = "Text")
	private String text;
	
	public String getPartyNameType() {
		return this.type.getValue();
	}

	// Writes the whole stereotype object to JSON under partyNameType, the same name the string
	// setter below reads from.
	@JsonProperty("partyNameType")
	public Stereotype getTypeStereotype() {
		return this.type;
	}
	
	// The deserializer turns the incoming JSON into a string, which is stored on the existing
	// stereotype. Its lookup type stays PARTY_NAME_TYPE.
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setPartyNameType(String inputType) {
		this.type.setValue(inputType);
	}
	
	// The id is left out of the JSON when it is null; otherwise the custom serializer writes it.
	// Unlike Identification, the Id element is required in XML.
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("id")
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getId() {
		return id;
	}
	@JsonProperty("id")
	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getPartyNameText() {
		return this.text;
	}
	
	public void setPartyNameText(String inputText) {
		this.text = inputText;
	}
}
