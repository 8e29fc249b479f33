/*
 * Records one action taken on a folio: its ids, the Action itself, the user and role, a timestamp
 * and extra properties. JAXB binds the fields, formats the timestamp through
 * CFTimestampFormatterAdapter and wraps the properties in ActionHistoryProperties. Jackson uses
 * the accessors, which leave out null ids and a null timestamp and write them through the CF
 * serializers.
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
 * One entry of a folio's action history (CFFOLIO.FOLIO_ACTION_HISTORY): who took which action, in which role and when.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "ActionHistory")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class ActionHistory {

	/**
	 * Because id and folioId are Long, null stays distinct from zero, and a null one is dropped
	 * from JSON output.
	 */
	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "FolioId")
	private Long folioId;

	/**
	 * This is nested as a full Action element, including that action's own flags and properties.
	 */
	@XmlElement(name = "Action")
	private Action action;

	@XmlElement(name = "UserId")
	private String userId;

	@XmlElement(name = "Role")
	private String role;

	/**
	 * XML text goes through the adapter and JSON output through CFTimestampSerializer, but JSON
	 * input has no custom deserializer.
	 */
	@XmlElement(name = "TimeStamp")
	@XmlJavaTypeAdapter(value = CFTimestampFormatterAdapter.class)
	private Timestamp timestamp;

	@XmlElementWrapper(name = "ActionHistoryProperties")
	@XmlElement(name = "ActionHistoryProperty")
	private List<Property> properties;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	@JsonProperty("id")
	public Long getId() {
		return id;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	@JsonProperty("id")
	public void setId(Long id) {
		this.id = id;
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	@JsonProperty("folioId")
	public Long getFolioId() {
		return folioId;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	@JsonProperty("folioId")
	public void setFolioId(Long folioId) {
		this.folioId = folioId;
	}

	@JsonProperty("action")
	public Action getAction() {
		return action;
	}

	@JsonProperty("action")
	public void setAction(Action action) {
		this.action = action;
	}

	@JsonProperty("userId")
	public String getUserId() {
		return userId;
	}

	@JsonProperty("userId")
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@JsonProperty("role")
	public String getRole() {
		return role;
	}

	@JsonProperty("role")
	public void setRole(String role) {
		this.role = role;
	}

	@JsonProperty("timestamp")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFTimestampSerializer.class)
	public Timestamp getTimestamp() {
		return timestamp;
	}

	/**
	 * With no custom deserializer, Jackson's default handling of java.sql.Timestamp reads the
	 * incoming value.
	 */
	@JsonProperty("timestamp")
	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	@JsonProperty("properties")
	public List<Property> getProperties() {
		return properties;
	}

	@JsonProperty("properties")
	public void setProperties(List<Property> properties) {
		this.properties = properties;
	}

	/**
	 * Creates the list on first use, like Action.addProperty. Entries keep call order, and
	 * duplicates are allowed.
	 */
	public void addProperty(Property property) {
		if (properties == null)
			properties = new ArrayList<Property>();
		properties.add(property);
	}

	@Override
	public String toString() {
		// Leaves out the timestamp and properties. The action is printed through its own toString,
		// and null fields print as null.
		return new StringBuilder("actionHistory:{").append("id:").append(id).append(",folioId:").append(folioId).append(",action:").append(action).append(",userId:").append(userId).append(",role:").append(role).append("}").toString();
	}
}
