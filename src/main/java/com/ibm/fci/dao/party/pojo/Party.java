/*
 * Carries one party between the database layer and its XML and JSON forms. JAXB reads and writes
 * the fields directly in the propOrder sequence, while Jackson works through the getters and
 * setters. Type and geography are stored as Stereotype objects tied to their lookup types but are
 * set from plain strings, so JSON output shows the whole stereotype while input accepts a value.
 * getType and getGeography give back just the string. Ids pass through custom id serializers, and
 * nested groups such as names, identifications and roles are held as wrapper objects that are set
 * and read whole.
 */
package com.ibm.fci.dao.party.pojo;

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

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A party (individual or organization) of the fact store, CFFACT.PARTY with its names,
 * addresses, contacts, identifications, relationships and roles.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "id", "remoteKey", "remoteSystemId", "remoteSystemName", "type", "individual",
		"registeredNumber", "geography", "timestamp", "revTimestamp", "nextRevTimestamp", "finStmt", "declCount",
		"sarCount", "txAlertCount", "bankReferenceRecvd", "lawEnfCount", "pastConfirmedFraud", "pastSuspectedFraud",
		"names", "addresses", "contacts", "identifications", "individualData", "organization", "fraudAssessments",
		"properties", "relationships", "objectReferences", "txnRoles", "eventRoles", "accountRoles",
		"valueAssessments", "locations", "annotations", "folioReferences", "groupReferences" })
@XmlRootElement(name = "Party")
public class Party extends CFObject {

	// Marked @VariableValue, as are timestamp and groupReferences. The XML element is Id; in JSON,
	// the accessors below handle the id's serialization.
	@VariableValue
	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "RemoteKey")
	private String remoteKey;

	// An @XmlElement without a name takes the field name. These two elements are therefore
	// remoteSystemId and remoteSystemName, in lower camel case unlike most elements here.
	@XmlElement
	private Long remoteSystemId;

	@XmlElement
	private String remoteSystemName;

	// Held as a Stereotype tagged PARTY_TYPE. Only setType creates it, so it stays null until a
	// non-null value is set.
	@XmlElement(name = "Type")
	private Stereotype type;

	// A primitive marked required: it is always written to XML and reads as false when never set,
	// unlike the nullable counts and flags below.
	@XmlElement(name = "IsIndividual", required = true)
	private boolean individual;

	@XmlElement(name = "RegisteredNumber")
	private String registeredNumber;

	// Built only by setGeography, as a Stereotype tagged GEOGRAPHY, and null until then.
	@XmlElement(name = "Geography")
	private Stereotype geography;

	// Kept as text; nothing in this class parses or checks its format.
	@VariableValue
	@XmlElement(name = "Timestamp")
	private String timestamp;

	@XmlElement(name = "ReviewedTimestamp")
	private String revTimestamp;

	@XmlElement(name = "NextReviewTimestamp")
	private String nextRevTimestamp;

	// These counts are Integer, so an absent value stays null instead of reading as zero.
	@XmlElement(name = "FinancialStatementsReceived")
	private Integer finStmt;

	@XmlElement(name = "PriorDeclinesCount")
	private Integer declCount;

	@XmlElement(name = "PreviousSARCount")
	private Integer sarCount;

	@XmlElement(name = "PriorTxnAlertCount")
	private Integer txAlertCount;

	@XmlElement(name = "BankReferenceReceived")
	private Integer bankReferenceRecvd;

	@XmlElement(name = "LawEnforcementAlertCount")
	private Integer lawEnfCount;

	// The element names pastConfirmedFraud and pastSuspectedFraud are given in lower camel case,
	// the same as the field names.
	@XmlElement(name = "pastConfirmedFraud")
	private Boolean pastConfirmedFraud;

	@XmlElement(name = "pastSuspectedFraud")
	private Boolean pastSuspectedFraud;

	@XmlElement(name = "Names")
	private Names names;

	@XmlElement(name = "Addresses")
	private AddressReferences addresses;

	@XmlElement(name = "ContactPoints")
	private ContactPoints contacts;

	@XmlElement(name = "Identifications")
	private Identifications identifications;

	@XmlElement(name = "Individual")
	private Individual individualData;

	@XmlElement(name = "Organization")
	private Organization organization;

	@XmlElement(name = "FraudAssessments")
	private FraudAssessments fraudAssessments;

	@XmlElement(name = "Properties")
	private Properties properties;

	// relationships, objectReferences, txnRoles and eventRoles share the ObjectReferences type and
	// differ only in element name and propOrder position. A value put in the wrong one is written
	// under the wrong element.
	@XmlElement(name = "Relationships")
	private ObjectReferences relationships;

	@XmlElement(name = "ObjectReferences")
	private ObjectReferences objectReferences;

	@XmlElement(name = "TransactionRoles")
	private ObjectReferences txnRoles;

	@XmlElement(name = "EventRoles")
	private ObjectReferences eventRoles;

	@XmlElement(name = "AccountRoles")
	private AccountRoles accountRoles;

	@XmlElement(name = "ValueAssessments")
	private ValueAssessments valueAssessments;

	@XmlElement(name = "Locations")
	private Locations locations;

	@XmlElement(name = "Annotations")
	private Annotations annotations;

	@XmlElement(name = "FolioReferences")
	private FolioReferences folioReferences;

	@VariableValue
	@XmlElement(name = "GroupReferences")
	private GroupReferences groupReferences;

	// JSON writes the id through CFIdSerializer and leaves the key out when the id is null.
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getId() {
		return id;
	}

	// JSON input for the id is read through CFIdDeserializer, the counterpart of the serializer on
	// the getter.
	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setId(Long value) {
		this.id = value;
	}

	public String getRemoteKey() {
		return remoteKey;
	}

	public void setRemoteKey(String value) {
		this.remoteKey = value;
	}

	// remoteSystemId follows the same JSON id handling as id: custom serializer and deserializer,
	// and omitted when null.
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getRemoteSystemId() {
		return remoteSystemId;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setRemoteSystemId(Long value) {
		this.remoteSystemId = value;
	}

	public String getRemoteSystemName() {
		return remoteSystemName;
	}

	public void setRemoteSystemName(String value) {
		this.remoteSystemName = value;
	}

	/**
	 * Returns only the stereotype value, or null when no type is set.
	 */
	@JsonIgnore
	public String getType() {
		// Hidden from JSON; getTypeStereotype supplies the "type" key instead.
		return type == null ? null : type.getValue();
	}

	// Serialized under "type", so JSON output carries the whole Stereotype, while the setter below
	// reads the same key.
	@JsonProperty("type")
	public Stereotype getTypeStereotype() {
		return type;
	}

	// The deserializer turns the incoming "type" into a string, which the setter then wraps in a
	// new Stereotype.
	@JsonProperty("type")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setType(String value) {
		// A null value leaves any earlier type in place instead of clearing it. For example,
		// setType("X") followed by setType(null) still gives "X" from getType().
		if (value != null) {
			// A fresh Stereotype is built on each call with lookup type PARTY_TYPE, so an earlier
			// Stereotype object is replaced rather than changed.
			Stereotype st = new Stereotype(StereotypeLookupType.PARTY_TYPE);
			st.setValue(value);
			this.type = st;
		}
	}

	// Jackson takes the JSON name "individual" from this is-getter of a primitive boolean.
	public boolean isIndividual() {
		return individual;
	}

	public void setIndividual(boolean value) {
		this.individual = value;
	}

	public String getRegisteredNumber() {
		return registeredNumber;
	}

	public void setRegisteredNumber(String value) {
		this.registeredNumber = value;
	}

	@JsonIgnore
	public String getGeography() {
		// Hidden from JSON like getType; getGeographyStereotype writes the "geography" key.
		return geography == null ? null : geography.getValue();
	}

	@JsonProperty("geography")
	public Stereotype getGeographyStereotype() {
		return geography;
	}

	@JsonProperty("geography")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setGeography(String value) {
		// As in setType, null keeps the previous geography, and a non-null value gets a new
		// Stereotype tagged GEOGRAPHY.
		if (value != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.GEOGRAPHY);
			st.setValue(value);
			this.geography = st;
		}
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String value) {
		this.timestamp = value;
	}

	public String getRevTimestamp() {
		return revTimestamp;
	}

	public void setRevTimestamp(String value) {
		this.revTimestamp = value;
	}

	public String getNextRevTimestamp() {
		return nextRevTimestamp;
	}

	public void setNextRevTimestamp(String value) {
		this.nextRevTimestamp = value;
	}

	public Integer getFinStmt() {
		return finStmt;
	}

	public void setFinStmt(Integer value) {
		this.finStmt = value;
	}

	public Integer getDeclCount() {
		return declCount;
	}

	public void setDeclCount(Integer value) {
		this.declCount = value;
	}

	// Without the explicit name, Jackson would derive "sarcount" from getSARCount, because it
	// lowercases the leading capitals. The setter is given the same key so input and output match.
	@JsonProperty("sarCount")
	public Integer getSARCount() {
		return sarCount;
	}

	@JsonProperty("sarCount")
	public void setSARCount(Integer value) {
		this.sarCount = value;
	}

	public Integer getTxAlertCount() {
		return txAlertCount;
	}

	public void setTxAlertCount(Integer value) {
		this.txAlertCount = value;
	}

	public Integer getBankReferenceRecvd() {
		return bankReferenceRecvd;
	}

	public void setBankReferenceRecvd(Integer value) {
		this.bankReferenceRecvd = value;
	}

	public Integer getLawEnfCount() {
		return lawEnfCount;
	}

	public void setLawEnfCount(Integer value) {
		this.lawEnfCount = value;
	}

	public Boolean getPastConfirmedFraud() {
		// Boolean getters named get rather than is still map to pastConfirmedFraud and
		// pastSuspectedFraud in JSON; null stays distinct from false.
		return pastConfirmedFraud;
	}

	public void setPastConfirmedFraud(Boolean value) {
		this.pastConfirmedFraud = value;
	}

	public Boolean getPastSuspectedFraud() {
		return pastSuspectedFraud;
	}

	public void setPastSuspectedFraud(Boolean value) {
		this.pastSuspectedFraud = value;
	}

	public Names getNames() {
		// The wrapper objects are returned and stored as they are, so changes made through a
		// returned wrapper show in this party.
		return names;
	}

	public void setNames(Names value) {
		this.names = value;
	}

	public AddressReferences getAddresses() {
		return addresses;
	}

	public void setAddresses(AddressReferences value) {
		this.addresses = value;
	}

	public ContactPoints getContacts() {
		return contacts;
	}

	public void setContacts(ContactPoints value) {
		this.contacts = value;
	}

	public Identifications getIdentifications() {
		return identifications;
	}

	public void setIdentifications(Identifications value) {
		this.identifications = value;
	}

	public Individual getIndividualData() {
		return individualData;
	}

	public void setIndividualData(Individual value) {
		this.individualData = value;
	}

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization value) {
		this.organization = value;
	}

	public FraudAssessments getFraudAssessments() {
		return fraudAssessments;
	}

	public void setFraudAssessments(FraudAssessments value) {
		this.fraudAssessments = value;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties value) {
		this.properties = value;
	}

	public ObjectReferences getRelationships() {
		return relationships;
	}

	public void setRelationships(ObjectReferences value) {
		this.relationships = value;
	}

	public ObjectReferences getObjectReferences() {
		return objectReferences;
	}

	public void setObjectReferences(ObjectReferences value) {
		this.objectReferences = value;
	}

	public ObjectReferences getTxnRoles() {
		return txnRoles;
	}

	public void setTxnRoles(ObjectReferences value) {
		this.txnRoles = value;
	}

	public ObjectReferences getEventRoles() {
		return eventRoles;
	}

	public void setEventRoles(ObjectReferences value) {
		this.eventRoles = value;
	}

	public AccountRoles getAccountRoles() {
		return accountRoles;
	}

	public void setAccountRoles(AccountRoles value) {
		this.accountRoles = value;
	}

	public ValueAssessments getValueAssessments() {
		return valueAssessments;
	}

	public void setValueAssessments(ValueAssessments value) {
		this.valueAssessments = value;
	}

	public Locations getLocations() {
		return locations;
	}

	public void setLocations(Locations value) {
		this.locations = value;
	}

	public Annotations getAnnotations() {
		return annotations;
	}

	public void setAnnotations(Annotations value) {
		this.annotations = value;
	}

	public FolioReferences getFolioReferences() {
		return folioReferences;
	}

	public void setFolioReferences(FolioReferences value) {
		this.folioReferences = value;
	}

	public GroupReferences getGroupReferences() {
		return groupReferences;
	}

	public void setGroupReferences(GroupReferences value) {
		this.groupReferences = value;
	}
}
