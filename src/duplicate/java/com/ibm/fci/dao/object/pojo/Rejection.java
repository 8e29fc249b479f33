/*
 * Describes one rejection: a numeric id, a type held as a Stereotype, a timestamp and free-text
 * details, bound to XML by field access in that order. The type is set and read as a String but
 * stored as a Stereotype tied to the PAYMENT_INSTRUMENT_REJECTION_TYPE lookup. JSON uses the
 * capitalised name Type for both the Stereotype getter and the String setter.
 */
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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Rejection", propOrder = {
    "rejectionId",
    "type",
    "timestamp",
    "details"
})
public class Rejection{

	public static final String COPYRIGHT = 
			 "\n\nLicensed Materials - Property of IBM\n\n" + 
			 "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
			 "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
			 "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
			 "US Government Users Restricted Rights - Use, duplication or\n" + 
			 "disclosure restricted by GSA ADP Schedule Contract with\n" + 
			 "IBM Corp.\n\n";
	
	// Primitive long, so a rejection whose id was never set reports 0 rather than null.
	@VariableValue
    @XmlElement(name = "RejectionId")
	private long rejectionId;

    @XmlElement(name = "Type")
    private Stereotype type;
    
    @VariableValue
    @XmlElement(name = "Timestamp")
    private String timestamp;

    @XmlElement(name = "Details")
    private String details;

    // Jackson hands the primitive to CFIdSerializer as a boxed Long.
    @JsonSerialize(using = CFIdSerializer.class)
	public long getRejectionId() {
		return rejectionId;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setRejectionId(long rejectionId) {
		this.rejectionId = rejectionId;
	}

	// Returns only the Stereotype's value, or null when no type has been set.
	public String getType() {
		return type == null ? null : type.getValue();
	}
	
	@JsonProperty("Type")
	public Stereotype getTypeStereotype() {
		return type;
	}
	
	// Ignores null instead of clearing the type, and each non-null value gets a new Stereotype.
	// Sharing the name Type with getTypeStereotype puts JSON input and output of the type under
	// one key, with CFStereotypeToStringDeserializer supplying the String this method takes.
	@JsonProperty("Type")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setType(String inputType) {
		if(inputType != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.PAYMENT_INSTRUMENT_REJECTION_TYPE);
			st.setValue(inputType);
			this.type = st;
		}
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getDetails() {
		return details;
	}
	public void setDetails(String details) {
		this.details = details;
	}		
	
}
