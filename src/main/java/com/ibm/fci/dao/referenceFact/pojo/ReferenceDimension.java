/*
 * Carries one reference dimension value as a JAXB root element: its id, name, description and
 * stereotype, plus a type id and type. When ReferenceFactSetDAO stores a fact, it resolves each of
 * these by id, or by stereotype when the id is null.
 */
package com.ibm.fci.dao.referenceFact.pojo;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A value of a reference dimension (CFREFFACT.REFERENCE_DIMENSION_VALUE), for example one country,
 * with its dimension type (CFREFFACT.REFERENCE_DIMENSION_TYPE).
 */
@XmlRootElement
public class ReferenceDimension {

	/**
	 * When a fact is stored, a non-null id is looked up first, and the stereotype is then not
	 * consulted.
	 */
	private Long id;
	private String name;
	private String description;
	private String stereotype;
	private Long typeId;
	private String type;

	public Long getId() {
		return id;
	}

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

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
