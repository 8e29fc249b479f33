/*
 * Wraps one stored ReferenceFactValueSet so it can be returned as a single XML root element; the
 * field stays null until the setter is called.
 */
package com.ibm.fci.dao.referenceFact.pojo;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The value set as stored by a request.
 */
@XmlRootElement
public class ReferenceFactValueSetResponse {

	private ReferenceFactValueSet referenceFactValueSet;

	public ReferenceFactValueSet getReferenceFactValueSet() {
		return referenceFactValueSet;
	}

	public void setReferenceFactValueSet(ReferenceFactValueSet referenceFactValueSet) {
		this.referenceFactValueSet = referenceFactValueSet;
	}
}
