/*
 * Holds one state of a folio object: its id, name, description, a stereotype and a list of context
 * properties, bound to XML through the fields and to JSON through the accessors. The stereotype is
 * set and read as a plain string but kept as a Stereotype object tagged as a folio-state lookup,
 * which JSON writes out whole under "stereotype". isInactive reads the properties to decide
 * whether the state is switched off, and equality matches on the id or on the stereotype value.
 */
package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Details State for a FolioObject
 **/
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "State")
@XmlType(namespace = "http://www.ibm.com/cfm/dao/folio/pojo")
public class State{

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nExample Insight Product PID 5900-A0H\n\nExample Insight Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "Name")
	private String name;

	@XmlElement(name = "Description")
	private String description;

	@XmlElement(name = "StereoType")
	private Stereotype stereotype;

	/**
	 * context properties of the state
	 */
	@XmlElementWrapper(name = "StateProperties")
	@XmlElement(name = "StateProperty")
	private List<Property> properties;

	// JAXB requires a no-arg constructor
	public State(){}

	@JsonInclude(value = JsonInclude.Include.NON_NULL)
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

	/**
	 * Unwraps the stored Stereotype to its value, giving null when none is set; equals and
	 * toString compare and print this string.
	 */
	@JsonIgnore
	public String getStereotype() {
		return (stereotype == null) ? null : stereotype.getValue();
	}

	/**
	 * Each non-null value builds a new Stereotype rather than changing the one already held, and
	 * null clears it.
	 */
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
		// Deserialize string pulled from the StereoType node in the State Json
	public void setStereotype(String stereotypeValue) {
		if (stereotypeValue != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.FOLIO_STATE);
			st.setValue(stereotypeValue);
			this.stereotype = st;
		} else {
			this.stereotype = null;
		}
	}

	@JsonProperty("stereotype")
	public Stereotype getStereotypeType() {
		return this.stereotype;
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
	 * Creates the list on first use and appends without checking for duplicates.
	 */
	public void addProperty(Property property) {
		if (this.properties == null)
			this.properties = new ArrayList<>();

		this.properties.add(property);
	}

	/**
	 * Prints only the id and stereotype value, so state 4 with stereotype open gives
	 * state:{id:4,stereotype:open}.
	 */
	@Override
	public String toString() {
		return new StringBuilder("state:{id:")
			.append(id)
			.append(",stereotype:")
			.append(getStereotype())
			.append("}").toString();
	}

	/**
	 * The first property whose type stereotype is "inactive" decides the answer through
	 * Boolean.parseBoolean, which gives true only for "true" in any case, so "TRUE" means inactive
	 * while "yes" or a null value does not. With no such property, or no list at all, the state
	 * counts as active.
	 */
	@JsonIgnore
	public boolean isInactive() {
		if (this.getProperties() != null) {
			for (Property property : this.getProperties()) {
				if (property.getType().getStereotype().equals("inactive")) {
					return Boolean.parseBoolean(property.getValue());
				}
			}
		}

		return false;
	}

	/**
	 * A non-null id on the other side that equals this id gives a match. Otherwise two states
	 * match when their stereotype strings are equal, so states 1 and 2 that both carry stereotype
	 * closed are equal, and the lookup type is not compared. Anything that is not a State is
	 * unequal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof State) {
			State state = (State) o;
			if (state.getId() != null && state.getId().equals(this.getId())) {
				return true;

			} else if (state.getStereotype() != null
					&& state.getStereotype().equals(this.getStereotype())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Gives one shared hash to every state with an id or a stereotype, since equals may match such
	 * states on either field, and falls back to the identity hash when both are null.
	 */
	@Override
	public int hashCode() {
		if (this.id != null || this.stereotype != null) {
			return 0;
		}

		return super.hashCode();
	}
}
