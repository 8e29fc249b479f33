/*
 * Binds a folio's id and optional name for XML, written as Id then Name, and for JSON.
 */
package com.ibm.fci.dao.common.pojo;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A folio (case or alert) that refers to a fact object.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FolioReference", propOrder = { "id", "name" })
public class FolioReference {

	// Id is required in XML, and Name is not.
	@XmlElement(name = "Id", required = true)
	private Long id;

	@XmlElement(name = "Name")
	private String name;

	// Unlike the ids of Annotation and FraudAssessment, no NON_NULL inclusion rule is set here, so
	// whether a null id appears in JSON depends on the mapper's defaults.
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getId() {
		return id;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setId(Long value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}
}
