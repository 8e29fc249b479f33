/*
 * Holds a typed value made of id, name, description, order and a Stereotype wrapper, bound to XML
 * through its fields and to JSON through annotated accessors. The stereotype is reached two ways.
 * getStereotype and the two-argument setter work on its string value plus a lookup type, while
 * getStereotypeType and setStereotypeType hand over the Stereotype object itself. equals, hashCode
 * and clone all depend on whether id and the stereotype are set, so the choice of setter changes
 * how instances compare and hash.
 */
package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A generic typed value (id, name, description, stereotype and order), 
 * used for example as a folio's context or priority. 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Type")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class GenericType {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind Ltd.\n\nNorthwind Case Analytics PID 5900-A0H\n\nNorthwind Case Analytics, Private PID 5737-E41\n\n(C) Copyright Northwind Ltd. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nNorthwind Ltd.\n\n";

	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "Name")
	private String name;

	@XmlElement(name = "Description")
	private String description;

	@XmlElement(name = "StereoType")
	private Stereotype stereotype;
	
	@XmlElement(name = "Order")
	private Integer order;

	public GenericType(){}
	
	/**
	 * Copies the POJO's fields and always creates a Stereotype, even when the POJO's stereotype
	 * string is null, so objects built here always take the shared hash in hashCode; a null type
	 * argument throws NullPointerException on its first read.
	 */
	public GenericType(GenericTypePOJO type, StereotypeLookupType stereotype){
		this.id = type.getId();
		setStereotype(type.getStereotype(),stereotype);
		this.name = type.getName();
		this.description = type.getDescription();
		this.order = type.getOrder();
	}
	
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

	
	// DAO
	public String getStereotype() {
		// Returns the string value, or null when no Stereotype object is set; a Stereotype holding
		// a null value also yields null.
		return (stereotype == null) ? null : stereotype.getValue();
	}

	public void setStereotype(String value, StereotypeLookupType type) {
		Stereotype st = new Stereotype(type);
		st.setValue(value);
		this.stereotype = st;
	}
	
	// JSON
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setStereotype(String value) {
		// Unlike the two-argument setter, this builds the Stereotype with its no-argument
		// constructor, so no lookup type is attached.
		Stereotype st = new Stereotype();
		st.setValue(value);
		this.stereotype = st;
	}	
	
	// JSON
	@JsonProperty("stereotype")
	public Stereotype getStereotypeType() {
		return stereotype;
	}

	// JSON
	public void setStereotypeType(Stereotype type) {
		// Stores the given object by reference; passing null clears the stereotype.
		this.stereotype = type;
	}
	
	@JsonProperty("order")
	public Integer getOrder() {
		return order;
	}

	@JsonProperty("order")
	public void setOrder(Integer order) {
		this.order = order;
	}

	@Override
	public boolean equals(Object o) {
		if ( o instanceof GenericType ) {
			GenericType type = (GenericType) o;
			// Either match is enough: the argument's id is non-null and equal to this id, or its
			// stereotype value is non-null and equal to this one. Example: {id 1, stereotype X}
			// equals {id 2, stereotype X}. Otherwise Object.equals decides, which is identity.
			if ( ( type.getId() != null && type.getId().equals(getId()) ) ||
					( type.getStereotype() != null && type.getStereotype().equals(getStereotype()) ) ){
				return true;
			}
		}
		return super.equals(o);
	}
	
	@Override
	public int hashCode() {
		// Since equals accepts a match on either id or stereotype value, every type with an id or
		// a Stereotype object shares one hash. With both null, it falls back to the identity hash.
		if ( this.id != null || this.stereotype != null ){
			// The array holds only the class object, so this value is one constant shared by every
			// such instance in a run.
			return Arrays.hashCode(new Object[] { GenericType.class });
		}
		else {
			return super.hashCode();
		}
	}
	
	@Override
	public Object clone()  throws CloneNotSupportedException {
		// Name and order are copied as well.
		GenericType type = new GenericType();
		type.setName(this.getName());
		type.setOrder(this.getOrder());
		
		if ( this.getDescription() != null ) {
			type.setDescription(new String(this.getDescription()));
		}
		
		if ( this.getId() != null ) {
			type.setId(new Long(this.getId()));
		}
		
		if ( this.getStereotype() != null) {
			// The Stereotype object is shared with the copy, not cloned, and it is carried over
			// only when its value is non-null; a Stereotype with a null value is dropped.
			type.setStereotypeType(this.getStereotypeType());
		}
		
		return type;
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append("{")
		.append("id:").append(id)
		.append(",name:").append(name)
		.append(",description:").append(description)
		.append(",order:").append(order)
		.append(",stereotype:").append((stereotype != null) ? stereotype.toString() : "null")
		.append("}")
		.toString();
	}
}
