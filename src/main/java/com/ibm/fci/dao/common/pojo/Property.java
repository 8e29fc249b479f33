package com.ibm.fci.dao.common.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ibm.fci.common.util.CFStereotypeToStereotypeDeserializer;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.annotations.VariableValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Property complex type.
 *
 *
 * <pre>
 * &lt;complexType name="Property">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Type" type="{http://com.ibm.fci.CFCommonTypes/CFCommonTypes}Stereotype"/>
 *         &lt;element name="Value" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Form" type="{http://com.ibm.fci.CFCommonTypes/CFCommonTypes}Stereotype"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "type",
    "value",
    "form"
})
public class Property {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n"
			+ "\nIBM Financial Crimes Insight with Watson PID 5900-A0H"
			+ "\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41"
			+ "\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved"
			+ "\n\nUS Government Users Restricted Rights - Use, duplication or"
			+ "\ndisclosure restricted by GSA ADP Schedule Contract with"
			+ "\nIBM Corp.\n\n";

    @XmlElement(name = "Type", required = true)
    private Stereotype type;
    @XmlElement(name = "Value", required = true)
    private String value;
    // The form is created with the PROPERTY_FORM lookup table so getForm and setForm can use it
    // without a null check. setForm changes only its text, so that table name stays.
    @VariableValue
    @XmlElement(name = "Form", required = true)
    private Stereotype form = new Stereotype(StereotypeLookupType.PROPERTY_FORM);

    /**
     * Gets the value of the type property.
     *
     * @return
     *     possible object is
     *     {@link Stereotype }
     *
     */
    public Stereotype getType() {
        return type;
    }
    
    // This returns the same object as getType. It is the getter JSON uses for the "type" name.
    @JsonProperty("type")
    public Stereotype getTypeStereotype() {
        return type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value
     *     allowed object is
     *     {@link Stereotype }
     *
     */
    @JsonDeserialize(using=CFStereotypeToStereotypeDeserializer.class)
    public void setType(Stereotype value) {
        // Unlike form, type has no default table. This replaces the whole object, so the typeTable
        // comes from the input, and the value is null until set.
        this.type = value;
    }

    /**
     * Gets the value of the value property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the form property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getForm() {
        // This returns only the stereotype text; its typeTable is not included.
        return form.getValue();
    }

    // JSON gets the whole Stereotype (text and typeTable) under "form", while getForm returns only
    // the text.
    @JsonProperty("form")
    public Stereotype getFormStereotype() {
        return form;
    }

    /**
     * Sets the value of the form property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    @JsonDeserialize(using=CFStereotypeToStringDeserializer.class)
    public void setForm(String value) {
        // This updates the existing Stereotype rather than replacing it, so the typeTable set when
        // the field was created is kept.
        this.form.setValue(value);
    }

}
