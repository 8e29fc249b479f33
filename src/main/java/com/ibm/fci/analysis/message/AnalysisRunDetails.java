/*
 * JAXB-bound details of one analysis run, written entirely as child elements in the order run ID,
 * success, results. Unlike AnalysisResponse, the ID and flag are primitives, so they are always
 * marshalled and default to 0 and false when never set.
 */
package com.ibm.fci.analysis.message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "AnalysisRunDetails")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnalysisRunDetails", propOrder = { "analysisRunID", "success", "resultData" })
public class AnalysisRunDetails
{
	public static final String COPYRIGHT = "\n\n" + "Licensed Materials - Property of IBM\n\n"
			+ "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
			+ "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
			+ "(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "IBM Corp.\n\n";
	// Primitive, so when the element is absent on unmarshalling the field keeps 0, which cannot be
	// told apart from a real ID of 0.
	protected long analysisRunID;
	protected boolean success;
	protected List<AssessmentResult> resultData;

	/**
	 * Gets the value of the analysisRunID property.
	 * 
	 */
	public long getAnalysisRunID()
	{
		return analysisRunID;
	}

	/**
	 * Sets the value of the analysisRunID property.
	 * 
	 */
	public void setAnalysisRunID(long value)
	{
		this.analysisRunID = value;
	}

	/**
	 * Gets the value of the success property.
	 * 
	 */
	public boolean isSuccess()
	{
		return success;
	}

	/**
	 * Sets the value of the success property.
	 * 
	 */
	public void setSuccess(boolean value)
	{
		this.success = value;
	}

	
	public List<AssessmentResult> getResultData()
	{
		// Lazily created; results are added through the returned list itself, since there is no
		// setter.
		if(this.resultData == null)
			this.resultData = new ArrayList<AssessmentResult>();
		return this.resultData;
	}

}
