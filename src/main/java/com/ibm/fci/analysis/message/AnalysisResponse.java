/*
 * JAXB-bound message carrying the outcome of an analysis: assessment results travel as repeated
 * child elements of an AnalysisResponse root, while the success flag and run ID are XML
 * attributes. Binding is by field (FIELD access), so marshalling reads the fields directly and the
 * accessors below serve Java callers only.
 */
package com.ibm.fci.analysis.message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "AnalysisResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnalysisResponse", propOrder = { "resultData" })
public class AnalysisResponse
{
	public static final String COPYRIGHT = "\n\n" + "Licensed Materials - Property of IBM\n\n"
			+ "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
			+ "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
			+ "(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "IBM Corp.\n\n";
	// Unannotated, yet still bound as an element named resultData because of FIELD access; each
	// list entry becomes one such element.
	protected List<AssessmentResult> resultData;
	// Boxed so an unset value stays null and the attribute is omitted on output instead of being
	// written as false.
	@XmlAttribute
	protected Boolean success;
	@XmlAttribute
	protected Long analysisRunID;

	
	public List<AssessmentResult> getResultData()
	{
		// Created on first call so callers always receive a live list to add results to, as no
		// setter exists.
		if(this.resultData == null)
			this.resultData = new ArrayList<AssessmentResult>();
		return this.resultData;
	}

	/**
	 * Gets the value of the success property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isSuccess()
	{
		return success;
	}

	/**
	 * Sets the value of the success property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setSuccess(Boolean value)
	{
		this.success = value;
	}

	public Long getAnalysisRunID()
	{
		return analysisRunID;
	}

	public void setAnalysisRunID(Long value)
	{
		this.analysisRunID = value;
	}

}
