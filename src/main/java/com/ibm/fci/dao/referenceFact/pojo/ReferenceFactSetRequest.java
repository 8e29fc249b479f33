package com.ibm.fci.dao.referenceFact.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A fact set to store, found by its stereotype, with all its facts: facts are found by stereotype
 * within the set, name their fact type and dimension values by stereotype, and facts of the set not
 * given are removed.
 */
@XmlRootElement
public class ReferenceFactSetRequest {

	private String name;
	private String description;
	private String stereotype;
	private Long metadataElementId;
	private List<ReferenceFact> facts = new ArrayList<ReferenceFact>();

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
