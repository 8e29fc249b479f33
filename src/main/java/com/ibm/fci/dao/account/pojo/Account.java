/*
 * Holds one account as a data object mapped by both JAXB and Jackson, each with its own rules.
 * JAXB reads and writes the private fields directly, in propOrder sequence, while Jackson goes
 * through the getters and setters. The type, status, currency and geography stereotypes differ
 * between the two. JSON writes the whole Stereotype object under the plain property name and reads
 * it back as a String through CFStereotypeToStringDeserializer. The String setter then wraps that
 * value in a new Stereotype of the matching lookup type. Balances, cards, references and the other
 * nested groups are held as wrapper objects and handed out by reference.
 */
package com.ibm.fci.dao.account.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.annotations.VariableValue;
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

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An account of the fact store, CFFACT.ACCOUNT with its balances, cards, properties and the
 * parties, physical objects and events that refer to it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "id", "remoteKey", "remoteSystemId", "remoteSystemName", "name", "description", "type", "status", "currency", "geography", "openedTimestamp", "closedTimestamp", "timestamp", "pastConfirmedFraud", "pastSuspectedFraud", "balances", "cards", "properties", "accountRoles", "objectReferences", "eventReferences", "fraudAssessments", "locations", "annotations", "folioReferences", "groupReferences" })
@XmlRootElement(name = "Account")
public class Account extends CFObject {

	// With FIELD access JAXB binds every non-transient field, and propOrder on the class must name
	// each mapped field, so a field added or renamed here must also change there or creating the
	// JAXB context fails.
	@VariableValue
	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "RemoteKey")
	private String remoteKey;

	// @XmlElement without a name falls back to the field name, so these two elements are written
	// as remoteSystemId and remoteSystemName, not capitalized like their neighbours.
	@XmlElement
	private Long remoteSystemId;

	@XmlElement
	private String remoteSystemName;

	@XmlElement(name = "Name")
	private String name;

	@XmlElement(name = "Description")
	private String description;

	// These four stereotypes are stored as Stereotype objects but set only from a String; each
	// setter chooses the lookup type.
	@XmlElement(name = "Type")
	private Stereotype type;

	@XmlElement(name = "Status")
	private Stereotype status;

	@XmlElement(name = "Currency")
	private Stereotype currency;

	@XmlElement(name = "Geography")
	private Stereotype geography;

	// Timestamps are kept as plain Strings and are neither parsed nor checked by this class.
	@XmlElement(name = "OpenedTimestamp")
	private String openedTimestamp;

	@XmlElement(name = "ClosedTimestamp")
	private String closedTimestamp;

	@VariableValue
	@XmlElement(name = "Timestamp")
	private String timestamp;

	// Boolean wrappers keep null (not given) distinct from false; the XML names here are
	// lower-case, unlike most elements of the class.
	@XmlElement(name = "pastConfirmedFraud")
	private Boolean pastConfirmedFraud;

	@XmlElement(name = "pastSuspectedFraud")
	private Boolean pastSuspectedFraud;

	// The XML element AccountBalances wraps the holder, whose own list items are written as
	// AccountBalance elements.
	@XmlElement(name = "AccountBalances")
	private AccountBalances balances;

	@XmlElement(name = "Cards")
	private Cards cards;

	@XmlElement(name = "Properties")
	private Properties properties;

	// Three fields share the ObjectReferences type; only their element and property names tell
	// roles, object references and event references apart.
	@XmlElement(name = "AccountRoles")
	private ObjectReferences accountRoles;

	@XmlElement(name = "ObjectReferences")
	private ObjectReferences objectReferences;

	@XmlElement(name = "EventReferences")
	private ObjectReferences eventReferences;

	@XmlElement(name = "FraudAssessments")
	private FraudAssessments fraudAssessments;

	@XmlElement(name = "Locations")
	private Locations locations;

	@XmlElement(name = "Annotations")
	private Annotations annotations;

	@XmlElement(name = "FolioReferences")
	private FolioReferences folioReferences;

	@XmlElement(name = "GroupReferences")
	private GroupReferences groupReferences;

	// NON_NULL leaves id out of JSON output when it is null; a present value is written by
	// CFIdSerializer and read back through CFIdDeserializer on setId.
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getId() {
		return id;
	}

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

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * Returns only the stereotype value, or null when none is set.
	 */
	@JsonIgnore
	public String getType() {
		// Jackson ignores this String view and uses getTypeStereotype under the name type instead,
		// so Java callers and JSON see different shapes.
		return type == null ? null : type.getValue();
	}

	@JsonProperty("type")
	public Stereotype getTypeStereotype() {
		return type;
	}

	// A null value is ignored and leaves any earlier stereotype in place, so type cannot be
	// cleared through this setter. Any other value replaces the field with a new Stereotype built
	// from lookup type ACCOUNT_TYPE and that value.
	@JsonProperty("type")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setType(String value) {
		if (value != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.ACCOUNT_TYPE);
			st.setValue(value);
			this.type = st;
		}
	}

	/**
	 * Returns only the stereotype value, or null when none is set.
	 */
	@JsonIgnore
	public String getStatus() {
		return status == null ? null : status.getValue();
	}

	@JsonProperty("status")
	public Stereotype getStatusStereotype() {
		return status;
	}

	// Same rules as setType: null is ignored, otherwise a new Stereotype with lookup type
	// ACCOUNT_STATUS replaces the old one.
	@JsonProperty("status")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setStatus(String value) {
		if (value != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.ACCOUNT_STATUS);
			st.setValue(value);
			this.status = st;
		}
	}

	/**
	 * Returns only the stereotype value, or null when none is set.
	 */
	@JsonIgnore
	public String getCurrency() {
		return currency == null ? null : currency.getValue();
	}

	@JsonProperty("currency")
	public Stereotype getCurrencyStereotype() {
		return currency;
	}

	// Null is ignored; otherwise a new Stereotype with lookup type CURRENCY replaces the old one.
	@JsonProperty("currency")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setCurrency(String value) {
		if (value != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.CURRENCY);
			st.setValue(value);
			this.currency = st;
		}
	}

	/**
	 * Returns only the stereotype value, or null when none is set.
	 */
	@JsonIgnore
	public String getGeography() {
		return geography == null ? null : geography.getValue();
	}

	@JsonProperty("geography")
	public Stereotype getGeographyStereotype() {
		return geography;
	}

	// Null is ignored; otherwise a new Stereotype with lookup type GEOGRAPHY replaces the old one.
	@JsonProperty("geography")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setGeography(String value) {
		if (value != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.GEOGRAPHY);
			st.setValue(value);
			this.geography = st;
		}
	}

	public String getOpenedTimestamp() {
		return openedTimestamp;
	}

	public void setOpenedTimestamp(String value) {
		this.openedTimestamp = value;
	}

	public String getClosedTimestamp() {
		return closedTimestamp;
	}

	public void setClosedTimestamp(String value) {
		this.closedTimestamp = value;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String value) {
		this.timestamp = value;
	}

	public Boolean getPastConfirmedFraud() {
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

	// Returns the holder itself, so changes made through it change this account.
	public AccountBalances getBalances() {
		return balances;
	}

	public void setBalances(AccountBalances value) {
		this.balances = value;
	}

	public Cards getCards() {
		return cards;
	}

	public void setCards(Cards value) {
		this.cards = value;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties value) {
		this.properties = value;
	}

	public ObjectReferences getAccountRoles() {
		return accountRoles;
	}

	public void setAccountRoles(ObjectReferences value) {
		this.accountRoles = value;
	}

	public ObjectReferences getObjectReferences() {
		return objectReferences;
	}

	public void setObjectReferences(ObjectReferences value) {
		this.objectReferences = value;
	}

	public ObjectReferences getEventReferences() {
		return eventReferences;
	}

	public void setEventReferences(ObjectReferences value) {
		this.eventReferences = value;
	}

	public FraudAssessments getFraudAssessments() {
		return fraudAssessments;
	}

	public void setFraudAssessments(FraudAssessments value) {
		this.fraudAssessments = value;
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
