package com.ibm.fci.dao.common.pojo;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ibm.fci.common.util.CFStereotypeToStereotypeDeserializer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This type lives in the common types namespace and has no root element, so it only appears nested
 * inside other elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TypedObjectReference", namespace = "http://com.ibm.fci.CFCommonTypes/CFCommonTypes", propOrder = {
    "objectReference",
    "referenceType", 
    "source"
})
public class TypedObjectReference 
{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind\n\nNorthwind Risk Monitor PID 5900-A0H\n\nNorthwind Risk Monitor, Private PID 5737-E41\n\n(C) Copyright Northwind Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nNorthwind Corp.\n\n";

    @XmlElement(name = "ObjectReference", required = true)
    private ObjectRef objectReference;
    @XmlElement(name = "ReferenceType", required = true)
    private Stereotype referenceType;
    // The XML element name is lowercase "source", unlike the capitalised siblings. As a Boolean,
    // null means the element is absent rather than false.
    @XmlElement(name = "source")
    private Boolean source;

    /**
     * Gets the value of the objectReference property.
     * 
     * @return
     *     possible object is
     *     {@link ObjectRef }
     *     
     */
    public ObjectRef getObjectReference() {
        return objectReference;
    }

    /**
     * Sets the value of the objectReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link ObjectRef }
     *     
     */
    public void setObjectReference(ObjectRef value) {
        this.objectReference = value;
    }

    /**
     * Gets the value of the referenceType property.
     * 
     * @return
     *     possible object is
     *     {@link Stereotype }
     *     
     */
    public Stereotype getReferenceType() {
        return referenceType;
    }

    /**
     * Sets the value of the referenceType property.
     * 
     * @param value
     *     allowed object is
     *     {@link Stereotype }
     *     
     */
    @JsonDeserialize(using=CFStereotypeToStereotypeDeserializer.class)
    public void setReferenceType(Stereotype value) {
        this.referenceType = value;
    }

    public Boolean getSource() {
        return source;
    }

    public void setSource(Boolean source) {
        this.source = source;
    }    
}
