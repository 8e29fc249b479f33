/*
 * Generic typed record with id, name, description, stereotype and related fields, serializable by
 * Java and Jackson. Equality and hashing depend only on id and stereotype, so records differing in
 * name or description compare equal. toString renders the record as JSON.
 */
package com.ibm.fci.dao.common.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.EqualAbstractHelper;

public class GenericTypePOJO implements java.io.Serializable {
	public static final String COPYRIGHT = 
		"\n\nLicensed Materials - Property of Example Corp.\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
	
	private Long id;
	private String name;
	private String description;
	private String stereotype;	
	private Integer order;
	private String form;
	private String enumTableName;
	
	private String additionalData;

	public GenericTypePOJO() {
	}

	public GenericTypePOJO(String name, String description, String stereotype) {
		super();
		this.name = name;
		this.description = description;
		this.stereotype = stereotype;
	}

	/**
	 * Builds a new ObjectMapper on each call; NON_EMPTY drops null and empty fields, and a
	 * serialization failure returns an error-text string instead of throwing.
	 */
	@Override
	public String toString() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
		ObjectWriter ow = mapper.writer();
		String json = null;
		try {
			json = ow.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			json = "JsonProcessingException:" + e.getMessage();
		}
		return json;
	}

	/**
	 * Compares only id and stereotype; all other fields are ignored.
	 */
	private boolean equals(GenericTypePOJO pojo) {
		if (pojo == this) {
			return true;
		}
		
		if (!EqualAbstractHelper.eq(pojo.id, this.id) ||
			!EqualAbstractHelper.eq(pojo.stereotype, this.stereotype)) {
			return false;
		}

		return true;
	}
	
	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false without reaching the private
		// overload.
		if (o instanceof GenericTypePOJO && equals((GenericTypePOJO) o)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the same two fields as equals. intValue keeps only the low 32 bits of the id, so id 5
	 * and id 4294967301 both give 5; with stereotype null the result is that value alone.
	 */
	@Override
	public int hashCode() {
		int idHash = id != null ? id.intValue() : 0;
		if (stereotype != null) {
		    return idHash ^ stereotype.hashCode();
		}
		return idHash;
	}
	
	/**
	 * JSON writes the id through CFIdSerializer and reads it through CFIdDeserializer rather than
	 * as a plain number.
	 */
	@JsonSerialize(using=CFIdSerializer.class)
	public Long getId() {
		return id;
	}

	@JsonDeserialize(using=CFIdDeserializer.class)
	public void setId(Long id) {
		this.id = id;
	}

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

	public String getStereotype() {
		return stereotype;
	}

	public void setStereotype(String stereotype) {
		this.stereotype = stereotype;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public String getForm() {
		return form;
	}

	public void setForm(String form) {
		this.form = form;
	}

	public String getEnumTableName() {
		return enumTableName;
	}

	public void setEnumTableName(String enumTableName) {
		this.enumTableName = enumTableName;
	}

	public String getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(String additionalData) {
		this.additionalData = additionalData;
	}
}
