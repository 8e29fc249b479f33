/*
 * JAXB-bound acknowledgement listing run IDs as repeated analysisRunIDs elements, with an error
 * code and analytic, record and error counts as optional attributes. The fields are private but
 * still bound because access type is FIELD, so the getters and setters serve Java code only.
 */
package com.ibm.fci.analysis.message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "InteractiveAcknowledgement")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InteractiveAcknowledgement", propOrder = { "analysisRunIDs" })
public class InteractiveAcknowledgement
{
	public static final String COPYRIGHT = "\n\n" + "Licensed Materials - Property of IBM\n\n"
			+ "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
			+ "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
			+ "(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "IBM Corp.\n\n";

	// Each Long in the list becomes its own analysisRunIDs element; IDs 7 and 9 give two elements.
	@XmlElement(type = Long.class)
	private List<Long> analysisRunIDs;
	// Boxed like the other attributes, so null leaves the attribute out rather than writing 0.
	@XmlAttribute
	private Integer errorCode;
	@XmlAttribute
	private Integer analyticCount;
	@XmlAttribute
	private Long recordCount;
	@XmlAttribute
	private Long errorCount;

	public List<Long> getAnalysisRunIDs()
	{
		// Built on first access so callers can add IDs straight to the returned list.
		if(null == this.analysisRunIDs)
			this.analysisRunIDs = new ArrayList<>();
		return this.analysisRunIDs;
	}

	public Integer getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(Integer value)
	{
		this.errorCode = value;
	}

	public Integer getAnalyticCount()
	{
		return analyticCount;
	}

	public void setAnalyticCount(Integer value)
	{
		this.analyticCount = value;
	}

	public Long getRecordCount()
	{
		return recordCount;
	}

	public void setRecordCount(Long recordCount)
	{
		this.recordCount = recordCount;
	}

	public Long getErrorCount()
	{
		return errorCount;
	}

	public void setErrorCount(Long errorCount)
	{
		this.errorCount = errorCount;
	}
}
