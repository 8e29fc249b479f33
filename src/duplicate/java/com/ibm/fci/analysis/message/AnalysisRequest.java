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
 * This class describes the analysis request. Used to drive the analytic engine either to process data
 * or respond to business user questions.
 * 
 */
@XmlRootElement(name = "AnalysisRequest")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnalysisRequest", propOrder = {
    "messageData"
})
public class AnalysisRequest {

    // Static, so JAXB field access does not bind it into the XML.
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example\n\n"
            + "Example Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "Example Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
            + "(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights"
            + " - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

    // required = true marks the element as mandatory in the schema. The getter still returns an
    // empty list when nothing was set.
    @XmlElement(required = true)
    protected List<SubmittedObject> messageData;
    // Both attributes are optional. When they are null, they are left out of the XML.
    @XmlAttribute
    protected ImportPattern importPattern;
    @XmlAttribute
    protected String responseEndpoint;

    /**
     * Gets the value of the messageData property.
     * 
     * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any
     * modification you make to the returned list will be present inside the JAXB object. This is
     * why there is not a <CODE>set</CODE> method for the messageData property.
     * 
     * <p>For example, to add a new item, do as follows:
     * 
     * <pre>
     * getMessageData().add(newItem);
     * </pre>
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link com.ibm.fci.common.message.SubmittedObject }
     * 
     */
    public List<SubmittedObject> getMessageData() {
        // Created on first access so callers can add items directly. This is the only way to fill
        // the list, since it has no setter.
        if (messageData == null) {
            messageData = new ArrayList<SubmittedObject>();
        }
        return this.messageData;
    }

    /**
     * Gets the value of the importPattern property.
     * 
     * @return possible object is {@link ImportPattern}
     */

    public ImportPattern getImportPattern() {
        return importPattern;
    }

    /**
     * Sets the value of the importPattern property.
     * 
     * @param importPattern - import pattern enum
     */
    public void setImportPattern(ImportPattern importPattern) {
        this.importPattern = importPattern;
    }

    /**
     * Gets the value of the responseEndpoint property. Use this attribute to specify a different endpoint
     * which will receive the response to this request.
     * 
     * @return the response endpoint or null if none specified
     */

    public String getResponseEndpoint() {
        // Null when the request carried no responseEndpoint attribute.
        return responseEndpoint;
    }

    /**
     * Sets the value of the responseEndpoint property. Use this attribute to specify a different endpoint
     * which will receive the response to this request.
     * 
     * @param responseEndpoint - the response endpoint
     */
    public void setResponseEndpoint(String responseEndpoint) {
        this.responseEndpoint = responseEndpoint;
    }
}
