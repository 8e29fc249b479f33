package com.ibm.fci.analysis.message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element sequence on marshal. Every bound field must appear here, so adding
 * or renaming a field without updating this list makes JAXB context creation fail.
 */
@XmlRootElement(name = "AnalysisRunParameters")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnalysisRunParameters", propOrder = { "analysisFlowID", "analysisRunID", "context", "lastRunTimeStamp",
		"interactionPattern", "responseEndpoint", "messageData" })
public class AnalysisRunParameters
{
	public static final String COPYRIGHT = "\n\n" + "Licensed Materials - Property of IBM\n\n"
			+ "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
			+ "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
			+ "(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "IBM Corp.\n\n";
	// Primitive IDs are never null. They are always emitted and default to 0 when unset or absent
	// from the input.
	protected long analysisFlowID;
	protected long analysisRunID;
	// The four String elements are required in the schema, but the setters accept null. A null
	// field is simply left out on marshal.
	@XmlElement(required = true)
	protected String context;
	@XmlElement(required = true)
	protected String lastRunTimeStamp;
	@XmlElement(required = true)
	protected String interactionPattern;
	@XmlElement(required = true)
	protected String responseEndpoint;
	@XmlElement(required = true)
	protected List<MessageObject> messageData;

	/**
	 * Gets the value of the analysisFlowID property.
	 * 
	 */
	public long getAnalysisFlowID()
	{
		return analysisFlowID;
	}

	/**
	 * Sets the value of the analysisFlowID property.
	 * 
	 */
	public void setAnalysisFlowID(long value)
	{
		this.analysisFlowID = value;
	}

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
	 * Gets the value of the context property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getContext()
	{
		return context;
	}

	/**
	 * Sets the value of the context property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setContext(String value)
	{
		this.context = value;
	}

	/**
	 * Gets the value of the lastRunTimeStamp property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLastRunTimeStamp()
	{
		return lastRunTimeStamp;
	}

	/**
	 * Sets the value of the lastRunTimeStamp property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setLastRunTimeStamp(String value)
	{
		this.lastRunTimeStamp = value;
	}

	/**
	 * Gets the value of the interactionPattern property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getInteractionPattern()
	{
		return interactionPattern;
	}

	public void setInteractionPattern(String value)
	{
		this.interactionPattern = value;
	}

	public String getResponseEndpoint()
	{
		return responseEndpoint;
	}

	public void setResponseEndpoint(String value)
	{
		this.responseEndpoint = value;
	}

	
	// Created lazily and never null. There is no setter; on unmarshal JAXB fills the field
	// directly.
	public List<MessageObject> getMessageData()
	{
		if(this.messageData == null)
			this.messageData = new ArrayList<MessageObject>();
		return this.messageData;
	}

}
