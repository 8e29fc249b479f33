package com.ibm.fci.analysis.message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="analysisRunID" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="success" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="resultData" type="{}AssessmentResult" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlRootElement(name = "AnalysisRunDetails")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnalysisRunDetails", propOrder = {
    "analysisRunID",
    "success",
    "resultData"
})
public class AnalysisRunDetails {

    // Static, so JAXB field access does not bind it into the XML.
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example\n\n"
            + "Example Financial Crimes Insight with Watson PID 5900-A0H\n\nExample Financial Crimes Insight with Watson, Private PID 5737-E41"
            + "\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights"
            + " - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

    // Primitive fields are always marshalled. An unset run id is written as 0 and success as
    // false.
    protected long analysisRunID;
    protected boolean success;
    protected List<AssessmentResult> resultData;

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
     * Gets the value of the success property.
     * 
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Sets the value of the success property.
     * 
     */
    public void setSuccess(boolean value) {
        this.success = value;
    }

    /**
     * Gets the value of the resultData property.
     * 
     * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the resultData property.
     * 
     * <p>For example, to add a new item, do as follows:
     * 
     * <pre>
     * getResultData().add(newItem);
     * </pre>
     * 
     * <p>Objects of the following type(s) are allowed in the list {@link com.ibm.fci.analysis.message.AssessmentResult }
     * 
     */
    public List<AssessmentResult> getResultData() {
        if (resultData == null) {
            // Created on first access, so callers can add results without a null check.
            resultData = new ArrayList<>();
        }
        return this.resultData;
    }

}
