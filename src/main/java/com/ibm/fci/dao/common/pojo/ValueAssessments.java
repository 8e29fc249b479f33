/*
 * Wraps a list of ValueAssessment entries so that they bind as repeated ValueAssessment XML
 * elements under one parent.
 */
package com.ibm.fci.dao.common.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "valueAssessment"
})
public class ValueAssessments 
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind\n\nNorthwind Risk Monitor PID 5900-A0H\n\nNorthwind Risk Monitor, Private PID 5737-E41\n\n(C) Copyright Northwind Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nNorthwind Corp.\n\n";

    @XmlElement(name = "ValueAssessment", required = true)
    private List<ValueAssessment> valueAssessment;

    public ValueAssessments() {
    }
    
    /**
     * Gets the value of the valueAssessment property.
     * 
     * @return
     *     possible object is
     *     {@link List }
     *     
     */
    public List<ValueAssessment> getValueAssessment() {
        // Returns the held list itself, not a copy, and returns null until a list is set or
        // addAssessment runs.
        return valueAssessment;
    }

    /**
     * Sets the value of the valueAssessment property.
     * 
     * @param valueAssessment
     *     allowed object is
     *     {@link List }
     *     
     */
    public void setValueAssessment(List<ValueAssessment> valueAssessment) {
        this.valueAssessment = valueAssessment;
    }
    
    // Creates an ArrayList on the first call, then appends. If a list came from setValueAssessment
    // it appends to that list, so the list passed in must accept additions. A null argument is
    // appended as it is.
    public void addAssessment(ValueAssessment va)
    {
    	if (valueAssessment == null) {
    		valueAssessment = new ArrayList<ValueAssessment>();
    	}
    	valueAssessment.add(va);
    }
}
