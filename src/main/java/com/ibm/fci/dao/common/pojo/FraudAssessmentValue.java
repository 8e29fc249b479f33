/*
 * Plain bean for one fraud assessment value, with no XML binding. Only the id has Jackson
 * handling: it is left out of JSON when null and converted through CFIdSerializer and
 * CFIdDeserializer.
 */
package com.ibm.fci.dao.common.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;

/**
 * A row of CFFACT.FRAUD_ASSESSMENT_VALUE: a value an assessment score can map to, and whether it
 * counts as a detection (suspected fraud).
 */
public class FraudAssessmentValue {

	private Long id;

	private String name;

	private String description;

	/**
	 * The stereotype name is held as a plain string, not as a Stereotype object.
	 */
	private String stereotype;

	/**
	 * A primitive, so it defaults to false and is never null. Jackson exposes it as "detection"
	 * through isDetection.
	 */
	private boolean detection;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getId() {
		return id;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setId(Long value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getStereotype() {
		return stereotype;
	}

	public void setStereotype(String value) {
		this.stereotype = value;
	}

	public boolean isDetection() {
		return detection;
	}

	public void setDetection(boolean value) {
		this.detection = value;
	}
}
