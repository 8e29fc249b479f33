/*
 * Data model of one transaction, with scalar fields, stereotype-typed codes and the collections of
 * references, dispositions, assessments, locations and annotations attached to it. JAXB maps it
 * through its fields (XmlAccessType.FIELD) in the fixed propOrder, so XML carries each field as
 * declared. Jackson goes through the annotated accessors instead. The stereotype-typed codes keep
 * a Stereotype object tagged with its lookup type. Each has a String getter that Jackson ignores
 * and a Stereotype getter that Jackson serializes, while the setters take either a plain value or
 * a whole Stereotype, depending on the field.
 */
package com.ibm.fci.dao.transaction.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFStereotypeToStereotypeDeserializer;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.account.pojo.Card;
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
import com.ibm.fci.dao.common.pojo.ValueAssessments;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A transaction of the fact store, CFFACT.TRANSACTION_RECORDS with its card, account
 * references, dispositions, properties and the parties, events, physical objects and
 * transactions it refers to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "id", "remoteKey", "remoteSystemId", "remoteSystemName", "transactionReference", "description", "transactionType", "transactionStatus", "channelType", "businessTimestamp", "submissionTimestamp", "completionTimestamp", "currencyValue", "currency", "normalizedValue", "geography", "lineOfBusiness", "timestamp", "pastConfirmedFraud", "pastSuspectedFraud", "card", "properties", "accountReferences", "transactionRelationships", "transactionRoles", "physicalObjectRoles", "relatedEvents", "transactionDispositions", "valueAssessments", "fraudAssessments", "locations", "annotations", "folioReferences", "groupReferences" })
@XmlRootElement(name = "Transaction")
public class Transaction extends CFObject {

	// Listed in propOrder like every field; JAXB rejects a mapped field missing from that list, so
	// a new field needs an entry there as well.
	@VariableValue
	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "RemoteKey")
	private String remoteKey;

	// No element name is given, so the XML element uses the field name remoteSystemId, unlike the
	// capitalized names of most fields.
	@XmlElement
	private Long remoteSystemId;

	@XmlElement
	private String remoteSystemName;

	@XmlElement(name = "TransactionReference")
	private String transactionReference;

	@XmlElement(name = "Description")
	private String description;

	// Holds the Stereotype so the lookup type TRANSACTION_TYPE travels with the value; under field
	// access the XML form is this object, not the String getter's value.
	@XmlElement(name = "TransactionType")
	private Stereotype transactionType;

	@XmlElement(name = "TransactionStatus")
	private Stereotype transactionStatus;

	@XmlElement(name = "ChannelType")
	private Stereotype channelType;

	@XmlElement(name = "BusinessTimestamp")
	private String businessTimestamp;

	@XmlElement(name = "SubmissionTimestamp")
	private String submissionTimestamp;

	@XmlElement(name = "CompletionTimestamp")
	private String completionTimestamp;

	// The amount in the transaction's currency; normalizedValue is a second amount kept beside it.
	@XmlElement(name = "CurrencyValue")
	private BigDecimal currencyValue;

	@XmlElement(name = "Currency")
	private Stereotype currency;

	@XmlElement(name = "NormalizedValue")
	private BigDecimal normalizedValue;

	@XmlElement(name = "Geography")
	private Stereotype geography;

	@XmlElement(name = "LineOfBusiness")
	private Stereotype lineOfBusiness;

	// The second field with VariableValue besides id.
	@VariableValue
	@XmlElement(name = "Timestamp")
	private String timestamp;

	// Element names here keep the lower-case field names, unlike the capitalized neighbours.
	@XmlElement(name = "pastConfirmedFraud")
	private Boolean pastConfirmedFraud;

	@XmlElement(name = "pastSuspectedFraud")
	private Boolean pastSuspectedFraud;

	@XmlElement(name = "Card")
	private Card card;

	@XmlElement(name = "Properties")
	private Properties properties;

	// Account references as an ObjectReferences list; TransactionAccountReferenceDAO reads and
	// writes these rows.
	@XmlElement(name = "AccountReferences")
	private ObjectReferences accountReferences;

	@XmlElement(name = "TransactionRelationships")
	private ObjectReferences transactionRelationships;

	@XmlElement(name = "TransactionRoles")
	private ObjectReferences transactionRoles;

	@XmlElement(name = "PhysicalObjectRoles")
	private ObjectReferences physicalObjectRoles;

	@XmlElement(name = "RelatedEvents")
	private ObjectReferences relatedEvents;

	// TransactionDispositionDAO.getAll returns null for a transaction without dispositions, so
	// this can be null.
	@XmlElement(name = "TransactionDispositions")
	private TransactionDispositions transactionDispositions;

	@XmlElement(name = "ValueAssessments")
	private ValueAssessments valueAssessments;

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

	// In JSON the id is written by CFIdSerializer and left out entirely when null.
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getId() {
		return id;
	}

	// Incoming JSON ids are parsed by CFIdDeserializer.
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

	// Same JSON id handling as getId: CFIdSerializer, and omitted when null.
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

	public String getTransactionReference() {
		return transactionReference;
	}

	public void setTransactionReference(String value) {
		this.transactionReference = value;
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
	public String getTransactionType() {
		return transactionType == null ? null : transactionType.getValue();
	}

	// This is the JSON form of transactionType: the whole Stereotype, while the String getter
	// above is ignored.
	@JsonProperty("transactionType")
	public Stereotype getTransactionTypeStereotype() {
		return transactionType;
	}

	// Builds a new TRANSACTION_TYPE Stereotype from the plain value;
	// CFStereotypeToStringDeserializer first reduces incoming JSON to that String. A null value is
	// ignored, so an earlier type is kept rather than cleared.
	@JsonProperty("transactionType")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setTransactionType(String value) {
		if (value != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.TRANSACTION_TYPE);
			st.setValue(value);
			this.transactionType = st;
		}
	}

	/**
	 * Returns only the stereotype value, or null when none is set.
	 */
	@JsonIgnore
	public String getTransactionStatus() {
		return transactionStatus == null ? null : transactionStatus.getValue();
	}

	// JSON output for status is the whole Stereotype.
	@JsonProperty("transactionStatus")
	public Stereotype getTransactionStatusStereotype() {
		return transactionStatus;
	}

	// Takes a whole Stereotype, turned from JSON by CFStereotypeToStereotypeDeserializer, and
	// stores it as given, null included, so the lookup type comes from the caller rather than
	// being set here.
	@JsonDeserialize(using = CFStereotypeToStereotypeDeserializer.class)
	public void setTransactionStatus(Stereotype value) {
		this.transactionStatus = value;
	}

	/**
	 * Returns only the stereotype value, or null when none is set.
	 */
	@JsonIgnore
	public String getChannelType() {
		return channelType == null ? null : channelType.getValue();
	}

	// Channel type is handled like status: a full Stereotype in and out of JSON.
	@JsonProperty("channelType")
	public Stereotype getChannelTypeStereotype() {
		return channelType;
	}

	// Stored as given, so null clears it, unlike the String setters of type, currency, geography
	// and line of business.
	@JsonDeserialize(using = CFStereotypeToStereotypeDeserializer.class)
	public void setChannelType(Stereotype value) {
		this.channelType = value;
	}

	// Timestamps are kept as strings here; any date conversion is done outside this class.
	public String getBusinessTimestamp() {
		return businessTimestamp;
	}

	public void setBusinessTimestamp(String value) {
		this.businessTimestamp = value;
	}

	public String getSubmissionTimestamp() {
		return submissionTimestamp;
	}

	public void setSubmissionTimestamp(String value) {
		this.submissionTimestamp = value;
	}

	public String getCompletionTimestamp() {
		return completionTimestamp;
	}

	public void setCompletionTimestamp(String value) {
		this.completionTimestamp = value;
	}

	public BigDecimal getCurrencyValue() {
		return currencyValue;
	}

	public void setCurrencyValue(BigDecimal value) {
		this.currencyValue = value;
	}

	/**
	 * Returns only the stereotype value, or null when none is set.
	 */
	@JsonIgnore
	public String getCurrency() {
		return currency == null ? null : currency.getValue();
	}

	// The JSON form of currency is the Stereotype object.
	@JsonProperty("currency")
	public Stereotype getCurrencyStereotype() {
		return currency;
	}

	// A non-null code becomes a CURRENCY Stereotype; null leaves the current currency unchanged.
	@JsonProperty("currency")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setCurrency(String value) {
		if (value != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.CURRENCY);
			st.setValue(value);
			this.currency = st;
		}
	}

	public BigDecimal getNormalizedValue() {
		return normalizedValue;
	}

	public void setNormalizedValue(BigDecimal value) {
		this.normalizedValue = value;
	}

	/**
	 * Returns only the stereotype value, or null when none is set.
	 */
	@JsonIgnore
	public String getGeography() {
		return geography == null ? null : geography.getValue();
	}

	// Geography goes out to JSON as the full Stereotype.
	@JsonProperty("geography")
	public Stereotype getGeographyStereotype() {
		return geography;
	}

	// Wraps a non-null value in a GEOGRAPHY Stereotype; null is ignored.
	@JsonProperty("geography")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setGeography(String value) {
		if (value != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.GEOGRAPHY);
			st.setValue(value);
			this.geography = st;
		}
	}

	/**
	 * Returns only the stereotype value, or null when none is set.
	 */
	@JsonIgnore
	public String getLineOfBusiness() {
		return lineOfBusiness == null ? null : lineOfBusiness.getValue();
	}

	// Line of business goes out to JSON as the full Stereotype.
	@JsonProperty("lineOfBusiness")
	public Stereotype getLineOfBusinessStereotype() {
		return lineOfBusiness;
	}

	// Wraps a non-null value in a LINE_OF_BUSINESS Stereotype; null keeps the old value.
	@JsonProperty("lineOfBusiness")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setLineOfBusiness(String value) {
		if (value != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.LINE_OF_BUSINESS);
			st.setValue(value);
			this.lineOfBusiness = st;
		}
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String value) {
		this.timestamp = value;
	}

	// Boolean objects, so null stands for not set, apart from true and false.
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

	public Card getCard() {
		return card;
	}

	public void setCard(Card value) {
		this.card = value;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties value) {
		this.properties = value;
	}

	// Returns the held container itself, so changes to it change this transaction.
	public ObjectReferences getAccountReferences() {
		return accountReferences;
	}

	public void setAccountReferences(ObjectReferences value) {
		this.accountReferences = value;
	}

	public ObjectReferences getTransactionRelationships() {
		return transactionRelationships;
	}

	public void setTransactionRelationships(ObjectReferences value) {
		this.transactionRelationships = value;
	}

	public ObjectReferences getTransactionRoles() {
		return transactionRoles;
	}

	public void setTransactionRoles(ObjectReferences value) {
		this.transactionRoles = value;
	}

	public ObjectReferences getPhysicalObjectRoles() {
		return physicalObjectRoles;
	}

	public void setPhysicalObjectRoles(ObjectReferences value) {
		this.physicalObjectRoles = value;
	}

	public ObjectReferences getRelatedEvents() {
		return relatedEvents;
	}

	public void setRelatedEvents(ObjectReferences value) {
		this.relatedEvents = value;
	}

	// May be null when read for a transaction without dispositions.
	public TransactionDispositions getTransactionDispositions() {
		return transactionDispositions;
	}

	public void setTransactionDispositions(TransactionDispositions value) {
		this.transactionDispositions = value;
	}

	public ValueAssessments getValueAssessments() {
		return valueAssessments;
	}

	public void setValueAssessments(ValueAssessments value) {
		this.valueAssessments = value;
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

	// Plain setter like the other collection setters: the container is stored as passed, null
	// included.
	public void setGroupReferences(GroupReferences value) {
		this.groupReferences = value;
	}
}
