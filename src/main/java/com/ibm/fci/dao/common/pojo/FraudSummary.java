/*
 * XML root FraudSummary, written in the order name, description, then fraud assessments.
 */
package com.ibm.fci.dao.common.pojo;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Name, description and latest fraud assessments of one object.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "name", "description", "fraudAssessments" })
@XmlRootElement(name = "FraudSummary")
public class FraudSummary {

	@XmlElement(name = "Name")
	private String name;

	@XmlElement(name = "Description")
	private String description;

	// Written as repeated FraudAssessment elements directly under the root, with no wrapper
	// element. There is no add method, so the list must be supplied through setFraudAssessments
	// and is null until then.
	@XmlElement(name = "FraudAssessment")
	private List<FraudAssessment> fraudAssessments;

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

	public List<FraudAssessment> getFraudAssessments() {
		return fraudAssessments;
	}

	public void setFraudAssessments(List<FraudAssessment> value) {
		this.fraudAssessments = value;
	}
}
