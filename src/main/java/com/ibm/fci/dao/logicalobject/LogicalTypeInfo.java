/*
 * Describes a logical object type by its name, display name, numeric type id, base object name,
 * level, stereotype and a set of context references. Each property is mapped to a JSON key with
 * the prefix lo_ through matching annotations on its getter and setter, so the JSON keys differ
 * from the field names. toJson writes the instance to a JSON string using those keys.
 */
package com.ibm.fci.dao.logicalobject;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;

import java.util.HashSet;
import java.util.Set;

public class LogicalTypeInfo {

	private String name;
	
	private String displayName;

	private Long loType;
	
	private String baseCfObject;
	
	private Integer level;
	
	private String stereotype;
	
	private Set<GenericTypePOJO> contextReferences;

	/**
	 * Builds a new ObjectMapper on each call. A serialization failure is not thrown; the method
	 * returns "JsonProcessingException:" followed by the message, so callers can only tell failure
	 * from data by that prefix.
	 */
	public String toJson() {
		ObjectMapper mapper = new ObjectMapper();

		ObjectWriter owriter = mapper.writer();

		String output = null;
		try {
			output = owriter.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			output = new StringBuilder("JsonProcessingException:")
					.append(e.getMessage()).toString();
		}

		return output;

	}
	
	@JsonProperty("lo_name")
	public String getName() {
		return name;
	}
	
	@JsonProperty("lo_name")
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * loType is exposed as lo_type_id, and level (further down) as lo_cf_level.
	 */
	@JsonProperty("lo_type_id")
	public Long getLoType() {
		return loType;
	}

	@JsonProperty("lo_type_id")
	public void setLoType(Long loType) {
		this.loType = loType;
	}

	@JsonProperty("lo_cf_base")
	public String getBaseCfObject() {
		return baseCfObject;
	}

	@JsonProperty("lo_cf_base")
	public void setBaseCfObject(String baseCfObject) {
		this.baseCfObject = baseCfObject;
	}
	
	@JsonProperty("lo_stereotype")
	public String getStereotype() {
		return stereotype;
	}
	
	@JsonProperty("lo_stereotype")
	public void setStereotype(String stereotype) {
		this.stereotype = stereotype;
	}

	@JsonProperty("lo_cf_level")
	public Integer getLevel() {
		return level;
	}

	@JsonProperty("lo_cf_level")
	public void setLevel(Integer level) {
		this.level = level;
	}
	
	@JsonProperty("lo_display_name")
	public String getDisplayName() {
		return displayName;
	}

	@JsonProperty("lo_display_name")
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Creates and stores an empty HashSet when none is set. Because Jackson serializes through
	 * this getter, an unset value comes out as an empty array rather than null. Duplicates are
	 * judged by the equals and hashCode of GenericTypePOJO.
	 */
	@JsonProperty("lo_context_references")
	public Set<GenericTypePOJO> getContextReferences() {
		if (contextReferences == null) {
			contextReferences = new HashSet<>();
		}
		return contextReferences;
	}

	@JsonProperty("lo_context_references")
	public void setContextReferences(Set<GenericTypePOJO> contextReferences) {
		this.contextReferences = contextReferences;
	}

}
