package com.ibm.fci.dao.referenceFact.pojo;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The fact set as stored by a request, with the ids of the set and its facts.
 */
@XmlRootElement
public class ReferenceFactSetResponse {

	private ReferenceFactSet referenceFactSet;

	public ReferenceFactSet getReferenceFactSet() {
		return referenceFactSet;
	}

	public void setReferenceFactSet(ReferenceFactSet referenceFactSet) {
		this.referenceFactSet = referenceFactSet;
	}
}
