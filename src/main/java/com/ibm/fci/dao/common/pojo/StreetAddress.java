package com.ibm.fci.dao.common.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.dao.annotations.VariableValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the fields directly, not the getters, so each propOrder entry must match a field
 * name. Renaming a field without updating propOrder breaks JAXB context creation. JSON goes
 * through the getters and setters, so the Jackson annotations on the accessors only affect JSON.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "id",
    "number",
    "careOf",
    "line1",
    "line2",
    "line3",
    "city",
    "code",
    "county",
    "state",
    "country",
    "properties",
    "addressReferences"
})
@XmlRootElement(name = "StreetAddress")
public class StreetAddress extends CFObject
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind\n\nNorthwind Risk Monitor PID 5900-A0H\n\nNorthwind Risk Monitor, Private PID 5737-E41\n\n(C) Copyright Northwind Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nNorthwind Corp.\n\n";

    
    // Only the id is optional in XML. Every text field below is marked required, but that flag
    // mainly shapes the generated schema. A null field is simply left out when marshalled.
    @VariableValue
    @XmlElement(name = "Id")
    private Long id;
    @XmlElement(name = "Number", required = true)
    private String number;
    @XmlElement(name = "CareOf", required = true)
    private String careOf;
    @XmlElement(name = "Line1", required = true)
    private String line1;
    @XmlElement(name = "Line2", required = true)
    private String line2;
    @XmlElement(name = "Line3", required = true)
    private String line3;
    @XmlElement(name = "City", required = true)
    private String city;
    @XmlElement(name = "Code", required = true)
    private String code;
    @XmlElement(name = "County", required = true)
    private String county;
    @XmlElement(name = "State", required = true)
    private String state;
    @XmlElement(name = "Country", required = true)
    private String country;
    // This field is protected, so subclasses can reach it without the accessor.
    @XmlElement(name = "Properties")
    protected Properties properties;
    // The address references are written last, after properties, to follow propOrder.
    @XmlElement(name = "AddressReferences")
    private ObjectReferences addressReferences;

    /**
     * Gets the value of the id property.
     * 
     */
	@JsonInclude(value=JsonInclude.Include.NON_NULL)
    @JsonSerialize(using=CFIdSerializer.class)
    public Long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     */
    @JsonDeserialize(using=CFIdDeserializer.class)
    public void setId(Long value) {
        this.id = value;
    }

	
    /**
     * Gets the value of the number property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNumber() {
        return number;
    }

    /**
     * Sets the value of the number property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNumber(String value) {
        this.number = value;
    }

    /**
     * Gets the value of the careOf property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCareOf() {
        return careOf;
    }

    /**
     * Sets the value of the careOf property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCareOf(String value) {
        this.careOf = value;
    }

    /**
     * Gets the value of the line1 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLine1() {
        return line1;
    }

    /**
     * Sets the value of the line1 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLine1(String value) {
        this.line1 = value;
    }

    /**
     * Gets the value of the line2 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLine2() {
        return line2;
    }

    /**
     * Sets the value of the line2 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLine2(String value) {
        this.line2 = value;
    }

    /**
     * Gets the value of the line3 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLine3() {
        return line3;
    }

    /**
     * Sets the value of the line3 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLine3(String value) {
        this.line3 = value;
    }

    /**
     * Gets the value of the city property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCity() {
        return city;
    }

    /**
     * Sets the value of the city property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCity(String value) {
        this.city = value;
    }

    /**
     * Gets the value of the code property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCode() {
        return code;
    }

    /**
     * Sets the value of the code property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCode(String value) {
        this.code = value;
    }

    /**
     * Gets the value of the county property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCounty() {
        return county;
    }

    /**
     * Sets the value of the county property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCounty(String value) {
        this.county = value;
    }

    /**
     * Gets the value of the state property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getState() {
        return state;
    }

    /**
     * Sets the value of the state property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setState(String value) {
        this.state = value;
    }

    /**
     * Gets the value of the country property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCountry() {
        return country;
    }

    /**
     * Sets the value of the country property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCountry(String value) {
        this.country = value;
    }

    /**
     * Gets the value of the properties property.
     * 
     * @return
     *     possible object is
     *     {@link Properties }
     *     
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Sets the value of the properties property.
     * 
     * @param value
     *     allowed object is
     *     {@link Properties }
     *     
     */
    public void setProperties(Properties value) {
        this.properties = value;
    }

    /**
     * Gets the value of the address references property.
     * 
     * @return
     *     possible object is
     *     {@link ObjectReferences }
     *     
     */
    public ObjectReferences getAddressReferences() {
        return addressReferences;
    }

    /**
     * Sets the value of the address references property.
     * 
     * @param orefs
     *     allowed object is
     *     {@link ObjectReferences }
     *     
     */
    public void setAddressReferences(ObjectReferences orefs) {
        this.addressReferences = orefs;
    }

}
