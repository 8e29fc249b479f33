package com.ibm.fci.batch.spss.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents an SPSS job, identified by a jobPath and carrying an optional list of job parameters.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SPSSJob", propOrder = {
    "jobPath",
    "jobParams"
})
public class SPSSJob {

    // Marked required only in the generated schema; the setter still accepts null, so this field
    // can be null.
    @XmlElement(required = true)
    protected String jobPath;
    // Mapped as a repeated element by FIELD access; propOrder writes it after jobPath. Stays null
    // until getJobParams is first called.
    protected List<SPSSJobParam> jobParams;

    /**
     * Gets the value of the jobPath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getJobPath() {
        return jobPath;
    }

    /**
     * Sets the value of the jobPath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setJobPath(String value) {
        this.jobPath = value;
    }

    /**
     * Gets the value of the jobParams property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the jobParams property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getJobParams().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SPSSJobParam }
     * 
     * 
     */
    public List<SPSSJobParam> getJobParams() {
        // Created on first access so callers never get null. A job without parameters and one with
        // an empty list look the same.
        if (jobParams == null) {
            jobParams = new ArrayList<SPSSJobParam>();
        }
        return this.jobParams;
    }

}
