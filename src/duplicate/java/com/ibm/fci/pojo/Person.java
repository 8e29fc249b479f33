package com.ibm.fci.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.fci.dao.common.pojo.AddressReferences;
import com.ibm.fci.dao.common.pojo.ObjectRoles;
import com.ibm.fci.dao.common.pojo.Properties;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB reads and writes the fields directly, and propOrder fixes the XML element order. Every
 * mapped field must be listed there, so a new field needs an entry in propOrder or binding fails.
 * Unlike Organization there is no name field; names are split into title, first, middle, last,
 * maiden and legal parts.
 */
@XmlRootElement(name = "Person")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Person", propOrder = {
    "remoteKey",
    "remoteSystemName",
    "type",
    "registeredNumber",
    "title",
    "firstName",
    "lastName",
    "middleName",
    "alias",
    "generation",
    "maidenName",
    "legalName",
    "addresses",
    "gender",
    "birthDate",
    "deathDate",
    "maritalStatus",
    "nationality",
    "citizenship",
    "birthCountry",
    "driverLicense",
    "driverLicenseState",
    "governmentProvidedIdentifier",
    "governmentProvidedType",
    "professionalLicense",
    "professionalLicenseType",
    "phone1",
    "phone2",
    "phone3",
    "phone4",
    "phone5",
    "email1",
    "email2",
    "email3",   
    "properties",
    "accountRoles",
    "eventRoles",
    "transactionRoles",
    "partyRoles",
    "physicalObjectRoles",
    "isActive"
})
public class Person {
	protected String remoteKey;
    protected String remoteSystemName;
    // Stored as a Stereotype tied to PARTY_TYPE, the same lookup type Organization uses, while
    // getType and setType deal only in its String value.
    protected Stereotype type;
    protected String registeredNumber;
    protected String title;
    protected String firstName;
    protected String lastName;
    protected String middleName;
    protected String alias;
    protected String generation;
    protected String maidenName;
    protected String legalName;
    protected AddressReferences addresses;
    protected String gender;
    // Birth and death dates are plain Strings. No format, and no order between the two, is checked
    // here.
    protected String birthDate;
    protected String deathDate;
    protected String maritalStatus;
    protected String nationality;
    protected String citizenship;
    protected String birthCountry;
    // The licence number and its issuing state are separate fields and are not checked against
    // each other.
    protected String driverLicense;
    protected String driverLicenseState;
    // Pairs with governmentProvidedType. The type setter ignores null but this field's setter does
    // not, so the identifier can be cleared while its type stays.
    protected String governmentProvidedIdentifier;
    protected String governmentProvidedType;
    protected String professionalLicense;
    protected String professionalLicenseType;
    // Up to five phones and three emails are kept as flat fields rather than a list, and each may
    // be null on its own.
    protected String phone1;
    protected String phone2;
    protected String phone3;
    protected String phone4;
    protected String phone5;
    protected String email1;
    protected String email2;
    protected String email3;
    // This is the Properties type from the dao common pojo package, not java.util.Properties.
    protected Properties properties;
    // One ObjectRoles per kind of related object. Each is set on its own and may be null.
    protected ObjectRoles accountRoles;
    protected ObjectRoles eventRoles;
    protected ObjectRoles transactionRoles;
    protected ObjectRoles partyRoles;
    protected ObjectRoles physicalObjectRoles;
    // Boxed, so it may be null; unboxing it without a check throws NullPointerException.
    protected Integer isActive;
   
    /**
     * Gets the value of the remoteKey property.
     * @return possible object is String
	 */
    public String getRemoteKey() {
        return remoteKey;
    }
    
    /**
     * Sets the value of the remoteKey property.
     * @param value allowed object is String
     */
    public void setRemoteKey(String value) {
        this.remoteKey = value;
    }

    /**
     * Gets the value of the remoteSystemName property.
     *@return possible object is String
	 */
    public String getRemoteSystemName() {
        return remoteSystemName;
    }

    /** Sets the value of the remoteSystemName property.
     * @param value allowed object is String
	 */
    public void setRemoteSystemName(String value) {
        this.remoteSystemName = value;
    }

    /**
     * Gets the value of the type property.
     * @return possible object is String
	 */
    public String getType() {
    	// Unwraps the Stereotype; gives null when no type was ever set.
    	if (type == null)
    		return null;
    	
    	return type.getValue();
    }

    // Jackson takes this annotated getter for the "type" property, so JSON carries the whole
    // Stereotype rather than the String from getType.
    @JsonProperty("type")
    public Stereotype getTypeStereotype() {
    	return type;
    }
    
    /**
     * Sets the value of the type property.
     * @param value allowed object is String
	 */
    public void setType(String value) {
    	// A null value is ignored, so this setter cannot clear a type once set. Each non-null call
    	// replaces the Stereotype with a new PARTY_TYPE one that holds only the value.
    	if (value != null) {
	    	Stereotype st = new Stereotype(StereotypeLookupType.PARTY_TYPE);
	    	st.setValue(value);
	    	type = st;
    	}
    }

    /** Gets the value of the registeredNumber property.
     * @return possible object is String
     */
    public String getRegisteredNumber() {
        return registeredNumber;
    }

    /** Sets the value of the registeredNumber property.
     * @param value allowed object is String
	 */
    public void setRegisteredNumber(String value) {
        this.registeredNumber = value;
    }

    /** Gets the value of the title property.
     * @return possible object is String
	 */
    public String getTitle() {
        return title;
    }

    /** Sets the value of the title property.
     * @param value allowed object is String
	 */
    public void setTitle(String value) {
        this.title = value;
    }

    /** Gets the value of the firstName property.
     * @return possible object is String
	 */
    public String getFirstName() {
        return firstName;
    }

    /** Sets the value of the firstName property.
     * @param value allowed object is String
     */
    public void setFirstName(String value) {
        this.firstName = value;
    }

    /** Gets the value of the lastName property.
     * @return possible object is String
	 */
    public String getLastName() {
        return lastName;
    }


    /** Sets the value of the lastName property.
     * @param value allowed object is String
	 */
    public void setLastName(String value) {
        this.lastName = value;
    }

    /** Gets the value of the middleName property.
     * @return possible object is String
	 */
    public String getMiddleName() {
        return middleName;
    }

    /**Sets the value of the middleName property.
     * @param value allowed object is String
	 */
    public void setMiddleName(String value) {
        this.middleName = value;
    }

    /** Gets the value of the alias property.
     * @return possible object is String
	 */
    public String getAlias() {
        return alias;
    }

    /** Sets the value of the alias property.
     * @param value allowed object is String
	 */
    public void setAlias(String value) {
        this.alias = value;
    }

    /**Gets the value of the generation property.
     * @return possible object is String
	 */
    public String getGeneration() {
        return generation;
    }

    /** Sets the value of the generation property.
     * @param value allowed object is String
	 */
    public void setGeneration(String value) {
        this.generation = value;
    }

    /** Gets the value of the maidenName property.
     * @return possible object is String
	 */
    public String getMaidenName() {
        return maidenName;
    }

    /** Sets the value of the maidenName property.
     * @param value allowed object is String
	 */
    public void setMaidenName(String value) {
        this.maidenName = value;
    }

    /** Gets the value of the legalName property.
     * @return possible object is String
	 */
    public String getLegalName() {
        return legalName;
    }
    
    /**
     * Sets the value of the legalName property.
     * @param legalName allowed object is String
     */
    public void setLegalName(String legalName) {
        this.legalName = legalName;
    }

    /**
     * Gets the value of the addresses property.
     * @return possible object is AddressReferences
	 */
    public AddressReferences getAddresses() {
        return addresses;
    }

    /** Sets the value of the addresses property.
     * @param value allowed object is AddressReferences
	 */
    public void setAddresses(AddressReferences value) {
        this.addresses = value;
    }

    /**Gets the value of the gender property.
     * @return possible object is String
	 */
    public String getGender() {
        	// Both branches give the field as it is, so this yields null only when no gender was
        	// ever set.
        	return (gender == null) ? null : gender;
    }

    /** Sets the value of the gender property.
     * @param value allowed object is String
     */
    public void setGender(String value) {
    	// Null is ignored, so a gender once set cannot be cleared through this setter. The same
    	// rule holds for maritalStatus, governmentProvidedType and professionalLicenseType.
    	if (value != null)
    		this.gender = value;
    }

    /**Gets the value of the birthDate property.
     * @return possible object is String
	 */
    public String getBirthDate() {
        return birthDate;
    }

    
    /**
     * Sets the value of the birthDate property.
     * @param value allowed object is String
	 */
    public void setBirthDate(String value) {
        this.birthDate = value;
    }

    /** Gets the value of the deathDate property.
     * @return possible object is String
	 */
    public String getDeathDate() {
        return deathDate;
    }
    /**
     * Sets the value of the deathDate property.
     * @param value allowed object is String
	 */
    public void setDeathDate(String value) {
        this.deathDate = value;
    }

    /**Gets the value of the maritalStatus property.
     * @return possible object is String
	 */
    public String getMaritalStatus() {
            // Both branches give the field as it is; null only when never set.
            return (maritalStatus == null) ? null : maritalStatus;
    }

    /**
     * Sets the value of the maritalStatus property.
     * @param value allowed object is String
	 */
    public void setMaritalStatus(String value) {
    	// Null is ignored, so a set marital status cannot be cleared here.
    	if (value != null)
    		this.maritalStatus = value;
    }

    /**Gets the value of the nationality property.
     * @return possible object is String
	 */
    public String getNationality() {
        return nationality;
    }

    /**Sets the value of the nationality property.
     * @param value allowed object is String
	 */
    public void setNationality(String value) {
        this.nationality = value;
    }

    /**Gets the value of the citizenship property.
     * @return possible object is String
	 */
    public String getCitizenship() {
        return citizenship;
    }

    /**Sets the value of the citizenship property.
     * @param value allowed object is String
	 */
    public void setCitizenship(String value) {
        this.citizenship = value;
    }
    

    /** Gets the value of the birthCountry property.
     * @return possible object is String
	 */
    public String getBirthCountry() {
        return birthCountry;
    }

    /** Sets the value of the birthCountry property.
     * @param value allowed object is String
     */
    public void setBirthCountry(String value) {
        this.birthCountry = value;
    }

    /**Gets the value of the driverLicense property.
     * @return possible object is String
	 */
    public String getDriverLicense() {
        return driverLicense;
    }

    /** Sets the value of the driverLicense property.
     * @param value allowed object is String
	 */
    public void setDriverLicense(String value) {
        this.driverLicense = value;
    }

    /**Gets the value of the driverLicenseState property.
     * @return possible object is String
	 */
    public String getDriverLicenseState() {
        return driverLicenseState;
    }
    
    /**
     * Sets the value of the driverLicenseState property.
     * @param value allowed object is String
	 */
    public void setDriverLicenseState(String value) {
        this.driverLicenseState = value;
    }

    /** Gets the value of the governmentProvidedIdentifier property.
     * @return possible object is String
	 */
    public String getGovernmentProvidedIdentifier() {
        return governmentProvidedIdentifier;
    }

    /** Sets the value of the governmentProvidedIdentifier property.
     * @param value allowed object is String
	 */
    public void setGovernmentProvidedIdentifier(String value) {
        this.governmentProvidedIdentifier = value;
    }

    /** Gets the value of the governmentProvidedType property.
     * @return possible object is String
	 */
    public String getGovernmentProvidedType() {
       		// Both branches give the field as it is; null only when never set.
       		return (governmentProvidedType == null) ? null : governmentProvidedType ;
    }

    /** Sets the value of the governmentProvidedType property.
     * @param value allowed object is String
	 */
    public void setGovernmentProvidedType(String value) {
    	// Null is ignored, so a set type cannot be cleared here, even when the identifier itself
    	// is set back to null.
    	if (value != null)
    		this.governmentProvidedType = value;
    }

    /** Gets the value of the professionalLicense property.
     * @return possible object is String
	 */
    public String getProfessionalLicense() {
        return professionalLicense;
    }
    
    /** Sets the value of the professionalLicense property.
     * @param value allowed object is String
     */
    public void setProfessionalLicense(String value) {
        this.professionalLicense = value;
    }

    /** Gets the value of the professionalLicenseType property.
     * @return possible object is String
	 */
    public String getProfessionalLicenseType() {
        // Both branches give the field as it is; null only when never set.
        return (professionalLicenseType == null) ? null : professionalLicenseType;
    }

    /**Sets the value of the professionalLicenseType property.
     * @param value allowed object is String
	 */
    public void setProfessionalLicenseType(String value) {
    	// Null is ignored, so a set licence type cannot be cleared here, although
    	// setProfessionalLicense accepts null.
    	if (value != null)
    		this.professionalLicenseType = value;
    }

    /** Gets the value of the phone1 property.
     * @return possible object is String
	 */
    public String getPhone1() {
        return phone1;
    }

    /** Sets the value of the phone1 property.
     * @param value allowed object is String
	 */
    public void setPhone1(String value) {
        this.phone1 = value;
    }

    /**Gets the value of the phone2 property.
     * @return possible object is String
	 */
    public String getPhone2() {
        return phone2;
    }


    /** Sets the value of the phone2 property.
     * @param value allowed object is String
	 */
    public void setPhone2(String value) {
        this.phone2 = value;
    }

    /** Gets the value of the phone3 property.
     * @return possible object is String
	 */
    public String getPhone3() {
        return phone3;
    }

    /**
     * Sets the value of the phone3 property.
     * @param value allowed object is String
	 */
    public void setPhone3(String value) {
        this.phone3 = value;
    }

    /**Gets the value of the phone4 property.
     * @return possible object is String
	 */
    public String getPhone4() {
        return phone4;
    }

    /**Sets the value of the phone4 property.
     * @param value allowed object is String
	 */
    public void setPhone4(String value) {
        this.phone4 = value;
    }

    /** Gets the value of the phone5 property.
     * @return possible object is String
	 */
    public String getPhone5() {
        return phone5;
    }

    /**Sets the value of the phone5 property.
     * @param value allowed object is String
	 */
    public void setPhone5(String value) {
        this.phone5 = value;
    }

    /**Gets the value of the email1 property.
     * @return possible object is String
	 */
    public String getEmail1() {
        return email1;
    }

    /** Sets the value of the email1 property.
     * @param value allowed object is String
	 */
    public void setEmail1(String value) {
        this.email1 = value;
    }

    /** Gets the value of the email2 property.
     * @return possible object is String
     */
    public String getEmail2() {
        return email2;
    }

    /** Sets the value of the email2 property.
     * @param value allowed object is String
	 */
    public void setEmail2(String value) {
        this.email2 = value;
    }

    /** Gets the value of the email3 property.
     * @return possible object is String
	 */
    public String getEmail3() {
        return email3;
    }

    /** Sets the value of the email3 property.
     * @param value allowed object is String
	 */
    public void setEmail3(String value) {
        this.email3 = value;
    }

    /** Gets the value of the properties property.
     * @return possible object is Properties
     */
    public Properties getProperties() {
        return properties;
    }

    /**Sets the value of the properties property.
     * @param value allowed object is Properties
	 */
    public void setProperties(Properties value) {
        this.properties = value;
    }

    /**
     * Gets the value of the accountRoles property.
     * @return possible object is ObjectRoles
     */
    public ObjectRoles getAccountRoles() {
        return accountRoles;
    }

    /** Sets the value of the accountRoles property.
     * @param value allowed object is ObjectRoles
	 */
    public void setAccountRoles(ObjectRoles value) {
        this.accountRoles = value;
    }

    /**Gets the value of the eventRoles property.
     * @return possible object is ObjectRoles
	 */
    public ObjectRoles getEventRoles() {
        return eventRoles;
    }

    /** Sets the value of the eventRoles property.
     * @param value allowed object is ObjectRoles
     */
    public void setEventRoles(ObjectRoles value) {
        this.eventRoles = value;
    }

    /**Gets the value of the transactionRoles property.
     * @return possible object is ObjectRoles
	 */
    public ObjectRoles getTransactionRoles() {
        return transactionRoles;
    }
    
    /** Sets the value of the transactionRoles property.
     * @param value allowed object is ObjectRoles
	 */
    public void setTransactionRoles(ObjectRoles value) {
        this.transactionRoles = value;
    }

    /**Gets the value of the partyRoles property.
     * @return possible object is ObjectRoles
	 */
    public ObjectRoles getPartyRoles() {
        return partyRoles;
    }

    /**Sets the value of the partyRoles property.
     * @param value allowed object is ObjectRoles
	 */
    public void setPartyRoles(ObjectRoles value) {
        this.partyRoles = value;
    }

    /**Gets the value of the physicalObjectRoles property.
     * @return possible object is ObjectRoles
	 */
    public ObjectRoles getPhysicalObjectRoles() {
        return physicalObjectRoles;
    }

    /** Sets the value of the physicalObjectRoles property.
     * @param value allowed object is ObjectRoles
	 */
    public void setPhysicalObjectRoles(ObjectRoles value) {
        this.physicalObjectRoles = value;
    }

    /**Gets the value of the isActive property.
     * @return possible object is Integer
	 */
    public Integer getIsActive() {
        return isActive;
    }
    /**Sets the value of the isActive property.
     * @param isActive possible object is Integer
     */
    public void setIsActive(Integer isActive) {
        this.isActive = isActive;
    }
    

 }
