/*
 * A party name with three values: a type, a numeric id and the name text. For XML it maps to
 * elements named Type, Id and Text, in the order fixed by propOrder, and Id is marked required.
 * For JSON, the id is written through CFIdSerializer and read through CFIdDeserializer under the
 * property name "id". An id that is null is left out of the output. The type is read through
 * CFStereotypeToStringDeserializer rather than taken as a plain string.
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

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/*
 * 
 * Description: Name Object for Party Object
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Name", propOrder = {
    "partyNameType",
    "id",
    "partyNameText"
})

public class Name  { 


	
	public final static String COPYRIGHT = "\n" + 
			"\n" + 
			"Licensed Materials - Property of Acme\n" + 
			"\n" + 
			"Acme Financial Crimes Insight with Watson PID 5900-A0H\n" + 
			"\n" + 
			"Acme Financial Crimes Insight with Watson, Private PID 5737-E41\n" + 
			"\n" + 
			"(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n" + 
			"\n" + 
			"US Government Users Restricted Rights - Use, duplication or\n" + 
			"disclosure restricted by GSA ADP Schedule Contract with\n" + 
			"Acme Corp.\n" + 
			"\n" + 
			"";
	
	// The explicit null initializer makes no difference, since a String field starts as null
	// anyway.
	@XmlElement(name = "Type")
	private String partyNameType = null;
	
	// Carries the custom VariableValue marker in addition to its XML mapping as the required Id
	// element.
	@VariableValue
	@XmlElement(required = true, name = "Id")
    private Long id;

	@XmlElement(name = "Text")
	private String partyNameText;

	public String getPartyNameType() {
		return partyNameType;
	}


	// Incoming JSON for the type goes through this deserializer, which turns it into the String
	// stored here.
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setPartyNameType(String partyNameType) {
		this.partyNameType = partyNameType;
	}


	// NON_NULL leaves the "id" property out of the JSON when no id has been set.
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("id")
	@JsonSerialize(using = CFIdSerializer.class)
    public Long getId() {
        return id;
    }
    
	// Reading and writing share the "id" property name, so the custom serializer and deserializer
	// must agree on the format.
	@JsonProperty("id")
	@JsonDeserialize(using = CFIdDeserializer.class)
    public void setId(Long id) {
        this.id = id;
    }



	public String getPartyNameText() {
		return partyNameText;
	}


	public void setPartyNameText(String partyNameText) {
		this.partyNameText = partyNameText;
	}

}
