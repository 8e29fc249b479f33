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
 *         &lt;element name="remoteSystemRef" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="success" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="resultData" type="{}AssessmentResult" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="startTimeStamp" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="endTimeStamp" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="resultObject" type="{http://www.w3.org/2001/XMLSchema}anyType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlRootElement(name = "AnalysisAssessedResults")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnalysisAssessedResults", propOrder = {
    "remoteSystemRef",
    "success",
    "resultData",
    "startTimeStamp",
    "endTimeStamp",
    "resultObject"
})
public class AnalysisAssessedResults {

    // With XmlAccessType.FIELD, JAXB binds these fields directly, and propOrder fixes their
    // element order.
    protected String remoteSystemRef;
    // A primitive boolean, so it defaults to false and is always marshalled.
    protected boolean success;
    protected List<AssessmentResult> resultData;
    protected String startTimeStamp;
    protected String endTimeStamp;
    // Unlike resultData, this list is not created lazily. It stays null until setResultObjects is
    // called or it is filled by unmarshalling.
    protected List<AnalyticObject> resultObject;

    /**
     * Gets the value of the remoteSystemRef property.
     * 
     * @return possible object is {@link String }
     */
    public String getRemoteSystemRef() {
        return remoteSystemRef;
    }

    /**
     * Sets the value of the remoteSystemRef property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setRemoteSystemRef(String value) {
        this.remoteSystemRef = value;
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
        // Created on first access, so callers can add items without a null check, even after
        // unmarshalling XML that had no resultData.
        if (resultData == null) {
            resultData = new ArrayList<AssessmentResult>();
        }
        return this.resultData;
    }

    /**
     * Gets the value of the startTimeStamp property.
     * 
     * @return possible object is {@link String }
     */
    public String getStartTimeStamp() {
        return startTimeStamp;
    }

    /**
     * Sets the value of the startTimeStamp property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setStartTimeStamp(String value) {
        this.startTimeStamp = value;
    }

    /**
     * Gets the value of the endTimeStamp property.
     * 
     * @return possible object is {@link String }
     */
    public String getEndTimeStamp() {
        return endTimeStamp;
    }

    /**
     * Sets the value of the endTimeStamp property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setEndTimeStamp(String value) {
        this.endTimeStamp = value;
    }

    /**
     * Gets the value of the resultObject property.
     * 
     * <p>This accessor method returns a reference to the live list, not a snapshot.
     * It may be null if no list has been set.
     * 
     * <p>Objects of the following type(s) are allowed in the list {@link AnalyticObject }
     * 
     */
    public List<AnalyticObject> getResultObjects() {
        // May return null, so check before adding to it.
        return this.resultObject;
    }

    public void setResultObjects(List<AnalyticObject> resultObject) {
        // Stores the caller's list itself. Later changes to that list show up here.
        this.resultObject = resultObject;
    }

}
