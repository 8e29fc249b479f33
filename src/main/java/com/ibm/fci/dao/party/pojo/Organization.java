/*
 * Holds the organization-specific details of a party: tax id, established and dissolved dates,
 * organization type, description and an org-unit flag. XML writes the fields directly in propOrder
 * order. The organization type is the only stereotype-backed value, read through a null-safe
 * string getter and a getter that exposes the stereotype. It is set through a string setter that
 * wraps non-null input.
 */
package com.ibm.fci.dao.party.pojo;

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
@XmlType(name = "Organization", propOrder = {
    "taxId", 
    "establishedDate", 
    "organizationType", 
    "dissolvedDate", 
    "description", 
    "isOrgUnit"
})
public class Organization {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Risk Suite PID 5900-A0H\n\nAcme Risk Suite, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";
	
	@XmlElement(name = "TaxId")
	private String taxId;
	@XmlElement(name = "EstablishedDate")
	private String establishedDate;
	// Null until setOrganizationType receives a non-null string; the lookup type is
	// ORGANIZATION_TYPE.
	@XmlElement(name = "OrganizationType")
	private Stereotype organizationType;
	@XmlElement(name = "DissolvedDate")
	private String dissolvedDate;
	@XmlElement(name = "Description")
	private String description;
	@XmlElement(name = "IsOrgUnit")
	private Boolean isOrgUnit;
	
	public String getTaxId() {
		return this.taxId;
	}
	
	public void setTaxId(String inputTaxId) {
		this.taxId = inputTaxId;
	}
	
	// Returns the raw EstablishedDate string without parsing it. JSON sees it as
	// establishedTimestamp.
	public String getEstablishedTimestamp() {
		return this.establishedDate;
	}
	
	public void setEstablishedTimestamp(String inputDate) {
		this.establishedDate = inputDate;
	}
	
	public String getOrganizationType() {
		return this.organizationType == null ? null : this.organizationType.getValue();
	}
	
	@JsonProperty("organizationType")
	public Stereotype getOrganizationTypeStereotype() {
		return this.organizationType;
	}
	
	// Null input is ignored, so the type cannot be cleared through this setter. Each non-null call
	// swaps in a new stereotype instead of changing the old one.
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setOrganizationType(String inputType) {
        if (inputType != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.ORGANIZATION_TYPE);
			st.setValue(inputType);
			this.organizationType = st;
		}
	}
	
	public String getDissolvedTimestamp() {
		return this.dissolvedDate;
	}
	
	public void setDissolvedTimestamp(String inputDisDate) {
		this.dissolvedDate = inputDisDate;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public void setDescription(String inputDescription) {
		this.description = inputDescription;
	}
	
	// Returns a Boolean wrapper that may be null, so it is not safe to unbox without a check.
	public Boolean getIsOrgUnit() {
		return this.isOrgUnit;
	}
	
	public void setIsOrgUnit(Boolean inputOrgUnit) {
		this.isOrgUnit = inputOrgUnit;
	}
}
