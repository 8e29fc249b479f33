/*
 * Holds one assignment of a user to a folio, mapped to XML through its fields and to JSON through
 * its accessors. Every JSON property name is pinned by @JsonProperty, so the flags appear as
 * isComplete, isRead and isAutomatic although the getters are getComplete and so on. Timestamps
 * are java.sql.Timestamp values, formatted by CFTimestampFormatterAdapter in XML and by
 * CFTimestampSerializer in JSON output. AssignmentDAO.query fills one instance per database row.
 */
package com.ibm.fci.dao.assignment.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFTimestampFormatterAdapter;
import com.ibm.fci.common.util.CFTimestampSerializer;
import com.ibm.fci.dao.folio.pojo.GenericType;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A task assigned to a user (CFFOLIO.ASSIGNMENT), ad hoc or created automatically for a folio by
 * its workflow state.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Assignment")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/assignment/pojo")
public class Assignment {

	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "FolioId")
	private Long folioId;

	@XmlElement(name = "Assignee")
	private String assignee;

	@XmlElement(name = "Requester")
	private String requester;

	@XmlElement(name = "Description")
	private String description;

	/**
	 * Type and priority are GenericType values; AssignmentDAO fills them by looking up the stored
	 * type ids.
	 */
	@XmlElement(name = "Type")
	private GenericType type;

	@XmlElement(name = "Priority")
	private GenericType priority;

	@XmlElement(name = "DueTimestamp")
	@XmlJavaTypeAdapter(value = CFTimestampFormatterAdapter.class)
	private Timestamp dueTimestamp;

	/**
	 * The XML element is TimeStamp with a capital S, while the JSON property is timestamp.
	 */
	@XmlElement(name = "TimeStamp")
	@XmlJavaTypeAdapter(value = CFTimestampFormatterAdapter.class)
	private Timestamp timestamp;

	/**
	 * The wrappers can hold null, but AssignmentDAO.query always sets all three, to false when the
	 * column is SQL NULL.
	 */
	@XmlElement(name = "IsComplete")
	private Boolean complete;

	@XmlElement(name = "IsRead")
	private Boolean read;

	@XmlElement(name = "IsAutomatic")
	private Boolean automatic;

	/**
	 * NON_NULL drops a null id from JSON output; non-null ids are written by CFIdSerializer and
	 * read by CFIdDeserializer.
	 */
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

	@JsonProperty("assignee")
	public String getAssignee() {
		return assignee;
	}

	@JsonProperty("assignee")
	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	@JsonProperty("requester")
	public String getRequester() {
		return requester;
	}

	@JsonProperty("requester")
	public void setRequester(String requester) {
		this.requester = requester;
	}

	@JsonProperty("description")
	public String getDescription() {
		return description;
	}

	@JsonProperty("description")
	public void setDescription(String description) {
		this.description = description;
	}

	@JsonProperty("type")
	public GenericType getType() {
		return type;
	}

	@JsonProperty("type")
	public void setType(GenericType type) {
		this.type = type;
	}

	@JsonProperty("priority")
	public GenericType getPriority() {
		return priority;
	}

	@JsonProperty("priority")
	public void setPriority(GenericType priority) {
		this.priority = priority;
	}

	/**
	 * Output goes through CFTimestampSerializer and is omitted when null, but the setter has no
	 * custom deserializer, so JSON input uses Jackson's default Timestamp handling.
	 */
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

	@JsonProperty("timestamp")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFTimestampSerializer.class)
	public Timestamp getTimestamp() {
		return timestamp;
	}

	@JsonProperty("timestamp")
	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	@JsonProperty("isComplete")
	public Boolean getComplete() {
		return complete;
	}

	@JsonProperty("isComplete")
	public void setComplete(Boolean complete) {
		this.complete = complete;
	}

	@JsonProperty("isRead")
	public Boolean getRead() {
		return read;
	}

	@JsonProperty("isRead")
	public void setRead(Boolean read) {
		this.read = read;
	}

	@JsonProperty("isAutomatic")
	public Boolean getAutomatic() {
		return automatic;
	}

	@JsonProperty("isAutomatic")
	public void setAutomatic(Boolean automatic) {
		this.automatic = automatic;
	}

	/**
	 * Lists only id, folioId, assignee and complete, writing null for unset values, for example
	 * assignment:{id:5,folioId:null,assignee:null,complete:true}.
	 */
	@Override
	public String toString() {
		return new StringBuilder("assignment:{id:").append(id).append(",folioId:").append(folioId).append(",assignee:").append(assignee)
				.append(",complete:").append(complete).append("}").toString();
	}
}
