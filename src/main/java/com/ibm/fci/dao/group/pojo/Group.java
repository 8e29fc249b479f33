/*
 * Holds one group record in a form that JAXB can map to and from XML and Jackson can map to and
 * from JSON. The record carries identity and remote-system keys, descriptive text, fraud flags, a
 * timestamp string, a list of member references, and nested assessment, property, location,
 * annotation and folio containers. JAXB reads and writes the fields directly, in the order fixed
 * by the class annotations. Jackson goes through the accessors instead, and the two id properties
 * pass through custom serializers. The nested enum ties each kind of referenced object to a table
 * and to the column that holds that object's id.
 */
package com.ibm.fci.dao.group.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.GroupType;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.dao.annotations.VariableValue;
import com.ibm.fci.dao.common.pojo.Annotations;
import com.ibm.fci.dao.common.pojo.CFObject;
import com.ibm.fci.dao.common.pojo.FolioReferences;
import com.ibm.fci.dao.common.pojo.FraudAssessments;
import com.ibm.fci.dao.common.pojo.GroupReference;
import com.ibm.fci.dao.common.pojo.Locations;
import com.ibm.fci.dao.common.pojo.Properties;
import com.ibm.fci.dao.common.pojo.ValueAssessments;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB skips the getters, so the lazy list creation in getObjects does not run
 * during marshalling. propOrder must name every mapped field; a field that is added without an
 * entry here makes JAXB context creation fail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="", propOrder = {
		"id",
		"remoteKey",
		"remoteSystemId",
	    "remoteSystemName",
	    "name",
		"description",
		"stereotype",
		"groupType",
		"pastConfirmedFraud",
		"pastSuspectedFraud",
		"timestamp",
		"objects",
		"fraudAssessments",
		"properties",
		"valueAssessments",
		"locations",
		"annotations",
		"folioReferences"
})
@XmlRootElement(name = "Group")
public class Group extends CFObject {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nExample Product PID 0000-000\n\nExample Product, Private PID 0000-001\n\n(C) Copyright Example Vendor 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Vendor.\n\n";
	
	@VariableValue
	@XmlElement(name = "Id")
	protected Long id;
	
	@XmlElement(name = "Name", required = true)
	protected String name;
	
	@XmlElement(name = "RemoteKey")
	private String remoteKey;
	
	// With no name given, the XML element takes the field name (remoteSystemId), unlike the
	// capitalised names used by most other fields.
	@XmlElement
	private Long remoteSystemId;
	
	@XmlElement
	private String remoteSystemName;
	
	@XmlElement(name = "Description", required = true)
	protected String description;
	
	@XmlElement(name = "Stereotype", required = true)
	protected String stereotype;

	@XmlElement(name = "groupType")
	protected GroupType groupType;

	// Both fraud flags are Boolean wrappers, so an unset value stays null and is kept apart from
	// false.
	@XmlElement(name = "pastConfirmedFraud")
	private Boolean pastConfirmedFraud;

	@XmlElement(name = "pastSuspectedFraud")
	private Boolean pastSuspectedFraud;

	// The timestamp is kept as a raw string; nothing here parses or checks its format.
	@VariableValue
	@XmlElement(name = "Timestamp", required = true)
	protected java.lang.String timestamp;
	
	// No wrapper element is declared, so each reference is written as its own repeated Objects
	// element.
	@XmlElement(name = "Objects")
	protected List<GroupReference> objects;
	
	@XmlElement(name = "FraudAssessments", required = true)
	protected FraudAssessments fraudAssessments;
	
	@XmlElement(name = "Properties", required = true)
	protected Properties properties;

	@XmlElement(name = "ValueAssessments", required = true)
	protected ValueAssessments valueAssessments;
	
	@XmlElement(name = "Locations")
	protected Locations locations;
	
	@XmlElement(name = "Annotations")
	protected Annotations annotations;

	@XmlElement(name = "FolioReferences")
	protected FolioReferences folioReferences;

	// Each constant links an ObjectType to the reference table and to the id column used for that
	// kind of member.
	public static enum ObjectGroupReference {
		PARTY_GROUP_REFERENCE("CFFACT.PARTY_GROUP_REFERENCE",
				"PARTY_ID", ObjectType.PARTY),
		ACCOUNT_GROUP_REFERENCE("CFFACT.ACCOUNT_GROUP_REFERENCE",
				"ACCOUNT_ID", ObjectType.ACCOUNT),
		TXN_GROUP_REFERENCE("CFFACT.TRANSACTION_GROUP_REFERENCE",
				"TRANSACTION_ID", ObjectType.TRANSACTION);

		private String tableName;
		private String referenceColumnId;
		private ObjectType type;
		
		private ObjectGroupReference(String tableName, String referenceColumnId, ObjectType type) {
			this.tableName = tableName;
			this.referenceColumnId = referenceColumnId;
			this.type = type;
		}

		public String getRefColumnId() {
			return this.referenceColumnId;
		}
		
		public String getTableName() {
			return tableName;
		}

		public ObjectType getType() {
			return type;
		}

		/**
		 * Compares v with the ObjectType value of each constant in declaration order, not with the
		 * enum name or the table name. For example, the value of ObjectType.ACCOUNT returns
		 * ACCOUNT_GROUP_REFERENCE, whose getTableName gives "CFFACT.ACCOUNT_GROUP_REFERENCE" and
		 * getRefColumnId gives "ACCOUNT_ID". A null or unmatched v ends in an
		 * IllegalArgumentException with v as its message.
		 */
		public static ObjectGroupReference fromValue(String v) {
			for (ObjectGroupReference c: ObjectGroupReference.values()) {
				if (c.getType().value().equals(v)) {
					return c;
				}
			}
			throw new IllegalArgumentException(v);
		}
		
	}
	
	// A null id is left out of the JSON entirely; a non-null id is written by CFIdSerializer, and
	// setId reads it back through the matching deserializer.
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getId() {
		return id;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setId(Long value) {
		this.id = value;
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

	public String getStereotype() {
		return stereotype;
	}

	public void setStereotype(String stereotype) {
		this.stereotype = stereotype;
	}

	public GroupType getGroupType() {
		return groupType;
	}

	public void setGroupType(GroupType groupType) {
		this.groupType = groupType;
	}

	public Boolean isPastConfirmedFraud() {
		return pastConfirmedFraud;
	}

	public void setPastConfirmedFraud(Boolean value) {
		this.pastConfirmedFraud = value;
	}

	public Boolean isPastSuspectedFraud() {
		return pastSuspectedFraud;
	}

	public void setPastSuspectedFraud(Boolean value) {
		this.pastSuspectedFraud = value;
	}

	public java.lang.String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(java.lang.String value) {
		this.timestamp = value;
	}

	// Creates and stores an empty list on first access, so callers can add to the result without a
	// null check. The list returned is the live field, so changes to it change this group. After
	// setObjects(null), the next call creates a fresh list.
	public List<GroupReference> getObjects() {
		if (objects == null) {
            objects = new ArrayList<GroupReference>();
        }
        return objects;
	}

	public void setObjects(List<GroupReference> value) {
		this.objects = value;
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

	public String getRemoteKey() {
		return remoteKey;
	}

	public void setRemoteKey(String remoteKey) {
		this.remoteKey = remoteKey;
	}

	public ValueAssessments getValueAssessments() {
		return valueAssessments;
	}

	public void setValueAssessments(ValueAssessments value) {
		this.valueAssessments = value;
	}

	// Same JSON treatment as the id: left out when null, and otherwise routed through the custom
	// id serializer and deserializer.
	@JsonSerialize(using = CFIdSerializer.class)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Long getRemoteSystemId() {
		return remoteSystemId;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setRemoteSystemId(Long remoteSystemId) {
		this.remoteSystemId = remoteSystemId;
	}

	public String getRemoteSystemName() {
		return remoteSystemName;
	}

	public void setRemoteSystemName(String remoteSystemName) {
		this.remoteSystemName = remoteSystemName;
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
