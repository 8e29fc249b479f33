package com.ibm.fci.dao.common.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFBigDecimalSerializer;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.annotations.VariableValue;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Four elements in fixed propOrder, in the common types namespace. Id is optional, while the value
 * and timestamp are required in the schema.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValueAssessment", namespace = "http://com.ibm.fci.CFCommonTypes/CFCommonTypes", propOrder = {
    "id",
    "valueAssessmentType",
    "assessedValue",
    "assessmentTimeStamp"
})
public class ValueAssessment 
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind\n\nNorthwind Risk Monitor PID 5900-A0H\n\nNorthwind Risk Monitor, Private PID 5737-E41\n\n(C) Copyright Northwind Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nNorthwind Corp.\n\n";
    
    @VariableValue
    @XmlElement(name = "Id")
    private Long id;
    
    // The field starts as a Stereotype bound to the VALUE_ASSESSMENT_TYPE lookup, and no setter
    // replaces it. Callers change only its value, and getValueAssessmentType can dereference it
    // without a null check.
    @XmlElement(name = "ValueAssessmentType")
    private Stereotype valueAssessmentType = new Stereotype(StereotypeLookupType.VALUE_ASSESSMENT_TYPE);
    @XmlElement(name = "AssessedValue", required = true)
    private BigDecimal assessedValue;
    // The timestamp is a plain string, and this class checks no format.
    @VariableValue
    @XmlElement(name = "AssessmentTimeStamp", required = true)
    private String assessmentTimeStamp;

    @JsonInclude(value=JsonInclude.Include.NON_NULL)
    @JsonSerialize(using=CFIdSerializer.class)
    public Long getId() {
        return id;
    }

    @JsonDeserialize(using=CFIdDeserializer.class)
    public void setId(Long id) {
        this.id = id;
    }

    
    /**
     * Gets the value of the valueAssessmentType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValueAssessmentType() {
        // This returns only the stereotype's value, dropping the lookup type.
        return valueAssessmentType.getValue();
    }

    // JSON output for valueAssessmentType is the whole Stereotype object, not the bare string.
    @JsonProperty(value="valueAssessmentType")
    public Stereotype getValueAssessmentTypeStereotype(){
        return valueAssessmentType; 
    }
    
    /**
     * Sets the value of the valueAssessmentType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    @JsonDeserialize(using=CFStereotypeToStringDeserializer.class)
    public void setValueAssessmentType(String value) 
    {
    	valueAssessmentType.setValue(value);
    }

    /**
     * Gets the value of the assessedValue property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    @JsonSerialize(using = CFBigDecimalSerializer.class)
    @JsonInclude(value=JsonInclude.Include.NON_NULL)
    public BigDecimal getAssessedValue() {
        return assessedValue;
    }

    /**
     * Sets the value of the assessedValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setAssessedValue(BigDecimal value) {
        this.assessedValue = value;
    }

    /**
     * Gets the value of the assessmentTimeStamp property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAssessmentTimeStamp() {
        return assessmentTimeStamp;
    }

    /**
     * Sets the value of the assessmentTimeStamp property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAssessmentTimeStamp(String value) {
        this.assessmentTimeStamp = value;
    }
}
