/*
 * Models an event for both XML and JSON. JAXB reads and writes the fields directly, taking element
 * names from each XmlElement and their order from propOrder. Jackson goes through the accessors,
 * so JSON names and formats are set on the methods. Type, channel type, event status and geography
 * are held as Stereotypes. Each has a string getter hidden from JSON and a getter that writes the
 * whole Stereotype. Type and geography are set from a string that the setter wraps in a Stereotype
 * of a fixed lookup type; channel type and event status take a Stereotype as given.
 */
package com.ibm.fci.dao.event.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFStereotypeToStereotypeDeserializer;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.annotations.VariableValue;
import com.ibm.fci.dao.common.pojo.Annotations;
import com.ibm.fci.dao.common.pojo.CFObject;
import com.ibm.fci.dao.common.pojo.FolioReferences;
import com.ibm.fci.dao.common.pojo.FraudAssessments;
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
 * An event of the fact store, CFFACT.EVENT with its payload, properties and the parties,
 * accounts, transactions, physical objects and events it refers to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "id", "remoteKey", "remoteSystemId", "remoteSystemName", "name", "description", "type", "eventReference", "plannedStart", "plannedEnd", "actualStart", "actualEnd", "channelType", "eventStatus", "geography", "timestamp", "pastConfirmedFraud", "pastSuspectedFraud", "payload", "properties", "eventRelationships", "eventRoles", "eventAcctRefs", "relatedTransactions", "objectReferences", "valueAssessments", "fraudAssessments", "locations", "annotations", "folioReferences" })
@XmlRootElement(name = "Event")
public class Event extends CFObject {

	// Database key. Because the class binds fields, XML writes it as Id, while JSON goes through
	// the custom id serializer and deserializer on the accessors.
	@VariableValue
	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "RemoteKey")
	private String remoteKey;

	// This has no element name, so JAXB uses the field name remoteSystemId. In JSON it gets the
	// same id handling as id.
	@XmlElement
	private Long remoteSystemId;

	@XmlElement
	private String remoteSystemName;

	@XmlElement(name = "Name")
	private String name;

	@XmlElement(name = "Description")
	private String description;

	// When set through setType, this always holds a Stereotype of the EVENT_TYPE lookup, and XML
	// writes the whole Stereotype.
	@XmlElement(name = "Type")
	private Stereotype type;

	@XmlElement(name = "EventReference")
	private String eventReference;

	@XmlElement(name = "PlannedStart")
	private String plannedStart;

	@XmlElement(name = "PlannedEnd")
	private String plannedEnd;

	@XmlElement(name = "ActualStart")
	private String actualStart;

	@XmlElement(name = "ActualEnd")
	private String actualEnd;

	// Channel type and event status are stored exactly as passed, so their lookup type comes from
	// the caller or the deserializer, not from this class.
	@XmlElement(name = "ChannelType")
	private Stereotype channelType;

	@XmlElement(name = "EventStatus")
	private Stereotype eventStatus;

	// When set through setGeography, this holds a Stereotype of the GEOGRAPHY lookup.
	@XmlElement(name = "Geography")
	private Stereotype geography;

	@VariableValue
	@XmlElement(name = "Timestamp")
	private String timestamp;

	// These two element names keep the lower-case field names, unlike the capitalised names around
	// them.
	@XmlElement(name = "pastConfirmedFraud")
	private Boolean pastConfirmedFraud;

	@XmlElement(name = "pastSuspectedFraud")
	private Boolean pastSuspectedFraud;

	// The payload is kept as a plain string and nothing here parses it.
	@XmlElement(name = "Payload")
	private String payload;

	@XmlElement(name = "Properties")
	private Properties properties;

	@XmlElement(name = "EventRelationships")
	private ObjectReferences eventRelationships;

	@XmlElement(name = "EventRoles")
	private ObjectReferences eventRoles;

	// The field name is shortened, but the XML element is EventAccountReferences, while JSON,
	// which goes through the accessors, uses eventAcctRefs.
	@XmlElement(name = "EventAccountReferences")
	private ObjectReferences eventAcctRefs;

	@XmlElement(name = "RelatedTransactions")
	private ObjectReferences relatedTransactions;

	@XmlElement(name = "ObjectReferences")
	private ObjectReferences objectReferences;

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

	// A null id is left out of JSON instead of being written as null.
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getId() {
		return id;
	}

	// When JSON is read, the id passes through CFIdDeserializer before it is stored.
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

	// This gets the same handling as getId: it is omitted when null and written through
	// CFIdSerializer.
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
		// For example, after setType("X") this returns "X", while getTypeStereotype returns the
		// Stereotype that wraps it.
		return type == null ? null : type.getValue();
	}

	// JSON writes the full Stereotype under the key type, because the string getter is ignored.
	@JsonProperty("type")
	public Stereotype getTypeStereotype() {
		return type;
	}

	@JsonProperty("type")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setType(String value) {
		// A null value returns without touching the field, so an existing type stays in place.
		// Each non-null call replaces the old Stereotype with a new one.
		if (value != null) {
			// The lookup type is always EVENT_TYPE, so the input string only sets the value.
			Stereotype st = new Stereotype(StereotypeLookupType.EVENT_TYPE);
			st.setValue(value);
			this.type = st;
		}
	}

	public String getEventReference() {
		return eventReference;
	}

	public void setEventReference(String value) {
		this.eventReference = value;
	}

	public String getPlannedStart() {
		return plannedStart;
	}

	public void setPlannedStart(String value) {
		this.plannedStart = value;
	}

	public String getPlannedEnd() {
		return plannedEnd;
	}

	public void setPlannedEnd(String value) {
		this.plannedEnd = value;
	}

	public String getActualStart() {
		return actualStart;
	}

	public void setActualStart(String value) {
		this.actualStart = value;
	}

	public String getActualEnd() {
		return actualEnd;
	}

	public void setActualEnd(String value) {
		this.actualEnd = value;
	}

	/**
	 * Returns only the stereotype value, or null when none is set.
	 */
	@JsonIgnore
	public String getChannelType() {
		return channelType == null ? null : channelType.getValue();
	}

	// The key channelType carries the whole Stereotype, not just its value.
	@JsonProperty("channelType")
	public Stereotype getChannelTypeStereotype() {
		return channelType;
	}

	@JsonDeserialize(using = CFStereotypeToStereotypeDeserializer.class)
	public void setChannelType(Stereotype value) {
		// There is no null check here, so null clears the field, unlike in setType and
		// setGeography.
		this.channelType = value;
	}

	/**
	 * Returns only the stereotype value, or null when none is set.
	 */
	@JsonIgnore
	public String getEventStatus() {
		return eventStatus == null ? null : eventStatus.getValue();
	}

	@JsonProperty("eventStatus")
	public Stereotype getEventStatusStereotype() {
		return eventStatus;
	}

	@JsonDeserialize(using = CFStereotypeToStereotypeDeserializer.class)
	public void setEventStatus(Stereotype value) {
		this.eventStatus = value;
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

	@JsonProperty("geography")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setGeography(String value) {
		// This follows the same pattern as setType, but with the GEOGRAPHY lookup, and a null
		// value likewise leaves the field unchanged.
		if (value != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.GEOGRAPHY);
			st.setValue(value);
			this.geography = st;
		}
	}

	// Timestamp and the planned and actual times are plain strings, and no format is checked in
	// this class.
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

	public String getPayload() {
		return payload;
	}

	public void setPayload(String value) {
		this.payload = value;
	}

	// The property, reference, assessment, location, annotation and folio containers below are
	// stored by reference as given, and each setter accepts null.
	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties value) {
		this.properties = value;
	}

	public ObjectReferences getEventRelationships() {
		return eventRelationships;
	}

	public void setEventRelationships(ObjectReferences value) {
		this.eventRelationships = value;
	}

	public ObjectReferences getEventRoles() {
		return eventRoles;
	}

	public void setEventRoles(ObjectReferences value) {
		this.eventRoles = value;
	}

	public ObjectReferences getEventAcctRefs() {
		return eventAcctRefs;
	}

	public void setEventAcctRefs(ObjectReferences value) {
		this.eventAcctRefs = value;
	}

	public ObjectReferences getRelatedTransactions() {
		return relatedTransactions;
	}

	public void setRelatedTransactions(ObjectReferences value) {
		this.relatedTransactions = value;
	}

	public ObjectReferences getObjectReferences() {
		return objectReferences;
	}

	public void setObjectReferences(ObjectReferences value) {
		this.objectReferences = value;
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
}
