package com.ibm.fci.dao.referenceFact.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Values of facts of a fact set (by stereotype) for an object (by id and CF object type); facts are
 * named by stereotype. Values already stored for other facts are kept.
 */
@XmlRootElement
public class ReferenceFactValueSetRequest {

	private String set;
	private Long objectId;
	private String objectType;
	private List<ReferenceFact> facts = new ArrayList<ReferenceFact>();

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
