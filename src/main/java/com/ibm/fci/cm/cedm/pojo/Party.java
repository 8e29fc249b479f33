/*
 * Holds one party record that JAXB maps to XML through its fields and Jackson maps to JSON through
 * its accessors, so each format takes its names from a different place: XML from the XmlElement
 * names on fields, JSON from JsonProperty names or bean names on methods. Type and geography are
 * stored as Stereotype objects but written through String setters, which wrap each non-null string
 * in a new Stereotype tagged with its lookup type. Nested groups such as names, addresses, roles
 * and assessments are stored and returned by reference. No accessor checks or links one field to
 * another, so related fields must be set by the caller.
 */
package com.ibm.fci.cm.cedm.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.annotations.VariableValue;
import com.ibm.fci.dao.common.pojo.AddressReferences;
import com.ibm.fci.dao.common.pojo.Annotations;
import com.ibm.fci.dao.common.pojo.CFObject;
import com.ibm.fci.dao.common.pojo.FolioReferences;
import com.ibm.fci.dao.common.pojo.FraudAssessments;
import com.ibm.fci.dao.common.pojo.GroupReferences;
import com.ibm.fci.dao.common.pojo.Locations;
import com.ibm.fci.dao.common.pojo.ObjectReferences;
import com.ibm.fci.dao.common.pojo.Properties;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.common.pojo.ValueAssessments;
import com.ibm.fci.dao.party.pojo.AccountRoles;
import com.ibm.fci.dao.party.pojo.ContactPoints;
import com.ibm.fci.dao.party.pojo.Identifications;
import com.ibm.fci.dao.party.pojo.Individual;
import com.ibm.fci.dao.party.pojo.Names;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access makes JAXB read and write the fields directly, so the XmlElement names below set
 * the XML tags and the accessors play no part in XML. XmlRootElement lets a Party be marshalled as
 * a top-level Party element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="Party")
public class Party extends CFObject {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	/**
	 * Integer rather than int, so an unset value stays null instead of 0. An XmlElement with no
	 * name takes the field name as its tag.
	 */
	@XmlElement
	private Integer partyId;
	
	/**
	 * required=true is schema metadata only: unmarshalling does not fail when the element is
	 * absent, and the field is then left null.
	 */
	@XmlElement(name = "isActive",required=true)
	private Integer isActive;

	@XmlElement(name = "ExternalRegisteredNumber")
	private String externalRegisteredNumber;

	@XmlElement(name = "ExternalSystemName")
	private String externalSystemName;

	/**
	 * Integer flag held apart from the boolean individual field below. Nothing here keeps the two
	 * in step, so a caller that sets one must also set the other.
	 */
	@XmlElement(name = "IsIndividual",required=true)
	private Integer isIndividual;

	@XmlElement
	private String partyType;

	@XmlElement(name = "SourceTimestamp")
	private Timestamp sourceTimestamp;

	@XmlElement(name = "PublishState")
	private Integer publishState;

	/**
	 * Long identifier distinct from the Integer partyId. In JSON it passes through the CF id
	 * serializer and deserializer declared on its accessors.
	 */
	@VariableValue
	@XmlElement(required = true, name = "Id")
	private Long id;

	@XmlElement(name = "RemoteKey")
	private String remoteKey;

	@XmlElement
	private Long remoteSystemId;

	@XmlElement
	private String remoteSystemName;
	
	/**
	 * Code sets it only through setType(String), which tags it with PARTY_TYPE. JAXB alone can
	 * fill it directly from the Type element.
	 */
	@XmlElement (name = "Type", required = true)
	private Stereotype type;
	
	/**
	 * Primitive boolean, so it reads false until set and can never be null. It is written under
	 * the tag individual, next to the separate IsIndividual element.
	 */
	@XmlElement
	private boolean individual;

	@XmlElement(name = "RegisteredNumber")
	private String registeredNumber;

	@XmlElement (name = "Geography")
	private Stereotype geography;
	
	/**
	 * Wrapper Boolean, so both fraud flags may be null. Unboxing the result of
	 * isPastConfirmedFraud or isPastSuspectedFraud into a boolean would then throw a
	 * NullPointerException.
	 */
	@XmlElement (name = "pastConfirmedFraud")
	private java.lang.Boolean pastConfirmedFraud;
	
	@XmlElement (name = "pastSuspectedFraud")
	private java.lang.Boolean pastSuspectedFraud;
	
	@XmlElement (name = "Names")
	private Names names;
	
	@XmlElement (name = "Addresses")
	private AddressReferences addresses;
	
	@XmlElement (name = "ContactPoints")
	private ContactPoints contacts;
	
	@XmlElement (name = "FraudAssessments")
	private FraudAssessments fraudAssessments;
	
	@XmlElement (name = "Properties")
	private Properties properties;
	
	@XmlElement (name = "Relationships")
	private ObjectReferences relationships;
	
	/**
	 * The field name, the XML tag Individual and the accessor pair
	 * getIndividualData/setIndividualData all differ, so renaming any one of them changes only its
	 * own format.
	 */
	@XmlElement (name = "Individual")
	private Individual individualSect;
	
	@XmlElement (name = "Organization")
	private Organization organization;
	
	/**
	 * Four fields of this class share the ObjectReferences type and are told apart only by their
	 * field and tag names, so a reference placed in the wrong setter is not caught.
	 */
	@XmlElement (name = "ObjectReferences")
	private ObjectReferences objReferences;
	
	@XmlElement (name = "TransactionRoles")
	private ObjectReferences txnRoles;
	
	@XmlElement (name = "EventRoles")
	private ObjectReferences eventRoles;
	
	@XmlElement (name = "AccountRoles")
	private AccountRoles acctRoles;
	
	@XmlElement (name = "ValueAssessments", required = true)
	private ValueAssessments valueAssessments ;
	
	/**
	 * Protected rather than private, so subclasses and classes in this package can reach
	 * locations, annotations and groupReferences without the accessors.
	 */
	@XmlElement(name="Locations")
	protected Locations locations;
	
	@XmlElement(name = "Annotations")
	protected Annotations annotations;
	
	@XmlElement(name = "FolioReferences")
	private FolioReferences folioReferences;
	
	@VariableValue
	@XmlElement(name = "GroupReferences")
	protected GroupReferences groupReferences;
	
	/**
	 * Individual and organization identifications are kept in two separate fields, and which one
	 * applies is not tied to the individual flags.
	 */
	@XmlElement
	private Identifications  individualIdentifications;
	
	 @XmlElement
	private  Identifications  organizationIdentifications; 
	
	
	public Integer getPartyId() {
		return partyId;
	}

	public void setPartyId(Integer partyId) {
		this.partyId = partyId;
	}


	public Integer getIsActive() {
		return isActive;
	}

	public void setIsActive(Integer isActive) {
		this.isActive = isActive;
	}

	/**
	 * The JsonProperty annotation fixes the JSON name to externalRegisteredNumber. That is the
	 * name Jackson derives from setExternalRegisteredNumber, so reading and writing share one
	 * property.
	 */
	@JsonProperty("externalRegisteredNumber")
	public String getExternalRregisteredNumber() {
		return externalRegisteredNumber;
	}

	public void setExternalRegisteredNumber(String externalRegisteredNumber) {
		this.externalRegisteredNumber = externalRegisteredNumber;
	}

	public String getExternalSystemName() {
		return externalSystemName;
	}

	public void setExternalSystemName(String externalSystemName) {
		this.externalSystemName = externalSystemName;
	}

	public Integer getIsIndividual() {
		return isIndividual;
	}

	public void setIsIndividual(Integer isIndividual) {
		this.isIndividual = isIndividual;
	}

	public String getPartyType() {
		return partyType;
	}

	public void setPartyType(String partyType) {
		this.partyType = partyType;
	}

	public Timestamp getSourceTimestamp() {
		return sourceTimestamp;
	}

	public void setSourceTimestamp(Timestamp sourceTimestamp) {
		this.sourceTimestamp = sourceTimestamp;
	}

	public Integer getPublishState() {
		return publishState;
	}

	public void setPublishState(Integer publishState) {
		this.publishState = publishState;
	}
	/**
	 * NON_NULL omits id from JSON output while it is null. A non-null value is written by
	 * CFIdSerializer, not by Jackson's default number handling.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("id")
	@JsonSerialize(using=CFIdSerializer.class)
	public Long getId() {
		return id;
	}

	/**
	 * Both id accessors are named id in JSON, while XML uses the tag Id.
	 */
	@JsonProperty("id")
	@JsonDeserialize(using=CFIdDeserializer.class)
	public void setId(Long id) {
		this.id = id;
	}
	/**
	 * As with id, a null remoteSystemId is left out of JSON, and a present one goes through the CF
	 * id serializer.
	 */
	@JsonSerialize(using=CFIdSerializer.class)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Long getRemoteSystemId() {
		return remoteSystemId;
	}

	@JsonDeserialize(using=CFIdDeserializer.class)
	public void setRemoteSystemId(Long remoteSystemId) {
		this.remoteSystemId = remoteSystemId;
	}
	/**
	 * Pinned to RemoteKey with a capital R on both getter and setter, which matches the XML tag
	 * rather than the lower-case bean name Jackson would derive.
	 */
	@JsonProperty("RemoteKey")
	public String getRemoteKey() {
		return remoteKey;
	}

	@JsonProperty("RemoteKey")	
	public void setRemoteKey(String key) {
		this.remoteKey = key;
	}

	public String getRemoteSystemName() {
		return remoteSystemName;
	}

	public void setRemoteSystemName(String remoteSystemName) {
		this.remoteSystemName = remoteSystemName;
	}

	/**
	 * Unwraps the stored Stereotype to its value. It returns null when no type has been set.
	 */
	public String getType() {
		return type==null?null:type.getValue();
	}
	
	/**
	 * Exposes the whole Stereotype under the JSON name type, so JSON output carries the stereotype
	 * object rather than the plain string from getType.
	 */
	@JsonProperty("type")
	public Stereotype getTypeStereotype() {
		return type;
	}
	
	/**
	 * A null value is ignored and the earlier stereotype is kept. For example, setType("A")
	 * followed by setType(null) still leaves getType returning the value of the "A" stereotype.
	 * Each non-null call builds a fresh PARTY_TYPE Stereotype instead of changing the old one.
	 */
	@JsonDeserialize(using=CFStereotypeToStringDeserializer.class)
	public void setType(String value) {
		if(value!=null){
			Stereotype st = new Stereotype(StereotypeLookupType.PARTY_TYPE);
			st.setValue(value);
			this.type = st;
		}
	}
	
	public boolean isIndividual() {
		return individual;
	}

	public void setIndividual(boolean individual) {
		this.individual = individual;
	}

	public String getRegisteredNumber() {
		return registeredNumber;
	}

	public void setRegisteredNumber(String registeredNumber) {
		this.registeredNumber = registeredNumber;
	}

	/**
	 * JsonIgnore keeps this plain-string form out of JSON. getGeographyStereotype below is the
	 * accessor that supplies the geography property.
	 */
	@JsonIgnore
	public String getGeography() {
		return geography==null?null:geography.getValue();
	}

	@JsonProperty("geography")
	public Stereotype getGeographyStereotype() {
		return geography;
	}
	
	/**
	 * Works like setType but tags the new Stereotype with GEOGRAPHY. A null value also leaves the
	 * previous geography in place.
	 */
	@JsonDeserialize(using=CFStereotypeToStringDeserializer.class)
	public void setGeography(String value) {
		if(value!=null){
			Stereotype st = new Stereotype(StereotypeLookupType.GEOGRAPHY);
			st.setValue(value);
			this.geography = st;
		}
	}

	public java.lang.Boolean isPastConfirmedFraud() {
		return pastConfirmedFraud;
	}

	public void setPastConfirmedFraud(Boolean value) {
		this.pastConfirmedFraud = value;
	}

	public java.lang.Boolean isPastSuspectedFraud() {
		return pastSuspectedFraud;
	}

	public void setPastSuspectedFraud(Boolean value) {
		this.pastSuspectedFraud = value;
	}

	public Names getNames() {
		return names;
	}

	public void setNames(Names inputNames) {
		this.names = inputNames;
	}

	public AddressReferences getAddresses() {
		return addresses;
	}

	public void setAddresses(AddressReferences inputAddresses) {
		this.addresses = inputAddresses;
	}

	public ContactPoints getContacts() {
		return contacts;
	}

	public void setContacts(ContactPoints inputcontacts) {
		this.contacts = inputcontacts;
	}

	public FraudAssessments getFraudAssessments() {
		return fraudAssessments;
	}

	public void setFraudAssessments(FraudAssessments inputAssessments) {
		this.fraudAssessments = inputAssessments;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties inputProperties) {
		this.properties = inputProperties;
	}

	public ObjectReferences getRelationships() {
		return relationships;
	}

	public void setRelationships(ObjectReferences inputRelationships) {
		this.relationships = inputRelationships;
	}

	public Individual getIndividualData() {
		return individualSect;
	}

	public void setIndividualData(Individual inputIndData) {
		this.individualSect = inputIndData;
	}

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization inputOrganization) {
		this.organization = inputOrganization;
	}

	public ObjectReferences getObjectReferences() {
		return objReferences;
	}

	public void setObjectReferences(ObjectReferences inputObjRefs) {
		this.objReferences = inputObjRefs;
	}

	public ObjectReferences getTxnRoles() {
		return txnRoles;
	}

	public void setTxnRoles(ObjectReferences inputTxnRoles) {
		this.txnRoles = inputTxnRoles;
	}

	public ObjectReferences getEventRoles() {
		return eventRoles;
	}

	public void setEventRoles(ObjectReferences eventRoles) {
		this.eventRoles = eventRoles;
	}

	public AccountRoles getAccountRoles() {
		return acctRoles;
	}

	public void setAccountRoles(AccountRoles inputAcctRoles) {
		this.acctRoles = inputAcctRoles;
	}

	public ValueAssessments getValueAssessments() {
		return valueAssessments;
	}

	public void setValueAssessments(ValueAssessments valueAssessments) {
		this.valueAssessments = valueAssessments;
	}

	/**
	 * @return the locations
	 */
	public Locations getLocations() {
		return locations;
	}

	/**
	 * @param value
	 *            the locations to set
	 */
	public void setLocations(Locations value) {
		this.locations = value;
	}

	/**
	 * @return the annotations
	 */
	public Annotations getAnnotations() {
		return annotations;
	}

	/**
	 * @param value
	 *            the annotations to set
	 */
	public void setAnnotations(Annotations value) {
		this.annotations = value;
	}

	/**
	 * @return the folioReferences
	 */
	public FolioReferences getFolioReferences() {
		return folioReferences;
	}

	/**
	 * @param value
	 *            the folioReferences to set
	 */
	public void setFolioReferences(FolioReferences value) {
		this.folioReferences = value;
	}

	/**
	 * @return the groupReferences
	 */
	public GroupReferences getGroupReferences() {
		return groupReferences;
	}
	
	/**
	 * @param value
	 *            the groupReferences to set
	 */
	public void setGroupReferences(GroupReferences value) {
		this.groupReferences = value;
	}

	public Identifications getindividualIdentifications() {
		return individualIdentifications;
	}

	public void setIndividualIdentifications(Identifications individualIdentifications) {
		this.individualIdentifications = individualIdentifications;
	}

	public Identifications getOrganizationIdentifications() {
		return organizationIdentifications;
	}

	public void setOrganizationIdentifications(Identifications organizationIdentifications) {
		this.organizationIdentifications = organizationIdentifications;
	}

	
}
