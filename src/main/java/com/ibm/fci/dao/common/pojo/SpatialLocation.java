package com.ibm.fci.dao.common.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.annotations.VariableValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Class for the SpatialLocation complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="SpatialLocation">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="LocationId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="LocationType" type="{http://com.ibm.fci.CFCommonTypes/CFCommonTypes}Stereotype"/>
 *         &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Location" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ParentLocationId" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="StartTimeStamp" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="EndTimeStamp" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="StreetAddress" type="{http://com.ibm.fci.CFCommonTypes/CFCommonTypes}StreetAddress" minOccurs="0"/>
 *         &lt;element name="Properties" type="{http://com.ibm.fci.CFCommonTypes/CFCommonTypes}Properties" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SpatialLocation", namespace = "http://com.ibm.fci.CFCommonTypes/CFCommonTypes", propOrder = { "locationId", "locationType", "name", "description", "location", "parentLocationId", "startTimeStamp", "endTimeStamp", "streetAddress", "properties" })
public class SpatialLocation {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n"
			+ "\nIBM Financial Crimes Insight with Watson PID 5900-A0H"
			+ "\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41"
			+ "\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved"
			+ "\n\nUS Government Users Restricted Rights - Use, duplication or"
			+ "\ndisclosure restricted by GSA ADP Schedule Contract with"
			+ "\nIBM Corp.\n\n";
	// The id is nullable and stays null until assigned. The getter is annotated so JSON leaves it
	// out while null and writes it through CFIdSerializer.
	@VariableValue
	@XmlElement(name = "LocationId", required = true)
	private Long locationId;
	// Created with the SPATIAL_LOCATION_TYPE table so the locationType accessors can use it
	// without a null check. setLocationType changes only its text, so the table name stays.
	@XmlElement(name = "LocationType", required = true)
	private Stereotype locationType = new Stereotype(
			StereotypeLookupType.SPATIAL_LOCATION_TYPE);
	// Name, Description and Location are optional in the schema and stay null when absent.
	@XmlElement(name = "Name")
	private String name;
	@XmlElement(name = "Description")
	private String description;
	@XmlElement(name = "Location")
	private String location;
	@XmlElement(name = "ParentLocationId")
	private Long parentLocationId;
	// The timestamps are held as strings even though the schema says dateTime. The text is kept as
	// received, and nothing here parses or checks its format.
	@XmlElement(name = "StartTimeStamp")
	private String startTimeStamp;
	@XmlElement(name = "EndTimeStamp")
	private String endTimeStamp;
	// StreetAddress and Properties are optional and may be null; callers must check before using
	// them.
	@XmlElement(name = "StreetAddress")
	private StreetAddress streetAddress;
	@XmlElement(name = "Properties")
	private Properties properties;

	/**
	 * Gets the value of the locationId property.
	 * 
	 * @return possible object is {@link Long }
	 * 
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonSerialize(using=CFIdSerializer.class)
	public Long getLocationId() {
		return locationId;
	}

	/**
	 * Sets the value of the locationId property.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 * 
	 */
    @JsonDeserialize(using=CFIdDeserializer.class)
	public void setLocationId(Long value) {
		this.locationId = value;
	}

	/**
	 * Gets the value of the locationType property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLocationType() {
		return locationType.getValue();
	}
	
	// JSON gets the whole Stereotype (text and typeTable) under "locationType", while
	// getLocationType returns only the text.
	@JsonProperty("locationType")
   @JsonDeserialize(using=CFStereotypeToStringDeserializer.class)
   public Stereotype getLocationTypeStereotype() {
        return locationType;
    }
	
	/**
	 * Sets the value of the locationType property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setLocationType(String value) {
		// This updates the existing Stereotype in place, keeping its typeTable.
		this.locationType.setValue(value);
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the description property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the value of the description property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * Gets the value of the location property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * Sets the value of the location property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setLocation(String value) {
		this.location = value;
	}

	/**
	 * Gets the value of the parentLocationId property.
	 * 
	 * @return possible object is {@link Long }
	 * 
	 */
    @JsonSerialize(using=CFIdSerializer.class)
	public Long getParentLocationId() {
		// This uses the same id serializer as locationId but has no NON_NULL rule, so this class
		// does not drop it from JSON when null.
		return parentLocationId;
	}

	/**
	 * Sets the value of the parentLocationId property.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 * 
	 */
    @JsonDeserialize(using=CFIdDeserializer.class)
	public void setParentLocationId(Long value) {
		this.parentLocationId = value;
	}

	/**
	 * Gets the value of the startTimeStamp property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getStartTimeStamp() {
		return startTimeStamp;
	}

	/**
	 * Sets the value of the startTimeStamp property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setStartTimeStamp(String value) {
		this.startTimeStamp = value;
	}

	/**
	 * Gets the value of the endTimeStamp property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getEndTimeStamp() {
		return endTimeStamp;
	}

	/**
	 * Sets the value of the endTimeStamp property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setEndTimeStamp(String value) {
		this.endTimeStamp = value;
	}

	/**
	 * Gets the value of the streetAddress property.
	 * 
	 * @return possible object is {@link StreetAddress }
	 * 
	 */
	public StreetAddress getStreetAddress() {
		return streetAddress;
	}

	/**
	 * Sets the value of the streetAddress property.
	 * 
	 * @param value
	 *            allowed object is {@link StreetAddress }
	 * 
	 */
	public void setStreetAddress(StreetAddress value) {
		this.streetAddress = value;
	}

	/**
	 * Gets the value of the properties property.
	 * 
	 * @return possible object is {@link Properties }
	 * 
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * Sets the value of the properties property.
	 * 
	 * @param value
	 *            allowed object is {@link Properties }
	 * 
	 */
	public void setProperties(Properties value) {
		this.properties = value;
	}

}
