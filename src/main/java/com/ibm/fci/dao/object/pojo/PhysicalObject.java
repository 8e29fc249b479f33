/*
 * Holds one physical object for exchange as XML and JSON: plain identity and text fields, four
 * lookup-backed attributes (type, make, model, color), fraud flags, and containers of properties,
 * references, fraud assessments, locations, annotations and folio references. JAXB reads and
 * writes the fields directly because of field access, while Jackson goes through the getters and
 * setters, so the two formats can see the stereotype attributes differently. Each stereotype
 * attribute has JSON-facing accessors: the Stereotype getter writes the whole object, and the
 * String setter rebuilds a Stereotype tagged with the matching lookup type. The plain String
 * getter is hidden from JSON and gives Java callers only the value.
 */
package com.ibm.fci.dao.object.pojo;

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
 * A physical object (vehicle, device, ...) of the fact store, CFFACT.PHYSICAL_OBJECT with its
 * properties and the parties, accounts, events, transactions and objects it refers to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "id", "remoteKey", "remoteSystemId", "remoteSystemName", "name", "description", "type", "make", "model", "color", "timestamp", "pastConfirmedFraud", "pastSuspectedFraud", "properties", "relationships", "partyReferences", "accountReferences", "eventReferences", "transactionRoles", "fraudAssessments", "locations", "annotations", "folioReferences" })
@XmlRootElement(name = "PhysicalObject")
public class PhysicalObject extends CFObject {

	// Every mapped field must also appear in the propOrder list of the class annotation. JAXB
	// rejects the type when a mapped field is missing from that list or a listed name has no
	// field.
	@VariableValue
	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "RemoteKey")
	private String remoteKey;

	// No element name is given, so JAXB uses the field name. This produces the lower-case elements
	// remoteSystemId and remoteSystemName next to capitalised ones such as RemoteKey.
	@XmlElement
	private Long remoteSystemId;

	@XmlElement
	private String remoteSystemName;

	@XmlElement(name = "Name")
	private String name;

	@XmlElement(name = "Description")
	private String description;

	// Held as a Stereotype, so XML output carries the whole object. Java callers of getType() see
	// only its value string.
	@XmlElement(name = "Type")
	private Stereotype type;

	@XmlElement(name = "Make")
	private Stereotype make;

	@XmlElement(name = "Model")
	private Stereotype model;

	@XmlElement(name = "Color")
	private Stereotype color;

	@VariableValue
	@XmlElement(name = "Timestamp")
	private String timestamp;

	// The element name equals the field name, so XML uses pastConfirmedFraud and
	// pastSuspectedFraud in lower camel case. Boolean rather than boolean lets an absent flag stay
	// null.
	@XmlElement(name = "pastConfirmedFraud")
	private Boolean pastConfirmedFraud;

	@XmlElement(name = "pastSuspectedFraud")
	private Boolean pastSuspectedFraud;

	@XmlElement(name = "Properties")
	private Properties properties;

	@XmlElement(name = "Relationships")
	private ObjectReferences relationships;

	@XmlElement(name = "PartyReferences")
	private ObjectReferences partyReferences;

	@XmlElement(name = "AccountReferences")
	private ObjectReferences accountReferences;

	@XmlElement(name = "EventReferences")
	private ObjectReferences eventReferences;

	@XmlElement(name = "TransactionRoles")
	private ObjectReferences transactionRoles;

	@XmlElement(name = "FraudAssessments")
	private FraudAssessments fraudAssessments;

	@XmlElement(name = "Locations")
	private Locations locations;

	@XmlElement(name = "Annotations")
	private Annotations annotations;

	@XmlElement(name = "FolioReferences")
	private FolioReferences folioReferences;

	// A null id is left out of JSON output. A non-null id is written by CFIdSerializer, and setId
	// reads it back through CFIdDeserializer.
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

	// Has the same JSON handling as the id: left out when null, otherwise written and read through
	// the CF id serializer and deserializer.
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
		return type == null ? null : type.getValue();
	}

	// Jackson maps the JSON property type to this getter on output. JSON therefore carries the
	// whole Stereotype, while the String getter above is ignored.
	@JsonProperty("type")
	public Stereotype getTypeStereotype() {
		return type;
	}

	// On input, Jackson routes the JSON property type here, and CFStereotypeToStringDeserializer
	// supplies the String that is then wrapped.
	@JsonProperty("type")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setType(String value) {
		// A null value is ignored rather than clearing the field. For example, setType(null) after
		// setType("CAR") still leaves getType() returning "CAR".
		if (value != null) {
			// The lookup type constant ties the value to its lookup. The make, model and color
			// setters each use their own constant, so a new setter modelled on this one needs that
			// constant changed.
			Stereotype st = new Stereotype(StereotypeLookupType.PHYSICAL_OBJECT_TYPE);
			st.setValue(value);
			// A fresh Stereotype replaces the old one instead of updating it, so a Stereotype
			// obtained earlier from getTypeStereotype() keeps its old value.
			this.type = st;
		}
	}

	/**
	 * Returns only the stereotype value, or null when none is set.
	 */
	@JsonIgnore
	public String getMake() {
		return make == null ? null : make.getValue();
	}

	@JsonProperty("make")
	public Stereotype getMakeStereotype() {
		return make;
	}

	@JsonProperty("make")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setMake(String value) {
		// Follows the same rule as setType: null leaves the current make untouched, and any other
		// value replaces it with a new PHYSICAL_OBJECT_MAKE stereotype.
		if (value != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.PHYSICAL_OBJECT_MAKE);
			st.setValue(value);
			this.make = st;
		}
	}

	/**
	 * Returns only the stereotype value, or null when none is set.
	 */
	@JsonIgnore
	public String getModel() {
		return model == null ? null : model.getValue();
	}

	@JsonProperty("model")
	public Stereotype getModelStereotype() {
		return model;
	}

	@JsonProperty("model")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setModel(String value) {
		// Null is ignored here too; any other value becomes a new PHYSICAL_OBJECT_MODEL
		// stereotype.
		if (value != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.PHYSICAL_OBJECT_MODEL);
			st.setValue(value);
			this.model = st;
		}
	}

	/**
	 * Returns only the stereotype value, or null when none is set.
	 */
	@JsonIgnore
	public String getColor() {
		return color == null ? null : color.getValue();
	}

	@JsonProperty("color")
	public Stereotype getColorStereotype() {
		return color;
	}

	@JsonProperty("color")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setColor(String value) {
		// Null is ignored here too; any other value becomes a new PHYSICAL_OBJECT_COLOR
		// stereotype.
		if (value != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.PHYSICAL_OBJECT_COLOR);
			st.setValue(value);
			this.color = st;
		}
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

	// The containers from here on are stored and returned by reference, so a caller that changes a
	// returned container changes this object.
	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties value) {
		this.properties = value;
	}

	// Relationships and the party, account, event and transaction references all share the
	// ObjectReferences type. They differ only in the XML element and JSON property they are
	// written under.
	public ObjectReferences getRelationships() {
		return relationships;
	}

	public void setRelationships(ObjectReferences value) {
		this.relationships = value;
	}

	public ObjectReferences getPartyReferences() {
		return partyReferences;
	}

	public void setPartyReferences(ObjectReferences value) {
		this.partyReferences = value;
	}

	public ObjectReferences getAccountReferences() {
		return accountReferences;
	}

	public void setAccountReferences(ObjectReferences value) {
		this.accountReferences = value;
	}

	public ObjectReferences getEventReferences() {
		return eventReferences;
	}

	public void setEventReferences(ObjectReferences value) {
		this.eventReferences = value;
	}

	public ObjectReferences getTransactionRoles() {
		return transactionRoles;
	}

	public void setTransactionRoles(ObjectReferences value) {
		this.transactionRoles = value;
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
