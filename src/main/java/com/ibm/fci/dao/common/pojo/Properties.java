/*
 * JAXB-bound container holding two lists, plain properties and party properties, each created on
 * first add.
 */
package com.ibm.fci.dao.common.pojo;

import com.ibm.fci.cm.cedm.pojo.PartyProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder makes every Property element precede every PartyProperty element when marshalled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "property", "partyProperty" })
public class Properties {

	// required affects only the generated schema; the list stays null until set or added to.
	@XmlElement(name = "Property", required = true)
	private List<Property> property;
	@XmlElement(name = "PartyProperty", required = true)
	private List<PartyProperty> partyProperty;
		
	public List<Property> getProperty() {
		return property;
	}
	
	// Stores the caller's list itself, without copying.
	public void setProperty(List<Property> value) {
		this.property = value;
	}
	
	// Creating the list lazily means a container that was never added to keeps null rather than an
	// empty list.
	public void addProperty(Property item) {
		if (property == null) {
			property = new ArrayList<Property>();
		}
		property.add(item);
	}
	
	public List<PartyProperty> getPartyProperty() {
		return partyProperty;
	}

	public void setPartyProperty(List<PartyProperty> partyProperty) {
		this.partyProperty = partyProperty;
	}
	
	// Same lazy creation as addProperty, kept separate so either list can stay null while the
	// other is filled.
	public void addPartyProperty(PartyProperty item) {
		if (partyProperty == null) {
			partyProperty = new ArrayList<PartyProperty>();
		}
		partyProperty.add(item);
	}

}
