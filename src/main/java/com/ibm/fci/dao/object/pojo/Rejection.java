package com.ibm.fci.dao.object.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.annotations.VariableValue;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Rejection complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Rejection", propOrder = {
	    "rejectionId",
		"type",
	    "timestamp",
	    "details"
})
public class Rejection {
	public static final String COPYRIGHT =  "\n\nLicensed Materials - Property of Sample Vendor\n\n" +
	   		                                 "Sample Vendor Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
	                                         "Sample Vendor Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
	                                         "(C) Copyright Sample Vendor Inc. " + "2017, 2018" + "  All Rights Reserved\n\n" +
	                                         "US Government Users Restricted Rights - Use, duplication or\n" +
	                                         "disclosure restricted by GSA ADP Schedule Contract with\n" +
	                                         "Sample Vendor Inc.\n\n";
	
    // This is a primitive long, so an unset id reads as 0 and is always present in XML, unlike the
    // boxed Long id on the role party.
    @VariableValue
    @XmlElement(name = "RejectionId")
    private long rejectionId;
    // XML carries the whole Stereotype under "Type"; the accessors expose only its value as a
    // String.
    @XmlElement(name = "Type")
    private Stereotype type;
    @VariableValue
    @XmlElement(name = "Timestamp")
    private String timestamp;
    @XmlElement(name = "Details")
    private String details;
    
    
    public @JsonSerialize(using=CFIdSerializer.class) long getRejectionId() {
		return rejectionId;
	}

	public @JsonDeserialize(using=CFIdDeserializer.class) void setRejectionId(long rejectionId) {
		this.rejectionId = rejectionId;
	}

    public String getType() {
        // Returns only the stereotype value, or null when no type has been set.
        return type == null ? null : type.getValue();
    }
    // JSON output names the Stereotype "Type", the same capitalised name the setter reads.
    public @JsonProperty("Type") Stereotype getTypeStereotype() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param inputType
     *     allowed object is
     *     {@link String }
     *     
     */
    public @JsonProperty("Type") @JsonDeserialize(using=CFStereotypeToStringDeserializer.class) void setType(String inputType) {
		// A null input leaves the current type unchanged. Otherwise the value is wrapped in a new
		// Stereotype tagged with the payment instrument rejection lookup type.
		if (inputType != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.PAYMENT_INSTRUMENT_REJECTION_TYPE);
			st.setValue(inputType);
			this.type = st;
		}
    }

    /**
     * Gets the value of the Timestamp property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the value of the Timestamp property.
     * 
     * @param inputTimestamp
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTimestamp(String inputTimestamp) {
        this.timestamp = inputTimestamp;
    }

    /**
     * Gets the value of the details property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDetails() {
        return details;
    }

    /**
     * Sets the value of the details property.
     * 
     * @param inputRejectionDetails
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDetails(String inputRejectionDetails) {
        this.details = inputRejectionDetails;
    }

}
