/*
 * Extends FraudAssessment with the type and id of the assessed object, so a result can travel
 * without its owning object. In JAXB these two elements follow the inherited ones, ObjectType then
 * ObjectId, and both are required.
 */
package com.ibm.fci.dao.common.pojo;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A fraud assessment together with the object (type and id) it assesses.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FraudAssessmentResult", propOrder = { "objectType", "objectId" })
public class FraudAssessmentResult extends FraudAssessment {

	@XmlElement(name = "ObjectType", required = true)
	private ObjectType objectType;

	@XmlElement(name = "ObjectId", required = true)
	private Long objectId;

	public ObjectType getObjectType() {
		return objectType;
	}

	public void setObjectType(ObjectType value) {
		this.objectType = value;
	}

	// Uses the same CFIdSerializer and CFIdDeserializer pair as the other ids, with no NON_NULL
	// rule.
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getObjectId() {
		return objectId;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setObjectId(Long value) {
		this.objectId = value;
	}
}
