/*
 * Holds the person-specific details of a party: gender, politically-exposed and family flags,
 * birth and death dates, smoker status, marital status, special-interest and close-associate
 * flags, employments, nationalities, citizenships and birthplace. XML writes the fields directly
 * in propOrder order. Gender, marital status and birthplace are stored as stereotypes. Each has a
 * null-safe string getter, a getter that exposes the stereotype to JSON, and a string setter. That
 * setter wraps non-null input in a new stereotype with the matching lookup type and ignores null.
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
@XmlType(name = "Individual", propOrder = {
    "gender",
    "isPolExposed",
    "pepFamilyMember",
    "birthDate",
    "deathDate",
    "isSmoker",
    "maritalStatus",
    "specialInterestPerson",
    "relativeAndCloseAssociate",
    "employments",
    "nationalities",
    "citizenships",
    "birthplace"
})
public class Individual {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Risk Suite PID 5900-A0H\n\nAcme Risk Suite, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";
	
	// Null until setGender gets a non-null value; the lookup type is GENDER.
	@XmlElement(name = "Gender")
	private Stereotype gender;
	// The flags are Boolean wrappers, so each can be null when not supplied. Unboxing one of them
	// to a boolean would then throw a NullPointerException.
	@XmlElement(name = "IsPoliticallyExposed")
	private Boolean isPolExposed;
	@XmlElement(name = "PepFamilyMember")
	private Boolean pepFamilyMember;
	// Stored as raw strings and exposed through birthTimestamp and deathTimestamp accessors, with
	// no date parsing.
	@XmlElement(name = "BirthDate")
	private String birthDate;
	@XmlElement(name = "DeathDate")
	private String deathDate;
	@XmlElement(name = "IsSmoker")
	private Boolean isSmoker;
	@XmlElement(name = "MaritalStatus")
	private Stereotype maritalStatus;
	@XmlElement(name = "specialInterestPerson")
	private Boolean specialInterestPerson;
	@XmlElement(name = "relativeAndCloseAssociate")
	private Boolean relativeAndCloseAssociate;
	@XmlElement(name = "Employments")
	private Employments employments;
	@XmlElement(name = "Nationalities")
	private Nationalities nationalities;
	@XmlElement(name = "Citizenships")
	private Citizenships citizenships;
	// Tagged COUNTRY_REGION by setBirthplace, not the NATIONALITY type used in Nationalities.
	@XmlElement(name = "Birthplace")
	private Stereotype birthplace;
	
	public String getGender() {
		return this.gender == null ? null : this.gender.getValue();
	}

	@JsonProperty("gender")
	public Stereotype getGenderStereotype() {
		return this.gender;
	}
	
	// A null gender is ignored, so a gender that is already set cannot be cleared through this
	// setter. Each non-null call replaces the stereotype with a new instance.
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setGender(String inputGender) {
        if (inputGender != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.GENDER);
			st.setValue(inputGender);
			this.gender = st;
		}
	}
	
	public Boolean getIsPolExposed() {
		return this.isPolExposed;
	}
	
	public void setIsPolExposed(Boolean inputExposed) {
		this.isPolExposed = inputExposed;
	}
	
	public Boolean getPepFamilyMember() {
		return this.pepFamilyMember;
	}
	
	public void setPepFamilyMember(Boolean inputFamMember) {
		this.pepFamilyMember = inputFamMember;
	}
	
	public String getBirthTimestamp() {
		return this.birthDate;
	}
	
	public void setBirthTimestamp(String inputBirthDate) {
		this.birthDate = inputBirthDate;
	}
	
	public String getDeathTimestamp() {
		return this.deathDate;
	}
	
	public void setDeathTimestamp(String inputDeathDate) {
		this.deathDate = inputDeathDate;
	}
	
	public Boolean getIsSmoker() {
		return this.isSmoker;
	}
	
	public void setIsSmoker(Boolean inputSmoker) {
		this.isSmoker = inputSmoker;
	}
	
	public String getMaritalStatus() {
		return this.maritalStatus == null ? null : this.maritalStatus.getValue();
	}

	@JsonProperty("maritalStatus")
	public Stereotype getMaritalStatusStereotype() {
		return this.maritalStatus;
	}
	
	// Same rules as setGender, with the MARITAL_STATUS lookup type.
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setMaritalStatus(String inputStatus) {
        if (inputStatus != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.MARITAL_STATUS);
			st.setValue(inputStatus);
			this.maritalStatus = st;
		}
	}
	
	public Boolean getSpecialInterestPerson() {
		return this.specialInterestPerson;
	}
	
	public void setSpecialInterestPerson(Boolean inputSIP) {
		this.specialInterestPerson = inputSIP;
	}
	
	public Boolean getRelativeAndCloseAssociate() {
		return this.relativeAndCloseAssociate;
	}
	
	public void setRelativeAndCloseAssociate(Boolean inputRCA) {
		this.relativeAndCloseAssociate = inputRCA;
	}
	
	// The nested wrappers are stored and returned by reference. A caller that changes a returned
	// wrapper changes this Individual.
	public Employments getEmployments() {
        return this.employments;
    }

    public void setEmployments(Employments employments) {
        this.employments = employments;
    }
	
	public Nationalities getNationalities() {
        return this.nationalities;
    }

    public void setNationalities(Nationalities inputNationalities) {
        this.nationalities = inputNationalities;
    }
	
	public Citizenships getCitizenships() {
        return this.citizenships;
    }

    public void setCitizenships(Citizenships inputCitizenships) {
        this.citizenships = inputCitizenships;
    }
	
	public String getBirthplace() {
		return this.birthplace == null ? null : this.birthplace.getValue();
	}

	@JsonProperty("birthplace")
	public Stereotype getBirthplaceStereotype() {
		return this.birthplace;
	}
	
	// Builds a COUNTRY_REGION stereotype for non-null input. For example, setBirthplace(null)
	// after setBirthplace("A") keeps "A".
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setBirthplace(String inputBplace) {
        if (inputBplace != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.COUNTRY_REGION);
			st.setValue(inputBplace);
			this.birthplace = st;
		}
	}
}
