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
 */
@XmlRootElement(name = "Organization")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Organization", propOrder = {
    "remoteKey",
    "remoteSystemName",
    "type",
    "registeredNumber",
    "tradingName",
    "addresses",
    "phone1",
    "phone2",
    "phone3",
    "phone4",
    "phone5",
    "email1",
    "email2",
    "email3",
    "taxIdentificationID",
    "properties",
    "accountRoles",
    "eventRoles",
    "transactionRoles",
    "partyRoles",
    "physicalObjectRoles",
    "isActive",
    "name",
    "legalName",
    "countryOfResidency",
    "countryOfIncorporation"
})
public class Organization {
	protected String remoteKey;
    protected String remoteSystemName;
    // Stored as a Stereotype tied to PARTY_TYPE, while getType and setType deal only in its String
    // value.
    protected Stereotype type;
    protected String registeredNumber;
    protected String tradingName;
    protected AddressReferences addresses;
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
    protected String taxIdentificationID;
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
    protected String name;
    protected String legalName;
    protected String countryOfResidency;
    protected String countryOfIncorporation;
    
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
     * @return possible object is String
	 */
    public String getRemoteSystemName() {
        return remoteSystemName;
    }

    /**
     * Sets the value of the remoteSystemName property.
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
    
    /**
     * Gets the value of the registeredNumber property.
     * @return possible object is String
	 */
    public String getRegisteredNumber() {
        return registeredNumber;
    }

    /**
     * Sets the value of the registeredNumber property.
     * @param value allowed object is String
     */
    public void setRegisteredNumber(String value) {
        this.registeredNumber = value;
    }

    /**
     * Gets the value of the tradingName property.
     * @return possible object is String
	 */
    public String getTradingName() {
        return tradingName;
    }

    /**
     * Sets the value of the tradingName property.
     * @param value allowed object is String
	 */
    public void setTradingName(String value) {
        this.tradingName = value;
    }

    /**
     * Gets the value of the addresses property.
     * @return possible object is AddressReferences
	 */
    public AddressReferences getAddresses() {
        return addresses;
    }

    /**
     * Sets the value of the addresses property.
     * @param value allowed object is AddressReferences
	 */
    public void setAddresses(AddressReferences value) {
        this.addresses = value;
    }

    /**
     * Gets the value of the phone1 property.
     * @return possible object is String
	 */
    public String getPhone1() {
        return phone1;
    }

    /**
     * Sets the value of the phone1 property.
     * @param value allowed object is String
	 */
    public void setPhone1(String value) {
        this.phone1 = value;
    }

    /**
     * Gets the value of the phone2 property.
     * @return possible object is String
	 */
    public String getPhone2() {
        return phone2;
    }

    /**
     * Sets the value of the phone2 property.
     * @param value allowed object is String
	 */
    public void setPhone2(String value) {
        this.phone2 = value;
    }

    /**
     * Gets the value of the phone3 property.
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

    /**
     * Gets the value of the phone4 property.
     * @return possible object is String
	 */
    public String getPhone4() {
        return phone4;
    }

    /**
     * Sets the value of the phone4 property.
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

    /** Sets the value of the phone5 property.
     * @param value allowed object is String
	 */
    public void setPhone5(String value) {
        this.phone5 = value;
    }

    /** Gets the value of the email1 property.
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

    /**
     * Gets the value of the email2 property.
     * @return possible object is String
	 */
    public String getEmail2() {
        return email2;
    }

    /**
     * Sets the value of the email2 property.
     * @param value allowed object is String
	 */
    public void setEmail2(String value) {
        this.email2 = value;
    }

    /**
     * Gets the value of the email3 property.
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

    /**
     * Gets the value of the taxIdentificationID property.
     * @return possible object is String
	 */
    public String getTaxIdentificationID() {
        return taxIdentificationID;
    }

    /** Sets the value of the taxIdentificationID property.
     * @param value allowed object is String
	 */
    public void setTaxIdentificationID(String value) {
        this.taxIdentificationID = value;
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

    /**Gets the value of the accountRoles property.
     * @return possible object is ObjectRoles
	 */
    public ObjectRoles getAccountRoles() {
        return accountRoles;
    }

    /**Sets the value of the accountRoles property.
     * @param value allowed object is ObjectRoles
	 */
    public void setAccountRoles(ObjectRoles value) {
        this.accountRoles = value;
    }

    /** Gets the value of the eventRoles property.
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

    /** Gets the value of the transactionRoles property.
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

    /** Sets the value of the partyRoles property.
     * @param value allowed object is ObjectRoles
	 */
    public void setPartyRoles(ObjectRoles value) {
        this.partyRoles = value;
    }

    /** Gets the value of the physicalObjectRoles property.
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

    /** Gets the value of the isActive property.
     * @return possible object is Integer
     */
    public Integer getIsActive(){
        return isActive;
    }
    
    /**Sets the value of the isActive property.
     * @param isActive possible object is Integer
     */
    public void setIsActive(Integer isActive){
         this.isActive = isActive;
    }

    /**Gets the value of the name property.
     * @return possible object is String
	 */
   public String getName() {
        return name;
    }

    /**Sets the value of the name property.
     * @param value allowed object is String
	 */
    public void setName(String value) {
        this.name = value;
    }

    /** Gets the value of the legalName property.
     * @return possible object is String
	 */
    public String getLegalName() {
        return legalName;
    }

    /** Sets the value of the legalName property.
     * @param value allowed object is String
	 */
    public void setLegalName(String value) {
        this.legalName = value;
    }

    /** Gets the value of the countryOfResidency property.
     * @return possible object is String
	 */
    public String getCountryOfResidency() {
        return countryOfResidency;
    }

    /** Sets the value of the countryOfResidency property.
     * @param value allowed object is String
     */
    public void setCountryOfResidency(String value) {
        this.countryOfResidency = value;
    }

    /**Gets the value of the countryOfIncorporation property.
     * @return possible object is String
	 */
    public String getCountryOfIncorporation() {
        return countryOfIncorporation;
    }

    /** Sets the value of the countryOfIncorporation property.
     * @param value allowed object is String
	 */
    public void setCountryOfIncorporation(String value) {
        this.countryOfIncorporation = value;
    }
}
