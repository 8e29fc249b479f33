/*
 * Holds one annotation for XML through JAXB field access, with elements written in the order Id,
 * Type, Text, Timestamp, and for JSON through Jackson annotations on the accessors. The type is
 * kept as a Stereotype tied to the ANNOTATION_TYPE lookup. Java callers read and set it as a plain
 * string, while JSON output writes the whole stereotype object.
 */
package com.ibm.fci.dao.common.pojo;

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

/**
 * One annotation on a fact object: its type (ANNOTATION_TYPE stereotype), text and time of entry.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Annotation", propOrder = { "id", "type", "text", "timestamp" })
public class Annotation {

	@VariableValue
	@XmlElement(name = "Id")
	private Long id;

	// Created with the object, so getType and setType never meet a null stereotype. setType only
	// changes its value, so the ANNOTATION_TYPE lookup stays fixed.
	@XmlElement(name = "Type", required = true)
	private Stereotype type = new Stereotype(StereotypeLookupType.ANNOTATION_TYPE);

	@XmlElement(name = "Text", required = true)
	private String text;

	@VariableValue
	@XmlElement(name = "Timestamp")
	private String timestamp;

	// A null id is left out of JSON output, and a non-null id is written through CFIdSerializer.
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getId() {
		return id;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setId(Long value) {
		this.id = value;
	}

	public String getType() {
		return type.getValue();
	}

	// The explicit JSON name "type" writes the full stereotype under that key. Incoming "type"
	// goes through setType as a string.
	@JsonProperty("type")
	public Stereotype getTypeStereotype() {
		return type;
	}

	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setType(String value) {
		this.type.setValue(value);
	}

	public String getText() {
		return text;
	}

	public void setText(String value) {
		this.text = value;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String value) {
		this.timestamp = value;
	}
}
