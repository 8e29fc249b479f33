package com.ibm.fci.analysis.message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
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
 *         &lt;element name="resultData" type="{}AssessmentResult" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="success" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="analysisRunID" type="{http://www.w3.org/2001/XMLSchema}long" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlRootElement(name = "AnalysisResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnalysisResponse", propOrder = {
    "resultData"
})
public class AnalysisResponse {

    // Static, so JAXB field access does not bind it into the XML.
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example\n\n"
            + "Example Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "Example Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
            + "(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights"
            + " - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

    // There is no annotation, but FIELD access still binds this list as repeated resultData
    // elements.
    protected List<AssessmentResult> resultData;
    // A Boolean wrapper, so an absent attribute reads as null rather than false. Callers must
    // check for null before unboxing isSuccess().
    @XmlAttribute
    protected Boolean success;
    // Null when the attribute is absent. Callers must check before unboxing.
    @XmlAttribute
    protected Long analysisRunID;

    /**
     * Gets the value of the resultData property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned
     * list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the resultData property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getResultData().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link com.ibm.fci.analysis.message.AssessmentResult }
     * 
     */
    public List<AssessmentResult> getResultData() {
        // Created on first access, so callers can add results without a null check.
        if (resultData == null) {
            resultData = new ArrayList<AssessmentResult>();
        }
        return this.resultData;
    }

    /**
     * Gets the value of the success property.
     * 
     * @return possible object is {@link Boolean }
     */
    public Boolean isSuccess() {
        return success;
    }

    /**
     * Sets the value of the success property.
     * 
     * @param value allowed object is {@link Boolean }
     */
    public void setSuccess(Boolean value) {
        this.success = value;
    }

    public Long getAnalysisRunID() {
        return analysisRunID;
    }

    public void setAnalysisRunID(Long analysisRunID) {
        this.analysisRunID = analysisRunID;
    }

}
