package com.ibm.fci.analysis.message;

import com.ibm.fci.ImportPattern;
import com.ibm.fci.common.message.SubmittedObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element. With FIELD access every non-static field is bound, so messageData is a child
 * element and the other two are attributes. Attributes are not listed in propOrder.
 */
@XmlRootElement(name = "AnalysisRequest")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnalysisRequest", propOrder = { "messageData" })
public class AnalysisRequest
{
	public static final String COPYRIGHT = "\n\n" + "Licensed Materials - Property of IBM\n\n"
			+ "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
			+ "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
			+ "(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "IBM Corp.\n\n";
	// "required" only shapes the generated schema. Unmarshalling does not reject a missing element
	// unless schema validation is turned on.
	@XmlElement(required = true)
	protected List<SubmittedObject> messageData;
	@XmlAttribute
	protected ImportPattern importPattern;
	@XmlAttribute
	protected String responseEndpoint;

	
	// Creates the list on first use, so this never returns null. There is no setter: callers add
	// to the returned live list.
	public List<SubmittedObject> getMessageData()
	{
		if(this.messageData == null)
			this.messageData = new ArrayList<SubmittedObject>();
		return this.messageData;
	}

	/**
	 * Gets the value of the importPattern property.
	 * 
	 * @return possible object is {@link ImportPattern }
	 * 
	 */
	public ImportPattern getImportPattern()
	{
		return importPattern;
	}

	/**
	 * Sets the value of the importPattern property.
	 * 
	 * @param value
	 *            allowed object is {@link ImportPattern }
	 * 
	 */
	public void setImportPattern(ImportPattern value)
	{
		this.importPattern = value;
	}

	/**
	 * Gets the value of the responseEndpoint property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getResponseEndpoint()
	{
		return responseEndpoint;
	}

	/**
	 * Sets the value of the responseEndpoint property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setResponseEndpoint(String value)
	{
		this.responseEndpoint = value;
	}

}
