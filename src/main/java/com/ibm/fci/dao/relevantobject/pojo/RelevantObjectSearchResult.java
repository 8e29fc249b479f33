package com.ibm.fci.dao.relevantobject.pojo;

/**
 * One object a relevant-object search found: its id and object type, both as text.
 */
public class RelevantObjectSearchResult {

	private String objectId;

	private String objectType;

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
}
