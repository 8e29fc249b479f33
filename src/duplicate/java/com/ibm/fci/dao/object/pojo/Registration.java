/*
 * Describes one registration: a type held as a Stereotype, a number, and issuance and expiry
 * timestamps, written to XML in that order by field access. Callers set and read the type as a
 * plain String. The setter wraps that String in a Stereotype tied to the
 * PHYSICAL_OBJECT_REGISTRATION_TYPE lookup, and JSON output carries the whole Stereotype under
 * registrationType.
 */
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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Registration", propOrder = {
    "type",
    "registrationNumber",
    "issuanceTimestamp",
    "expiryTimestamp"
})
public class Registration{

	public static final String COPYRIGHT = 
			 "\n\nLicensed Materials - Property of IBM\n\n" + 
			 "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
			 "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
			 "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
			 "US Government Users Restricted Rights - Use, duplication or\n" + 
			 "disclosure restricted by GSA ADP Schedule Contract with\n" + 
			 "IBM Corp.\n\n";
	
	// Stays null until setRegistrationType receives a non-null String.
	@XmlElement(name = "Type")
    private Stereotype type;
    @XmlElement(name = "RegistrationNumber")
    private String registrationNumber;
    // Both timestamps are kept as raw Strings, with no parsing or format check.
    @XmlElement(name = "IssuanceTimestamp")
    private String issuanceTimestamp;
    @XmlElement(name = "ExpiryTimestamp")
    private String expiryTimestamp;
    
	// Unwraps the stored Stereotype, returning null rather than failing when no type has been set.
	public String getRegistrationType() {
		return type == null ? null : type.getValue();
	}
	
	@JsonProperty("registrationType")
	public Stereotype getRegistrationTypeStereotype(){
		return this.type;
	}
	
	// A null argument is ignored rather than clearing the type, so once set the type cannot be
	// reset to null here. Each non-null call builds a fresh Stereotype instead of updating the old
	// one.
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setRegistrationType(String inputRegistrationType) {
		if(inputRegistrationType != null){
			Stereotype st = new Stereotype(StereotypeLookupType.PHYSICAL_OBJECT_REGISTRATION_TYPE);
			st.setValue(inputRegistrationType);
			this.type = st;
		}
	}
	public String getRegistrationNumber() {
		return registrationNumber;
	}
	public void setRegistrationNumber(String registrationNumber) {
		this.registrationNumber = registrationNumber;
	}
	public String getIssuanceTimestamp() {
		return issuanceTimestamp;
	}
	public void setIssuanceTimestamp(String issuanceTimestamp) {
		this.issuanceTimestamp = issuanceTimestamp;
	}
	public String getExpiryTimestamp() {
		return expiryTimestamp;
	}
	public void setExpiryTimestamp(String expiryTimestamp) {
		this.expiryTimestamp = expiryTimestamp;
	}
	
}
