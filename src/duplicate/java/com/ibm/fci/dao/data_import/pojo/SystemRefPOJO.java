/*
 * Holds one system reference as a bean that Jackson maps to and from JSON through its annotated
 * getters and setters. The id passes through CFIdSerializer when written and CFIdDeserializer when
 * read, so its JSON form is set by those classes rather than by plain Long handling. The system
 * type is kept inside a Stereotype built for the SYSTEM_TYPE lookup and appears in JSON once, as
 * "type". toString renders the whole bean with the same annotations, so its text matches what
 * Jackson would emit.
 */
package com.ibm.fci.dao.data_import.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

public class SystemRefPOJO {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nExample Product PID 0000-000\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\n";

	private Long id;
	/**
	 * Created eagerly, so setType and both type getters can reach the Stereotype without a null
	 * check.
	 */
	private Stereotype type = new Stereotype(StereotypeLookupType.SYSTEM_TYPE);

	private String name;
	private String description;
	private String stereotype;
	private String local_schema;
	private String resource_location;
	private String resource_provider;
	private String resource_version;

	public SystemRefPOJO() {
	}

	@Override
	public String toString() {
		// A new mapper is built on every call, so no mapper state is shared between calls or
		// threads.
		ObjectMapper mapper = new ObjectMapper();
		ObjectWriter writer = mapper.writer();
		String result = null;
		try {
			result = writer.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			// On a serialization failure, toString returns this prefixed message instead of
			// throwing, so logging an instance cannot raise an exception.
			result = "JsonProcessingException:" + e.getMessage();
		}
		return result;
	}

	@JsonProperty("id")
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getId() {
		return id;
	}

	@JsonProperty("id")
	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setId(Long system_id) {
		this.id = system_id;
	}

	/**
	 * Ignored by Jackson so that "type" is written only once, through getTypeStereotype; both
	 * getters return the same Stereotype value.
	 */
	@JsonIgnore
	public String getType() {
		return this.type.getValue();
	}

	@JsonProperty("type")
	public String getTypeStereotype() {
		return this.type.getValue();
	}

	/**
	 * Incoming "type" JSON goes through CFStereotypeToStringDeserializer and is then stored in the
	 * existing Stereotype rather than replacing it.
	 */
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setType(String value) {
		type.setValue(value);
	}

	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("description")
	public String getDescription() {
		return description;
	}

	@JsonProperty("description")
	public void setDescription(String description) {
		this.description = description;
	}

	@JsonProperty("local_schema")
	public String getLocal_schema() {
		return local_schema;
	}

	@JsonProperty("local_schema")
	public void setLocal_schema(String local_schema) {
		this.local_schema = local_schema;
	}

	@JsonProperty("resource_location")
	public String getResource_location() {
		return resource_location;
	}

	@JsonProperty("resource_location")
	public void setResource_location(String location) {
		this.resource_location = location;
	}

	/**
	 * This plain string is separate from the type Stereotype: setting one never changes the other.
	 */
	@JsonProperty("stereotype")
	public String getStereotype() {
		return stereotype;
	}

	@JsonProperty("stereotype")
	public void setStereotype(String stereotype) {
		this.stereotype = stereotype;
	}

	@JsonProperty("resource_version")
	public String getResource_version() {
		return resource_version;
	}

	@JsonProperty("resource_version")
	public void setResource_version(String resource_version) {
		this.resource_version = resource_version;
	}

	@JsonProperty("resource_provider")
	public String getResource_provider() {
		return resource_provider;
	}

	@JsonProperty("resource_provider")
	public void setResource_provider(String resource_provider) {
		this.resource_provider = resource_provider;
	}
}
