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

/**
 * With FIELD access, JAXB reads and writes the fields directly in propOrder order. Every propOrder
 * entry must name an existing field, so renaming a field means updating the list too.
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
    "physicalObjectRoles"
})
public class Organization {

    protected String remoteKey;
    protected String remoteSystemName;
    // Stored as a Stereotype but exposed as a plain String through getType and setType. For XML,
    // JAXB writes the Stereotype field itself, because access is by field.
    protected Stereotype type;
    protected String registeredNumber;
    protected String tradingName;
    protected AddressReferences addresses;
    // Phones and emails are fixed slots, five and three, rather than lists. Each is null until
    // set.
    protected Contact phone1;
    protected Contact phone2;
    protected Contact phone3;
    protected Contact phone4;
    protected Contact phone5;
    protected Contact email1;
    protected Contact email2;
    protected Contact email3;
    protected String taxIdentificationID;
    // This is the project's own Properties type from the pojo package, not java.util.Properties.
    protected Properties properties;
    // Getters return the stored role objects themselves, so changes made through a returned object
    // show up in this Organization.
    protected ObjectRoles accountRoles;
    protected ObjectRoles eventRoles;
    protected ObjectRoles transactionRoles;
    protected ObjectRoles partyRoles;
    protected ObjectRoles physicalObjectRoles;

    /**
     * Gets the value of the remoteKey property.
     * 
     */
    public String getRemoteKey() {
        return remoteKey;
    }

    /**
     * Sets the value of the remoteKey property.
     * 
     */
    public void setRemoteKey(String value) {
        this.remoteKey = value;
    }

    /**
     * Gets the value of the remoteSystemName property.
     * 
     */
    public String getRemoteSystemName() {
        return remoteSystemName;
    }

    /**
     * Sets the value of the remoteSystemName property.
     * 
     */
    public void setRemoteSystemName(String value) {
        this.remoteSystemName = value;
    }

    /**
     * Gets the value of the type property.
     * 
     */
    public String getType() {
        // Returns only the stereotype's value, or null when no type has been set.
        return (type == null) ? null : type.getValue();
    }
    
    // The explicit JSON name "type" ties the whole Stereotype, not just its value, to the JSON
    // property.
    @JsonProperty("type")
    public Stereotype getTypeStereotype() {
    	return type;
    }

    /**
     * Sets the value of the type property.
     * 
     */
    public void setType(String value) {
    	// A null value is ignored, so setType(null) leaves any existing type in place. A type
    	// cannot be cleared through this setter.
    	if (value != null) {
            // Every type set here gets the PARTY_TYPE lookup and replaces the previous Stereotype
            // object as a whole.
            Stereotype st = new Stereotype(StereotypeLookupType.PARTY_TYPE);
            st.setValue(value);
            this.type = st;
    	}
    }

    /**
     * Gets the value of the registeredNumber property.
     * 
     */
    public String getRegisteredNumber() {
        return registeredNumber;
    }

    /**
     * Sets the value of the registeredNumber property.
     * 
     */
    public void setRegisteredNumber(String value) {
        this.registeredNumber = value;
    }

    /**
     * Gets the value of the tradingName property.
     * 
     */
    public String getTradingName() {
        return tradingName;
    }

    /**
     * Sets the value of the tradingName property.
     * 
     */
    public void setTradingName(String value) {
        this.tradingName = value;
    }

    /**
     * Gets the value of the addresses property.
     * 
     */
    public AddressReferences getAddresses() {
        return addresses;
    }

    /**
     * Sets the value of the addresses property.
     * 
     */
    public void setAddresses(AddressReferences value) {
        this.addresses = value;
    }

    /**
     * Gets the value of the phone1 property.
     * 
     */
    public Contact getPhone1() {
        return phone1;
    }

    /**
     * Sets the value of the phone1 property.
     * 
     */
    public void setPhone1(Contact value) {
        this.phone1 = value;
    }

    /**
     * Gets the value of the phone2 property.
     * 
     */
    public Contact getPhone2() {
        return phone2;
    }

    /**
     * Sets the value of the phone2 property.
     * 
     */
    public void setPhone2(Contact value) {
        this.phone2 = value;
    }

    /**
     * Gets the value of the phone3 property.
     * 
     */
    public Contact getPhone3() {
        return phone3;
    }

    /**
     * Sets the value of the phone3 property.
     * 
     */
    public void setPhone3(Contact value) {
        this.phone3 = value;
    }

    /**
     * Gets the value of the phone4 property.
     * 
     */
    public Contact getPhone4() {
        return phone4;
    }

    /**
     * Sets the value of the phone4 property.
     * 
     */
    public void setPhone4(Contact value) {
        this.phone4 = value;
    }

    /**
     * Gets the value of the phone5 property.
     * 
     */
    public Contact getPhone5() {
        return phone5;
    }

    /**
     * Sets the value of the phone5 property.
     * 
     */
    public void setPhone5(Contact value) {
        this.phone5 = value;
    }

    /**
     * Gets the value of the email1 property.
     * 
     */
    public Contact getEmail1() {
        return email1;
    }

    /**
     * Sets the value of the email1 property.
     * 
     */
    public void setEmail1(Contact value) {
        this.email1 = value;
    }

    /**
     * Gets the value of the email2 property.
     * 
     */
    public Contact getEmail2() {
        return email2;
    }

    /**
     * Sets the value of the email2 property.
     * 
     */
    public void setEmail2(Contact value) {
        this.email2 = value;
    }

    /**
     * Gets the value of the email3 property.
     * 
     */
    public Contact getEmail3() {
        return email3;
    }

    /**
     * Sets the value of the email3 property.
     * 
     */
    public void setEmail3(Contact value) {
        this.email3 = value;
    }

    /**
     * Gets the value of the taxIdentificationID property.
     * 
     */
    public String getTaxIdentificationID() {
        return taxIdentificationID;
    }

    /**
     * Sets the value of the taxIdentificationID property.
     * 
     */
    public void setTaxIdentificationID(String value) {
        this.taxIdentificationID = value;
    }

    /**
     * Gets the value of the properties property.
     * 
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Sets the value of the properties property.
     * 
     */
    public void setProperties(Properties value) {
        this.properties = value;
    }

    /**
     * Gets the value of the accountRoles property.
     * 
     */
    public ObjectRoles getAccountRoles() {
        return accountRoles;
    }

    /**
     * Sets the value of the accountRoles property.
     * 
     */
    public void setAccountRoles(ObjectRoles value) {
        this.accountRoles = value;
    }

    /**
     * Gets the value of the eventRoles property.
     * 
     */
    public ObjectRoles getEventRoles() {
        return eventRoles;
    }

    /**
     * Sets the value of the eventRoles property.
     * 
     */
    public void setEventRoles(ObjectRoles value) {
        this.eventRoles = value;
    }

    /**
     * Gets the value of the transactionRoles property.
     * 
     */
    public ObjectRoles getTransactionRoles() {
        return transactionRoles;
    }

    /**
     * Sets the value of the transactionRoles property.
     * 
     */
    public void setTransactionRoles(ObjectRoles value) {
        this.transactionRoles = value;
    }

    /**
     * Gets the value of the partyRoles property.
     * 
     */
    public ObjectRoles getPartyRoles() {
        return partyRoles;
    }

    /**
     * Sets the value of the partyRoles property.
     * 
     */
    public void setPartyRoles(ObjectRoles value) {
        this.partyRoles = value;
    }

    /**
     * Gets the value of the physicalObjectRoles property.
     * 
     */
    public ObjectRoles getPhysicalObjectRoles() {
        return physicalObjectRoles;
    }

    /**
     * Sets the value of the physicalObjectRoles property.
     * 
     */
    public void setPhysicalObjectRoles(ObjectRoles value) {
        this.physicalObjectRoles = value;
    }

}
