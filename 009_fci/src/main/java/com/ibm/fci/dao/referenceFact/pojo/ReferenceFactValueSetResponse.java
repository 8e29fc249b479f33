package com.ibm.fci.dao.referenceFact.pojo;

/**
 * The value set as stored by a request.
 */
public class ReferenceFactValueSetResponse {

	private ReferenceFactValueSet referenceFactValueSet;

	public ReferenceFactValueSet getReferenceFactValueSet() {
		return referenceFactValueSet;
	}

	public void setReferenceFactValueSet(ReferenceFactValueSet referenceFactValueSet) {
		this.referenceFactValueSet = referenceFactValueSet;
	}
}
