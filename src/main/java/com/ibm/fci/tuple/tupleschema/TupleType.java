package com.ibm.fci.tuple.tupleschema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is a Java class for TupleType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TupleType", propOrder = {
    "tTag",
    "tValue",
    "tType"
})
public class TupleType {


    // All three fields start as empty strings. A new tuple therefore writes every required
    // element, and an element missing when reading keeps "" rather than null. The setters still
    // accept null, and JAXB then leaves that element out of the output.
    @XmlElement(name = "t_tag", required = true)
    protected String tTag = "";

    // The names in propOrder must match these field names exactly, and they fix the output order
    // as t_tag, t_value, t_type.
    @XmlElement(name = "t_value", required = true)
    protected String tValue = "";

    @XmlElement(name = "t_type", required = true)
    protected String tType = "";


    /**
     * Gets the value of the tTag property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTTag() {
        return tTag;
    }

    /**
     * Sets the value of the tTag property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTTag(String value) {
        this.tTag = value;
    }


    /**
     * Gets the value of the tValue property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTValue() {
        return tValue;
    }

    /**
     * Sets the value of the tValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTValue(String value) {
        this.tValue = value;
    }


    /**
     * Gets the value of the tType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTType() {
        return tType;
    }

    /**
     * Sets the value of the tType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTType(String value) {
        this.tType = value;
    }

    /*
     * toString method
     */
    @Override
    public String toString(){
        StringBuilder  sb = new StringBuilder();
        sb.append("TupleType [tTag=");
        // A field set to null prints as the text null.
        sb.append(tTag).append(", tValue=").append(tValue).append(", tType=").append(tType).append("]");
        return sb.toString();
    }




}
