/*
 * Holds the stored values of one fact set for one object: the row id, the set by id and by name,
 * the object by id and type, and the facts carrying the values; plain getters and setters, marked
 * as an XML root element.
 */
package com.ibm.fci.dao.referenceFact.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The values of the facts of a fact set for one object (CFREFFACT.REFERENCE_FACT_VALUE_SET): each fact
 * carries the object's value.
 */
@XmlRootElement
public class ReferenceFactValueSet {

	private Long id;
	private Long setId;
	private String set;
	private Long objectId;
	private String objectType;
	/**
	 * Starts as an empty list, so a new instance returns a list that can be added to; setFacts
	 * replaces it and can set it to null.
	 */
	private List<ReferenceFact> facts = new ArrayList<ReferenceFact>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public Long getObjectId() {
		return objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public List<ReferenceFact> getFacts() {
		return facts;
	}

	public void setFacts(List<ReferenceFact> facts) {
		this.facts = facts;
	}
}
