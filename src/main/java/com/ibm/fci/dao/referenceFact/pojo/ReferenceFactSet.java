/*
 * Holds one fact set as a JAXB root element, with its facts in a list that starts empty. The DAOs
 * replace that list wholesale through setFacts.
 */
package com.ibm.fci.dao.referenceFact.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A set of reference facts (CFREFFACT.REFERENCE_FACT_SET), optionally with its facts.
 * metadataElementId names the logical object that describes the set's facts.
 */
@XmlRootElement
public class ReferenceFactSet {

	private Long id;
	private String name;
	private String description;
	private String stereotype;
	/**
	 * ReferenceFactTypeDAO filters sets by this metadata element id.
	 */
	private Long metadataElementId;
	/**
	 * When the set comes from ReferenceFactSetDAO.getByObjectReference, each fact carries the
	 * object's value in place of its own, and when filtered only the facts that have a value are
	 * present.
	 */
	private List<ReferenceFact> facts = new ArrayList<ReferenceFact>();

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

	public Long getMetadataElementId() {
		return metadataElementId;
	}

	public void setMetadataElementId(Long metadataElementId) {
		this.metadataElementId = metadataElementId;
	}

	public List<ReferenceFact> getFacts() {
		return facts;
	}

	public void setFacts(List<ReferenceFact> facts) {
		this.facts = facts;
	}
}
