/*
 * Describes a folio action with manual and workflow flags and a list of properties. XML is bound
 * through the fields, JSON through the accessors, and in JSON the flags appear as isManual and
 * isWorkflow.
 */
package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A folio action (CFFOLIO.FOLIO_ACTION). Manual actions are started by a user, automatic ones by
 * the workflow; workflow actions move a folio between states through transitions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Action")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class Action extends GenericType {

	@XmlElement(name = "IsManual")
	private Boolean manual;

	@XmlElement(name = "IsWorkflow")
	private Boolean workflow;

	/**
	 * In XML the list is wrapped: one ActionProperties element holds an ActionProperty element for
	 * each entry.
	 */
	@XmlElementWrapper(name = "ActionProperties")
	@XmlElement(name = "ActionProperty")
	private List<Property> properties;

	@JsonProperty("isManual")
	public Boolean getManual() {
		return manual;
	}

	@JsonProperty("isManual")
	public void setManual(Boolean manual) {
		this.manual = manual;
	}

	@JsonProperty("isWorkflow")
	public Boolean getWorkflow() {
		return workflow;
	}

	@JsonProperty("isWorkflow")
	public void setWorkflow(Boolean workflow) {
		this.workflow = workflow;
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
	 * Creates the list on first use, so properties stays null until the first add or set. Entries
	 * keep call order, and duplicates are kept.
	 */
	public void addProperty(Property property) {
		if (properties == null)
			properties = new ArrayList<Property>();
		properties.add(property);
	}
}
