/*
 * Holds one folio as a mutable bean bound to both XML and JSON. JAXB reads and writes the private
 * fields directly, under the element names set on each field. Jackson goes through the annotated
 * getters and setters instead, so the two formats can differ for the same object. The child
 * collections start out null and are created as ArrayList by the first add call, while the setters
 * replace them by reference. Equality here is by id alone, and clone copies only a few fields, so
 * a copy carries far less than its source.
 */
package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFTimestampFormatterAdapter;
import com.ibm.fci.common.util.CFTimestampSerializer;
import com.ibm.fci.dao.annotations.VariableValue;
import com.ibm.fci.dao.assignment.pojo.Assignment;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A folio represents a condition of interest, together with its related 
 * objects, notes, properties, document references and actions. 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Folio")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class Folio extends ActionPropertyBag {

	/**
	 * License notice text; being static, it is not bound by JAXB field access, and Jackson does
	 * not write it as a property.
	 */
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind Ltd.\n\nNorthwind Case Analytics PID 5900-A0H\n\nNorthwind Case Analytics, Private PID 5737-E41\n\n(C) Copyright Northwind Ltd. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nNorthwind Ltd.\n\n";

	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "Assignee")
	private String assignee;

	@XmlElement(name = "Name")
	private String name;

	@XmlElement(name = "Description")
	private String description;

	@XmlElement(name = "Key")
	private String key;

	@XmlElement(name = "Score")
	private BigDecimal score;

	/**
	 * Kept as a plain String, unlike the two Timestamp fields below, which go through
	 * CFTimestampFormatterAdapter in XML and CFTimestampSerializer in JSON; no date format is
	 * applied to this one here.
	 */
	@VariableValue
	@XmlElement(name = "TimeStamp")
	private String timestamp;

	@XmlElement(name = "IsManuallyCreated")
	private Boolean isManuallyCreated;

	@XmlElement(name = "IsConfidential")
	private Boolean isConfidential;

	@XmlElement(name = "State")
	private State state;

	@XmlElement(name = "Priority")
	private GenericType priority;

	@XmlElement(name = "Context")
	private GenericType context;

	@XmlElement(name = "Value")
	private Value value;

	/**
	 * lockedBy and lockedTimestamp are independent fields, and nothing in this class sets or
	 * clears one when the other changes.
	 */
	@XmlElement(name = "LockedBy")
	private String lockedBy;

	@XmlElement(name = "LockedTimestamp")
	@XmlJavaTypeAdapter(value = CFTimestampFormatterAdapter.class)
	private Timestamp lockedTimestamp;

	@XmlElement(name = "DueTimestamp")
	@XmlJavaTypeAdapter(value = CFTimestampFormatterAdapter.class)
	private Timestamp dueTimestamp;

	/**
	 * Each wrapped list is written in XML as a wrapper element holding one child element per
	 * entry: a null list leaves the wrapper out, and an empty list writes an empty wrapper.
	 */
	@XmlElementWrapper(name = "Notes")
	@XmlElement(name = "Note")
	private List<Note> notes;
	
	@XmlElementWrapper(name = "Relationships")
	@XmlElement(name = "Relationship")
	private List<Relationship> relationships;

	@XmlElementWrapper(name = "RelatedObjects")
	@XmlElement(name = "RelatedObject")
	private List<RelatedObject> relatedObjects;
	
	@XmlElement(name = "Basket")
	private Basket basket;

	@XmlElementWrapper(name = "ValueAssessments")
	@XmlElement(name = "ValueAssessment")
	private List<ValueAssessment> valueAssessments;

	@XmlElementWrapper(name = "Properties")
	@XmlElement(name = "Property")
	private List<Property> properties;

	@XmlElementWrapper(name = "DocumentReferences")
	@XmlElement(name = "DocumentReference")
	private List<DocumentReference> documentReferences;

	@XmlElementWrapper(name = "Actions")
	@XmlElement(name = "Action")
	private List<Action> actions;

	/**
	 * Has no XML annotation, but field access still binds it, under the default element name
	 * assignments, with one element per entry and no wrapper.
	 */
	private List<Assignment> assignments;

	@XmlElementWrapper(name = "RelatedNotes")
	@XmlElement(name = "RelatedNote")	
	private List<RelatedNote> relatedNotes;

	@XmlElementWrapper(name = "RelatedDocumentReferences")
	@XmlElement(name = "RelatedDocumentReference")	
	private List<RelatedDocumentReference> relatedDocumentReferences;
	
	/**
	 * Left out of JSON when null; the id goes through CFIdSerializer on output and
	 * CFIdDeserializer on input, so its JSON form is decided there rather than by Jackson's
	 * default Long handling.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	@JsonProperty("id")
	public Long getId() {
		return this.id;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	@JsonProperty("id")
	public void setId(Long folioId) {
		this.id = folioId;
	}

	@JsonProperty("assignee")
	public String getAssignee() {
		return assignee;
	}

	@JsonProperty("assignee")
	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	@JsonProperty("lockedBy")
	public String getLockedBy() {
		return lockedBy;
	}

	@JsonProperty("lockedBy")
	public void setLockedBy(String lockedBy) {
		this.lockedBy = lockedBy;
	}

	/**
	 * Omitted from JSON when null, like dueTimestamp below; when present, its text is produced by
	 * CFTimestampSerializer.
	 */
	@JsonProperty("lockedTimestamp")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFTimestampSerializer.class)
	public Timestamp getLockedTimestamp() {
		return lockedTimestamp;
	}

	@JsonProperty("lockedTimestamp")
	public void setLockedTimestamp(Timestamp value) {
		this.lockedTimestamp = value;
	}


	@JsonProperty("dueTimestamp")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFTimestampSerializer.class)
	public Timestamp getDueTimestamp() {
		return dueTimestamp;
	}

	@JsonProperty("dueTimestamp")
	public void setDueTimestamp(Timestamp dueTimestamp) {
		this.dueTimestamp = dueTimestamp;
	}


	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("description")
	public String getDescription() {
		return description;
	}

	@JsonProperty("description")
	public void setDescription(String description) {
		this.description = description;
	}

	@JsonProperty("key")
	public String getKey() {
		return key;
	}

	@JsonProperty("key")
	public void setKey(String key) {
		this.key = key;
	}

	@JsonProperty("score")
	public BigDecimal getScore() {
		return score;
	}

	@JsonProperty("score")
	public void setScore(BigDecimal score) {
		this.score = score;
	}

	/**
	 * Left out of JSON when null, while the setter accepts any string as is.
	 */
	@JsonProperty("timestamp")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getTimestamp() {
		return timestamp;
	}

	@JsonProperty("timestamp")
	public void setTimestamp(String value) {
		this.timestamp = value;
	}

	/**
	 * The explicit JsonProperty is what exposes this Boolean-returning is-getter to Jackson, whose
	 * automatic is-getter detection covers only primitive boolean; it can return null.
	 */
	@JsonProperty("isManuallyCreated")
	public Boolean isManuallyCreated() {
		return isManuallyCreated;
	}

	@JsonProperty("isManuallyCreated")
	public void setManuallyCreated(Boolean isManuallyCreated) {
		this.isManuallyCreated = isManuallyCreated;
	}

	@JsonProperty("isConfidential")
	public Boolean isConfidential() {
		// A null flag reads as false here, so JSON always carries true or false, while XML reads
		// the field and omits the element when it is null; a JSON round trip therefore turns null
		// into false.
		return isConfidential == null ? false : isConfidential.booleanValue();
	}

	@JsonProperty("isConfidential")
	public void setConfidential(Boolean isConfidential) {
		this.isConfidential = isConfidential;
	}

	@JsonProperty("state")
	public State getState() {
		return state;
	}

	@JsonProperty("state")
	public void setState(State folioState) {
		this.state = folioState;
	}

	@JsonProperty("priority")
	public GenericType getPriority() {
		return priority;
	}

	@JsonProperty("priority")
	public void setPriority(GenericType priorityType) {
		this.priority = priorityType;
	}

	@JsonProperty("context")
	public GenericType getContext() {
		return context;
	}

	@JsonProperty("context")
	public void setContext(GenericType context) {
		this.context = context;
	}
	
	@JsonProperty("value")
	public Value getValue() {
		return value;
	}

	@JsonProperty("value")
	public void setValue(Value value) {
		this.value = value;
	}	

	/**
	 * @return the notes
	 */
	@JsonProperty("notes")
	public List<Note> getNotes() {
		return notes;
	}

	/**
	 * @param folioNotes the notes to set
	 */
	@JsonProperty("notes")
	public void setNotes(List<Note> folioNotes) {
		this.notes = folioNotes;
	}
	
	/**
	 * @param note the note to add
	 */
	public void addNote(Note note) {
		// Creates the list on the first add. Null entries and duplicates are appended as given,
		// and a list passed to setNotes earlier is changed in place, so the caller's own reference
		// sees the new note.
		if ( this.notes == null ) {
			this.notes = new ArrayList<Note>();
		}
		this.notes.add(note);
	}
	
	/**
	 * @return the relationships
	 */
	@JsonProperty("relationships")
	public List<Relationship> getRelationships() {
		return relationships;
	}

	@JsonProperty("relationships")
	public void setRelationships(List<Relationship> relationships) {
		this.relationships = relationships;
	}
	
	/**
	 * @param relationship the relationship to add
	 */
	public void addRelationship(Relationship relationship) {
		// Same lazy creation as addNote, so a relationships list set by the caller is appended to
		// in place.
		if ( relationships == null ) {
			relationships = new ArrayList<Relationship>();
		}
		relationships.add(relationship);
	}

	/**
	 * @return the relatedObjects
	 */
	@JsonProperty("relatedObjects")
	public List<RelatedObject> getRelatedObjects() {
		return relatedObjects;
	}

	@JsonProperty("relatedObjects")
	public void setRelateddObjects(List<RelatedObject> relatedObjects) {
		this.relatedObjects = relatedObjects;
	}

	/**
	 * @param relatedObject the relatedObject to add
	 */
	public void addRelatedObject(RelatedObject relatedObject) {
		if ( this.relatedObjects == null ) {
			this.relatedObjects = new ArrayList<RelatedObject>();
		}
		this.relatedObjects.add(relatedObject);
	}
	
	@JsonProperty("basket")
	public Basket getBasket() {
		return this.basket;
	}

	@JsonProperty("basket")
	public void setBasket(Basket basket){
		this.basket = basket;
	}

	/**
	 * @return the valueAssessments
	 */
	@JsonProperty("valueAssessments")
	public List<ValueAssessment> getValueAssessments() {
		return valueAssessments;
	}

	@JsonProperty("valueAssessments")
	public void setValueAssessments(List<ValueAssessment> valueAssessments) {
		this.valueAssessments = valueAssessments;
	}
	
	public void addValueAssessment(ValueAssessment valueAssessment) {
		// Lazy creation as in addNote; the list is only created here, never emptied.
		if ( this.valueAssessments == null ) {
			this.valueAssessments = new ArrayList<ValueAssessment>();
		}
		this.valueAssessments.add(valueAssessment);
	}
	
	/**
	 * @return the properties
	 */
	@JsonProperty("properties")
	public List<Property> getProperties() {
		return properties;
	}

	/**
	 * @param properties the properties to set
	 */
	@JsonProperty("properties")
	public void setProperties(List<Property> properties) {
		this.properties = properties;
	}
	
	public void addProperty(Property property) {
		if ( this.properties == null ) {
			this.properties = new ArrayList<Property>();
		}
		this.properties.add(property);
	}
	
	/**
	 * @return the documentReferences
	 */
	@JsonProperty("documentReferences")
	public List<DocumentReference> getDocumentReferences() {
		return documentReferences;
	}

	/**
	 * @param documentReferences the documentReferences to set
	 */
	@JsonProperty("documentReferences")
	public void setDocumentReferences(List<DocumentReference> documentReferences) {
		this.documentReferences = documentReferences;
	}
	
	public void addDocumentReference(DocumentReference documentReference) {
		if ( this.documentReferences == null ) {
			this.documentReferences = new ArrayList<DocumentReference>();
		}
		this.documentReferences.add(documentReference);
	}

	@JsonProperty("assignments")
	public List<Assignment> getAssignments() {
		return assignments;
	}

	@JsonProperty("assignments")
	public void setAssignments(List<Assignment> assignments) {
		this.assignments = assignments;
	}
	
	public void addAssignment(Assignment assignment) {
		// Assignments added here appear in JSON under assignments and in XML through the default
		// binding of the field.
		if ( this.assignments == null ) {
			this.assignments = new ArrayList<Assignment>();
		}
		this.assignments.add(assignment);
	}

	@JsonProperty("actions")
	public List<Action> getActions() {
		return actions;
	}

	@JsonProperty("actions")
	public void setActions(List<Action> actions) {
		this.actions = actions;
	}

	public void addAction(Action action) {
		// Same pattern as the other add methods; the first call creates the list, and later calls
		// append to it.
		if ( this.actions == null ) {
			this.actions = new ArrayList<Action>();
		}
		this.actions.add(action);
	}


	@JsonProperty("relatedNotes")
	public List<RelatedNote> getRelatedNotes() {
		return relatedNotes;
	}

	@JsonProperty("relatedNotes")
	public void setRelatedNotes(List<RelatedNote> relatedNotes) {
		this.relatedNotes = relatedNotes;
	}
	
	/**
	 * @param relatedNote the relatedNote to add
	 */
	public void addRelatedNote(RelatedNote relatedNote) {
		if ( this.relatedNotes == null ) {
			this.relatedNotes = new ArrayList<RelatedNote>();
		}
		this.relatedNotes.add(relatedNote);
	}

	@JsonProperty("relatedDocumentReferences")
	public List<RelatedDocumentReference> getRelatedDocumentReferences() {
		return relatedDocumentReferences;
	}

	@JsonProperty("relatedDocumentReferences")
	public void setRelatedDocumentReferences(List<RelatedDocumentReference> relatedDocumentReferences) {
		this.relatedDocumentReferences = relatedDocumentReferences;
	}
	
	/**
	 * @param relatedDocumentReference the relatedDocumentReference to add
	 */
	public void addRelatedDocumentReference(RelatedDocumentReference relatedDocumentReference) {
		// Last of the lazy add methods; like the others, it keeps no check against duplicates.
		if ( this.relatedDocumentReferences == null ) {
			this.relatedDocumentReferences = new ArrayList<RelatedDocumentReference>();
		}
		this.relatedDocumentReferences.add(relatedDocumentReference);
	}


	@Override
	public boolean equals(Object o) {
		if ( o instanceof Folio ) {
			Folio folio = (Folio) o;
			// Matches only another Folio whose id is non-null and equal to this id, and every
			// other field is ignored. Example: ids 5 and 5 compare equal even with different
			// names, while ids null and null do not.
			if ( folio.getId() != null && folio.getId().equals(getId()) ) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Delegates to ActionPropertyBag instead of hashing id, the only field equals compares.
		return super.hashCode();
	}
	
	// Partial deep copy: id, assignee, context and basket only
	@Override
	public Object clone()  throws CloneNotSupportedException {
		// Starts from a new Folio rather than super.clone, so no other Folio field and no
		// ActionPropertyBag state of this instance reaches the copy.
		Folio newFolio = new Folio();
		
		if ( this.getId() != null ) {
			// new Long and new String give the copy its own objects, holding equal values.
			newFolio.setId(new Long(this.getId()));
		}
		
		if ( this.getAssignee() != null ) {
			newFolio.setAssignee(new String(this.getAssignee()));
		}

		if ( this.getContext() != null ) {
			// The context goes through GenericType.clone, which may share its Stereotype object
			// with the source; a CloneNotSupportedException from it or from Basket.clone
			// propagates to the caller.
			newFolio.setContext((GenericType)this.getContext().clone());
		}
		// Need to clone basket
		if ( this.getBasket() != null ) {
			newFolio.setBasket((Basket) basket.clone());
		}
		return newFolio;
	}
	
	@Override
	public String toString() {
		// Prints only six fields, leaving out the lists and other scalars; null values appear as
		// the text null.
		return new StringBuilder().append("{")
				.append("id:").append(id)
				.append(",assignee:").append(assignee)
				.append(",lockedBy:").append(lockedBy)
				.append(",state:").append(state)
				.append(",context:").append((context != null) ? context.toString() : "null")
				.append(",basket:").append(basket)
				.append("}")
				.toString();
	}

}
