/*
 * Carries one fraud assessment through JAXB, using field access and a fixed element order, and
 * through Jackson annotations on the accessors. contextId and fraudAssessmentValueId are numeric
 * keys hidden from both XML and JSON, so only the context and value strings travel in messages.
 * The disposition is stored as a Stereotype but exposed two ways. In JSON it is read and written
 * under "disposition" through getDispositionStereotype and setDispositionValue, while Java callers
 * use getDisposition for the string and setDisposition for a whole stereotype.
 * FraudAssessmentResult is registered with JAXB as a subtype.
 */
package com.ibm.fci.dao.common.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.annotations.VariableValue;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * One fraud assessment of an object: in a context (FRAUD_ASSESSMENT_CONTEXT stereotype), a score,
 * the fraud assessment value it maps to and an optional disposition.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FraudAssessment", propOrder = { "id", "name", "description", "context", "assessmentScore",
		"value", "assessmentTimestamp", "disposition" })
@XmlSeeAlso({ FraudAssessmentResult.class })
public class FraudAssessment {

	@VariableValue
	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "Name")
	private String name;

	@XmlElement(name = "Description")
	private String description;

	// Context is the only element of this type marked required in XML.
	@XmlElement(name = "Context", required = true)
	private String context;

	// Kept out of XML by XmlTransient and out of JSON by the JsonIgnore accessors, so it is filled
	// only through setContextId.
	@XmlTransient
	private Long contextId;

	// BigDecimal keeps the score exact. No range is checked here.
	@XmlElement(name = "AssessmentScore")
	private BigDecimal assessmentScore;

	@XmlElement(name = "Value")
	private String value;

	// Hidden from XML and JSON in the same way as contextId, and set only through
	// setFraudAssessmentValueId.
	@XmlTransient
	private Long fraudAssessmentValueId;

	@XmlElement(name = "AssessmentTimestamp")
	private String assessmentTimestamp;

	// Null until set. The JSON setter and the Java setter build it differently.
	@XmlElement(name = "Disposition")
	private Stereotype disposition;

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

	public String getContext() {
		return context;
	}

	public void setContext(String value) {
		this.context = value;
	}

	@JsonIgnore
	public Long getContextId() {
		return contextId;
	}

	@JsonIgnore
	public void setContextId(Long value) {
		this.contextId = value;
	}

	public BigDecimal getAssessmentScore() {
		return assessmentScore;
	}

	public void setAssessmentScore(BigDecimal value) {
		this.assessmentScore = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@JsonIgnore
	public Long getFraudAssessmentValueId() {
		return fraudAssessmentValueId;
	}

	@JsonIgnore
	public void setFraudAssessmentValueId(Long value) {
		this.fraudAssessmentValueId = value;
	}

	public String getAssessmentTimestamp() {
		return assessmentTimestamp;
	}

	public void setAssessmentTimestamp(String value) {
		this.assessmentTimestamp = value;
	}

	/**
	 * Returns only the disposition's stereotype value, or null when none is set.
	 */
	@JsonIgnore
	public String getDisposition() {
		return disposition == null ? null : disposition.getValue();
	}

	// On output, JSON writes the full stereotype object under "disposition", not just its string
	// value.
	@JsonProperty("disposition")
	public Stereotype getDispositionStereotype() {
		return disposition;
	}

	// Stores the stereotype as given, with whatever lookup type it carries. JsonIgnore keeps
	// Jackson from using this setter, so it uses setDispositionValue for the "disposition" key.
	@JsonIgnore
	public void setDisposition(Stereotype value) {
		this.disposition = value;
	}

	@JsonProperty("disposition")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setDispositionValue(String value) {
		// An incoming string becomes a new FRAUD_ASSESSMENT_DISPOSITION stereotype that replaces
		// any current one. A null value leaves the current disposition as it was rather than
		// clearing it.
		if (value != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.FRAUD_ASSESSMENT_DISPOSITION);
			st.setValue(value);
			this.disposition = st;
		}
	}
}
