package com.ibm.fci.dao.object.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Registration complex type.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Registration", propOrder = {
    "type",
    "registrationNumber",
    "issuanceTimestamp",
    "expiryTimestamp"
})
public class Registration {
	
	 public static final String COPYRIGHT =  "\n\nLicensed Materials - Property of Sample Vendor\n\n" +
	   		                                 "Sample Vendor Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
	                                         "Sample Vendor Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
	                                         "(C) Copyright Sample Vendor Inc. " + "2017, 2018" + "  All Rights Reserved\n\n" +
	                                         "US Government Users Restricted Rights - Use, duplication or\n" +
	                                         "disclosure restricted by GSA ADP Schedule Contract with\n" +
	                                         "Sample Vendor Inc.\n\n";

    // JAXB binds these fields directly, so XML carries the whole Stereotype under "Type". The
    // String accessors only shape the Java and JSON views.
    @XmlElement(name = "Type")
    private Stereotype type;
    @XmlElement(name = "RegistrationNumber")
    private String registrationNumber;
    // Timestamps are kept as plain strings, and no format is checked here.
    @XmlElement(name = "IssuanceTimestamp")
    private String issuanceTimestamp;
    @XmlElement(name = "ExpiryTimestamp")
    private String expiryTimestamp;

    /**
     * Gets the value of the registrationType property.
     * 
     */
    public String getRegistrationType() {
        // Returns only the stereotype value, or null when no type has been set.
        return type == null ? null : type.getValue();
    }
    // JSON output carries the whole Stereotype under "registrationType", while JSON input arrives
    // as a string through the setter below.
    public @JsonProperty("registrationType") Stereotype getRegistrationTypeStereotype() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param inputRegistrationType
     *     allowed object is
     *     {@link String }
     *     
     */
    public @JsonDeserialize(using=CFStereotypeToStringDeserializer.class) void setRegistrationType(String inputRegistrationType) {
		// A null input is ignored, so once a type is set it cannot be cleared through this setter.
		// Each non-null call replaces it with a new Stereotype of the registration lookup type.
		if (inputRegistrationType != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.PHYSICAL_OBJECT_REGISTRATION_TYPE);
			st.setValue(inputRegistrationType);
			this.type = st;
		}
    }
    
    /**
     * Gets the value of the registrationNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRegistrationNumber() {
        return registrationNumber;
    }

    /**
     * Sets the value of the registrationNumber property.
     * 
     * @param inputRegistrationNumber
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRegistrationNumber(String inputRegistrationNumber) {
        this.registrationNumber = inputRegistrationNumber;
    }

    /**
     * Gets the value of the issuanceTimestamp property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIssuanceTimestamp() {
        return issuanceTimestamp;
    }

    /**
     * Sets the value of the issuanceTimestamp property.
     * 
     * @param inputTimestamp
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIssuanceTimestamp(String inputTimestamp) {
        this.issuanceTimestamp = inputTimestamp;
    }

    /**
     * Gets the value of the expiryTimestamp property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExpiryTimestamp() {
        return expiryTimestamp;
    }

    /**
     * Sets the value of the expiryTimestamp property.
     * 
     * @param inputExpiryTimestamp
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExpiryTimestamp(String inputExpiryTimestamp) {
        this.expiryTimestamp = inputExpiryTimestamp;
    }

}
