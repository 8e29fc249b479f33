/*
 * Holds one role authorization as a bean bound to XML by field and to JSON by its annotated
 * accessors: the row id, the role, the action concerned and whether it is allowed. Only the id
 * gets custom JSON handling, through the CF id serializer and deserializer.
 */
package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Whether a role may take an action (CFFOLIO.FOLIO_ROLE_AUTHORIZATION).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "RoleAuthorization")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class RoleAuthorization {

	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "Role")
	private String role;

	@XmlElement(name = "Action")
	private Action action;

	/**
	 * Boxed, so an unset flag stays null instead of becoming false.
	 */
	@XmlElement(name = "Allowed")
	private Boolean allowed;

	/**
	 * The id is left out of the JSON when null and is written with CFIdSerializer; setId reads it
	 * back with CFIdDeserializer.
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

	@JsonProperty("role")
	public String getRole() {
		return role;
	}

	@JsonProperty("role")
	public void setRole(String role) {
		this.role = role;
	}

	@JsonProperty("action")
	public Action getAction() {
		return action;
	}

	@JsonProperty("action")
	public void setAction(Action action) {
		this.action = action;
	}

	@JsonProperty("allowed")
	public Boolean getAllowed() {
		return allowed;
	}

	@JsonProperty("allowed")
	public void setAllowed(Boolean allowed) {
		this.allowed = allowed;
	}

	/**
	 * Prints every field on one line, the action through its own toString; StringBuilder prints a
	 * null field as null.
	 */
	@Override
	public String toString() {
		return new StringBuilder("roleAuthorization:{").append("id:").append(id).append(",role:").append(role).append(",action:").append(action).append(",allowed:").append(allowed).append("}").toString();
	}
}
