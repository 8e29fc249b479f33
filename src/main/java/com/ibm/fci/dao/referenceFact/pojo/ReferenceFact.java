package com.ibm.fci.dao.referenceFact.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A reference fact (CFREFFACT.REFERENCE_FACT): a named value of a fact type in a fact set, for the
 * dimension values it is given for. In a value set, value is the value of the fact for the set's
 * object.
 */
@XmlRootElement
public class ReferenceFact {

	private Long id;
	private String name;
	private String description;
	private String stereotype;
	private Long typeId;
	private String type;
	private Long setId;
	private String set;
	private String value;
	private List<ReferenceDimension> dimensions = new ArrayList<ReferenceDimension>();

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

	public Long getSetId() {
		return setId;
	}

	public void setSetId(Long setId) {
		this.setId = setId;
	}

	public String getSet() {
		return set;
	}

	public void setSet(String set) {
		this.set = set;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public List<ReferenceDimension> getDimensions() {
		return dimensions;
	}

	public void setDimensions(List<ReferenceDimension> dimensions) {
		this.dimensions = dimensions;
	}
}
