package com.ibm.fci.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.fci.dao.common.pojo.AddressReferences;
import com.ibm.fci.dao.common.pojo.Contact;
import com.ibm.fci.dao.common.pojo.ObjectRoles;
import com.ibm.fci.dao.common.pojo.Properties;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Person", propOrder = { "remoteKey", "remoteSystemName", "type", "registeredNumber", "title", "familyName", "givenName",
   "middleName", "alias", "generation", "maidenName", "legalName", "addresses", "gender", "birthDate", "deathDate", "maritalStatus",
   "nationality", "citizenship", "birthCountry", "driverLicense", "driverLicenseState", "governmentProvidedIdentifier",
   "governmentProvidedType", "professionalLicense", "professionalLicenseType", "phone1", "phone2", "phone3", "phone4", "phone5",
   "email1", "email2", "email3", "properties", "accountRoles", "eventRoles", "transactionRoles", "partyRoles",
   "physicalObjectRoles" })
@XmlRootElement(name = "Person")
public class Person {
  protected String                remoteKey;
  protected String                remoteSystemName;
  protected Stereotype            type;
  protected String                registeredNumber;
  protected String                title;
  protected String                familyName;
  protected String                givenName;
  protected String                middleName;
  protected String                alias;
  protected String                generation;
  protected String                maidenName;
  protected String                legalName;
  protected AddressReferences     addresses;
  protected Stereotype            gender;
  protected String                birthDate;
  protected String                deathDate;
  protected Stereotype            maritalStatus;
  protected String                nationality;
  protected String                citizenship;
  protected String                birthCountry;
  protected String                driverLicense;
  protected String                driverLicenseState;
  protected String                governmentProvidedIdentifier;
  protected Stereotype            governmentProvidedType;
  protected String                professionalLicense;
  protected Stereotype            professionalLicenseType;
  protected Contact               phone1;
  protected Contact               phone2;
  protected Contact               phone3;
  protected Contact               phone4;
  protected Contact               phone5;
  protected Contact               email1;
  protected Contact               email2;
  protected Contact               email3;
  protected Properties            properties;
  protected ObjectRoles           accountRoles;
  protected ObjectRoles           eventRoles;
  protected ObjectRoles           transactionRoles;
  protected ObjectRoles           partyRoles;
  protected ObjectRoles           physicalObjectRoles;

  /**
   * Gets the value of the remoteKey property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getRemoteKey() {
    return remoteKey;
  }

  /**
   * Sets the value of the remoteKey property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setRemoteKey(String value) {
    this.remoteKey = value;
  }

  /**
   * Gets the value of the remoteSystemName property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getRemoteSystemName() {
    return remoteSystemName;
  }

  /**
   * Sets the value of the remoteSystemName property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setRemoteSystemName(String value) {
    this.remoteSystemName = value;
  }

  /**
   * Gets the value of the type property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getType() {
    return (type == null) ? null : type.getValue();
  }

  @JsonProperty("type")
  public Stereotype getTypeStereotype() {
    return type;
  }

  /**
   * Sets the value of the type property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setType(String value) {
    if (value != null) {
      Stereotype st = new Stereotype(StereotypeLookupType.PARTY_TYPE);
      st.setValue(value);
      this.type = st;
    }
  }

  /**
   * Gets the value of the registeredNumber property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getRegisteredNumber() {
    return registeredNumber;
  }

  /**
   * Sets the value of the registeredNumber property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setRegisteredNumber(String value) {
    this.registeredNumber = value;
  }

  /**
   * Gets the value of the title property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getTitle() {
    return title;
  }

  /**
   * Sets the value of the title property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setTitle(String value) {
    this.title = value;
  }

  /**
   * Gets the value of the familyName property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getFamilyName() {
    return familyName;
  }

  /**
   * Sets the value of the familyName property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setFamilyName(String value) {
    this.familyName = value;
  }

  /**
   * Gets the value of the givenName property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getGivenName() {
    return givenName;
  }

  /**
   * Sets the value of the givenName property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setGivenName(String value) {
    this.givenName = value;
  }

  /**
   * Gets the value of the middleName property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getMiddleName() {
    return middleName;
  }

  /**
   * Sets the value of the middleName property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setMiddleName(String value) {
    this.middleName = value;
  }

  /**
   * Gets the value of the alias property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getAlias() {
    return alias;
  }

  /**
   * Sets the value of the alias property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setAlias(String value) {
    this.alias = value;
  }

  /**
   * Gets the value of the generation property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getGeneration() {
    return generation;
  }

  /**
   * Sets the value of the generation property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setGeneration(String value) {
    this.generation = value;
  }

  /**
   * Gets the value of the maidenName property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getMaidenName() {
    return maidenName;
  }

  /**
   * Sets the value of the maidenName property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setMaidenName(String value) {
    this.maidenName = value;
  }

  /**
   * Gets the value of the legalName property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getLegalName() {
    return legalName;
  }

  /**
   * Sets the value of the legalName property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setLegalName(String value) {
    this.legalName = value;
  }

  /**
   * Gets the value of the addresses property.
   * 
   * @return possible object is {@link AddressReferences }
   * 
   */
  public AddressReferences getAddresses() {
    return addresses;
  }

  /**
   * Sets the value of the addresses property.
   * 
   * @param value
   *          allowed object is {@link AddressReferences }
   * 
   */
  public void setAddresses(AddressReferences value) {
    this.addresses = value;
  }

  /**
   * Gets the value of the gender property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getGender() {
    return (gender == null) ? null : gender.getValue();
  }

  @JsonProperty("gender")
  public Stereotype getGenderStereotype() {
    return gender;
  }

  /**
   * Sets the value of the gender property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setGender(String value) {
    if (value != null) {
      Stereotype st = new Stereotype(StereotypeLookupType.GENDER);
      st.setValue(value);
      this.gender = st;
    }
  }

  /**
   * Gets the value of the birthDate property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getBirthDate() {
    return birthDate;
  }

  /**
   * Sets the value of the birthDate property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setBirthDate(String value) {
    this.birthDate = value;
  }

  /**
   * Gets the value of the deathDate property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getDeathDate() {
    return deathDate;
  }

  /**
   * Sets the value of the deathDate property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setDeathDate(String value) {
    this.deathDate = value;
  }

  /**
   * Gets the value of the maritalStatus property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getMaritalStatus() {
    return (maritalStatus == null) ? null : maritalStatus.getValue();
  }

  @JsonProperty("maritalStatus")
  public Stereotype getMaritalStatusStereotype() {
    return maritalStatus;
  }

  /**
   * Sets the value of the maritalStatus property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setMaritalStatus(String value) {
    if (value != null) {
      Stereotype st = new Stereotype(StereotypeLookupType.MARITAL_STATUS);
      st.setValue(value);
      this.maritalStatus = st;
    }
  }

  /**
   * Gets the value of the nationality property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getNationality() {
    return nationality;
  }

  /**
   * Sets the value of the nationality property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setNationality(String value) {
    this.nationality = value;
  }

  /**
   * Gets the value of the citizenship property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getCitizenship() {
    return citizenship;
  }

  /**
   * Sets the value of the citizenship property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setCitizenship(String value) {
    this.citizenship = value;
  }

  /**
   * Gets the value of the birthCountry property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getBirthCountry() {
    return birthCountry;
  }

  /**
   * Sets the value of the birthCountry property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setBirthCountry(String value) {
    this.birthCountry = value;
  }

  /**
   * Gets the value of the driverLicense property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getDriverLicense() {
    return driverLicense;
  }

  /**
   * Sets the value of the driverLicense property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setDriverLicense(String value) {
    this.driverLicense = value;
  }

  /**
   * Gets the value of the driverLicenseState property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getDriverLicenseState() {
    return driverLicenseState;
  }

  /**
   * Sets the value of the driverLicenseState property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setDriverLicenseState(String value) {
    this.driverLicenseState = value;
  }

  /**
   * Gets the value of the governmentProvidedIdentifier property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getGovernmentProvidedIdentifier() {
    return governmentProvidedIdentifier;
  }

  /**
   * Sets the value of the governmentProvidedIdentifier property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setGovernmentProvidedIdentifier(String value) {
    this.governmentProvidedIdentifier = value;
  }

  /**
   * Gets the value of the governmentProvidedType property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getGovernmentProvidedType() {
    return (governmentProvidedType == null) ? null : governmentProvidedType.getValue();
  }

  @JsonProperty("governmentProvidedType")
  public Stereotype getGovernmentProvidedTypeStereotype() {
    return governmentProvidedType;
  }

  /**
   * Sets the value of the governmentProvidedType property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setGovernmentProvidedType(String value) {
    if (value != null) {
      Stereotype st = new Stereotype(StereotypeLookupType.IDENTIFICATION_TYPE);
      st.setValue(value);
      this.governmentProvidedType = st;
    }
  }

  /**
   * Gets the value of the professionalLicense property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getProfessionalLicense() {
    return professionalLicense;
  }

  /**
   * Sets the value of the professionalLicense property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setProfessionalLicense(String value) {
    this.professionalLicense = value;
  }

  /**
   * Gets the value of the professionalLicenseType property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getProfessionalLicenseType() {
    return (professionalLicenseType == null) ? null : professionalLicenseType.getValue();
  }

  @JsonProperty("professionalLicenseType")
  public Stereotype getProfessionalLicenseTypeStereotype() {
    return professionalLicenseType;
  }

  /**
   * Sets the value of the professionalLicenseType property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setProfessionalLicenseType(String value) {
    if (value != null) {
      Stereotype st = new Stereotype(StereotypeLookupType.IDENTIFICATION_TYPE);
      st.setValue(value);
      this.professionalLicenseType = st;
    }
  }

  /**
   * Gets the value of the phone1 property.
   * 
   * @return possible object is {@link Contact }
   * 
   */
  public Contact getPhone1() {
    return phone1;
  }

  /**
   * Sets the value of the phone1 property.
   * 
   * @param value
   *          allowed object is {@link Contact }
   * 
   */
  public void setPhone1(Contact value) {
    this.phone1 = value;
  }

  /**
   * Gets the value of the phone2 property.
   * 
   * @return possible object is {@link Contact }
   * 
   */
  public Contact getPhone2() {
    return phone2;
  }

  /**
   * Sets the value of the phone2 property.
   * 
   * @param value
   *          allowed object is {@link Contact }
   * 
   */
  public void setPhone2(Contact value) {
    this.phone2 = value;
  }

  /**
   * Gets the value of the phone3 property.
   * 
   * @return possible object is {@link Contact }
   * 
   */
  public Contact getPhone3() {
    return phone3;
  }

  /**
   * Sets the value of the phone3 property.
   * 
   * @param value
   *          allowed object is {@link Contact }
   * 
   */
  public void setPhone3(Contact value) {
    this.phone3 = value;
  }

  /**
   * Gets the value of the phone4 property.
   * 
   * @return possible object is {@link Contact }
   * 
   */
  public Contact getPhone4() {
    return phone4;
  }

  /**
   * Sets the value of the phone4 property.
   * 
   * @param value
   *          allowed object is {@link Contact }
   * 
   */
  public void setPhone4(Contact value) {
    this.phone4 = value;
  }

  /**
   * Gets the value of the phone5 property.
   * 
   * @return possible object is {@link Contact }
   * 
   */
  public Contact getPhone5() {
    return phone5;
  }

  /**
   * Sets the value of the phone5 property.
   * 
   * @param value
   *          allowed object is {@link Contact }
   * 
   */
  public void setPhone5(Contact value) {
    this.phone5 = value;
  }

  /**
   * Gets the value of the email1 property.
   * 
   * @return possible object is {@link Contact }
   * 
   */
  public Contact getEmail1() {
    return email1;
  }

  /**
   * Sets the value of the email1 property.
   * 
   * @param value
   *          allowed object is {@link Contact }
   * 
   */
  public void setEmail1(Contact value) {
    this.email1 = value;
  }

  /**
   * Gets the value of the email2 property.
   * 
   * @return possible object is {@link Contact }
   * 
   */
  public Contact getEmail2() {
    return email2;
  }

  /**
   * Sets the value of the email2 property.
   * 
   * @param value
   *          allowed object is {@link Contact }
   * 
   */
  public void setEmail2(Contact value) {
    this.email2 = value;
  }

  /**
   * Gets the value of the email3 property.
   * 
   * @return possible object is {@link Contact }
   * 
   */
  public Contact getEmail3() {
    return email3;
  }

  /**
   * Sets the value of the email3 property.
   * 
   * @param value
   *          allowed object is {@link Contact }
   * 
   */
  public void setEmail3(Contact value) {
    this.email3 = value;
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
   *          allowed object is {@link Properties }
   * 
   */
  public void setProperties(Properties value) {
    this.properties = value;
  }

  /**
   * Gets the value of the accountRoles property.
   * 
   * @return possible object is {@link ObjectRoles }
   * 
   */
  public ObjectRoles getAccountRoles() {
    return accountRoles;
  }

  /**
   * Sets the value of the accountRoles property.
   * 
   * @param value
   *          allowed object is {@link ObjectRoles }
   * 
   */
  public void setAccountRoles(ObjectRoles value) {
    this.accountRoles = value;
  }

  /**
   * Gets the value of the eventRoles property.
   * 
   * @return possible object is {@link ObjectRoles }
   * 
   */
  public ObjectRoles getEventRoles() {
    return eventRoles;
  }

  /**
   * Sets the value of the eventRoles property.
   * 
   * @param value
   *          allowed object is {@link ObjectRoles }
   * 
   */
  public void setEventRoles(ObjectRoles value) {
    this.eventRoles = value;
  }

  /**
   * Gets the value of the transactionRoles property.
   * 
   * @return possible object is {@link ObjectRoles }
   * 
   */
  public ObjectRoles getTransactionRoles() {
    return transactionRoles;
  }

  /**
   * Sets the value of the transactionRoles property.
   * 
   * @param value
   *          allowed object is {@link ObjectRoles }
   * 
   */
  public void setTransactionRoles(ObjectRoles value) {
    this.transactionRoles = value;
  }

  /**
   * Gets the value of the partyRoles property.
   * 
   * @return possible object is {@link ObjectRoles }
   * 
   */
  public ObjectRoles getPartyRoles() {
    return partyRoles;
  }

  /**
   * Sets the value of the partyRoles property.
   * 
   * @param value
   *          allowed object is {@link ObjectRoles }
   * 
   */
  public void setPartyRoles(ObjectRoles value) {
    this.partyRoles = value;
  }

  /**
   * Gets the value of the physicalObjectRoles property.
   * 
   * @return possible object is {@link ObjectRoles }
   * 
   */
  public ObjectRoles getPhysicalObjectRoles() {
    return physicalObjectRoles;
  }

  /**
   * Sets the value of the physicalObjectRoles property.
   * 
   * @param value
   *          allowed object is {@link ObjectRoles }
   * 
   */
  public void setPhysicalObjectRoles(ObjectRoles value) {
    this.physicalObjectRoles = value;
  }

}
