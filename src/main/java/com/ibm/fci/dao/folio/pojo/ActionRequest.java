/*
 * Carries the two property lists of an action request, one for the folios and one for the action
 * history entry, bound to XML through the fields and to JSON through the accessors.
 */
package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Body of a workflow action request: properties for the folios and for the action history entry.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "ActionRequest")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class ActionRequest {

	/**
	 * Both lists are wrapped in XML. ActionProperties holds ActionProperty elements and
	 * ActionHistoryProperties holds ActionHistoryProperty elements, matching the element names
	 * used by Action and ActionHistory.
	 */
	@XmlElementWrapper(name = "ActionProperties")
	@XmlElement(name = "ActionProperty")
	private List<Property> actionProperties;

	@XmlElementWrapper(name = "ActionHistoryProperties")
	@XmlElement(name = "ActionHistoryProperty")
	private List<Property> actionHistoryProperties;

	@JsonProperty("actionProperties")
	public List<Property> getActionProperties() {
		return actionProperties;
	}

	@JsonProperty("actionProperties")
	public void setActionProperties(List<Property> actionProperties) {
		this.actionProperties = actionProperties;
	}

	@JsonProperty("actionHistoryProperties")
	public List<Property> getActionHistoryProperties() {
		return actionHistoryProperties;
	}

	@JsonProperty("actionHistoryProperties")
	public void setActionHistoryProperties(List<Property> actionHistoryProperties) {
		this.actionHistoryProperties = actionHistoryProperties;
	}

	@Override
	public String toString() {
		// Each list is printed through List.toString, so an empty list shows as [] and an unset
		// one as null.
		return new StringBuilder("actionRequest:{").append("actionProperties:").append(actionProperties).append(",actionHistoryProperties:").append(actionHistoryProperties).append("}").toString();
	}
}
