/*
 * Holds the fraud assessments of one object, each written as a FraudAssessment element.
 */
package com.ibm.fci.dao.common.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The fraud assessments of one object.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "fraudAssessment" })
public class FraudAssessments {

	@XmlElement(name = "FraudAssessment")
	private List<FraudAssessment> fraudAssessment;

	public List<FraudAssessment> getFraudAssessment() {
		return fraudAssessment;
	}

	public void setFraudAssessment(List<FraudAssessment> value) {
		this.fraudAssessment = value;
	}

	// Creates the list on the first add. getFraudAssessment returns null until an assessment is
	// added or a list is set.
	public void addFraudAssessment(FraudAssessment value) {
		if (fraudAssessment == null) {
			fraudAssessment = new ArrayList<FraudAssessment>();
		}
		fraudAssessment.add(value);
	}
}
