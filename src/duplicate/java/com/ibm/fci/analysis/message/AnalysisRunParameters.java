package com.ibm.fci.analysis.message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="analysisFlowID" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="analysisRunID" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="context" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="lastRunTimeStamp" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="interactionPattern" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="responseEndpoint" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="messageData" type="{}MessageObject" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlRootElement(name = "AnalysisRunParameters")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnalysisRunParameters", propOrder = {
    "analysisFlowID",
    "analysisRunID",
    "context",
    "lastRunTimeStamp",
    "interactionPattern",
    "responseEndpoint",
    "messageData"
})
public class AnalysisRunParameters {
    // Static, so JAXB field access does not bind it into the XML.
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example\n\n"
            + "Example Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "Example Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
            + "(C) Copyright Example Corp. 2017  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

    // These primitive ids default to 0 when never set, and they are always written to the XML.
    protected long analysisFlowID;
    protected long analysisRunID;
    // required = true only marks these elements as mandatory in the schema. The setters accept
    // null without any check.
    @XmlElement(required = true)
    protected String context;
    @XmlElement(required = true)
    protected String lastRunTimeStamp;
    @XmlElement(required = true)
    protected String interactionPattern;
    @XmlElement(required = true)
    protected String responseEndpoint;
    // Must hold at least one MessageObject to match the schema, which has no minOccurs="0". It has
    // no setter, so fill it through getMessageData().
    @XmlElement(required = true)
    protected List<MessageObject> messageData;

    /**
     * Gets the value of the analysisFlowID property.
     * 
     */
    public long getAnalysisFlowID() {
        return analysisFlowID;
    }

    /**
     * Sets the value of the analysisFlowID property.
     * 
     */
    public void setAnalysisFlowID(long value) {
        this.analysisFlowID = value;
    }

    /**
     * Gets the value of the analysisRunID property.
     * 
     */
    public long getAnalysisRunID() {
        return analysisRunID;
    }

    /**
     * Sets the value of the analysisRunID property.
     * 
     */
    public void setAnalysisRunID(long value) {
        this.analysisRunID = value;
    }

    /**
     * Gets the value of the context property.
     * 
     * @return possible object is {@link String }
     */
    public String getContext() {
        // Null until set or unmarshalled. The required flag does not fill it in.
        return context;
    }

    /**
     * Sets the value of the context property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setContext(String value) {
        this.context = value;
    }

    /**
     * Gets the value of the lastRunTimeStamp property.
     * 
     * @return possible object is {@link String }
     */
    public String getLastRunTimeStamp() {
        // Kept as a plain string. No date parsing or format check happens here.
        return lastRunTimeStamp;
    }

    /**
     * Sets the value of the lastRunTimeStamp property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setLastRunTimeStamp(String value) {
        this.lastRunTimeStamp = value;
    }

    /**
     * Gets the value of the interactionPattern property.
     * 
     * @return possible object is {@link String }
     */
    public String getInteractionPattern() {
        // A free string, not an enum. Its value is not checked here.
        return interactionPattern;
    }

    /**
     * Sets the value of the interactionPattern property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setInteractionPattern(String value) {
        this.interactionPattern = value;
    }

    /**
     * Gets the value of the responseEndpoint property.
     * 
     * @return possible object is {@link String }
     */
    public String getResponseEndpoint() {
        // Null until set or unmarshalled.
        return responseEndpoint;
    }

    /**
     * Sets the value of the responseEndpoint property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setResponseEndpoint(String value) {
        this.responseEndpoint = value;
    }

    /**
     * Gets the value of the messageData property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned
     * list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the messageData property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getMessageData().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link com.ibm.fci.analysis.message.MessageObject }
     * 
     */
    public List<MessageObject> getMessageData() {
        // Created on first access, so callers can add message objects directly.
        if (messageData == null) {
            messageData = new ArrayList<MessageObject>();
        }
        return this.messageData;
    }

}
