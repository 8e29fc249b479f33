/*
 * Represents a folio basket that JAXB maps to XML through its fields and Jackson maps to JSON
 * through its annotated accessors. The stereotype is stored as a Stereotype with the INBASKET
 * lookup type, but callers set and read it as a string. JSON writes the whole Stereotype object
 * under "stereotype". equals and hashCode treat baskets as the same when their ids match or, when
 * both lack an id, when the stereotype type table and value match. clone builds a new Basket and
 * fills it through the same setters, including setStereotype.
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

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlRootElement(name = "Basket")
@XmlType(namespace = "http://www.ibm.com/cfm/dao/folio/pojo")
public class Basket extends ActionPropertyBag {

	/**
	 * This variable contains the copyright.
	 */
	public static final String COPYRIGHT =

			("\n\nLicensed Materials - Property of Examplesoft\n\nExamplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n"
					+ "Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
					+ "(C) Copyright Examplesoft Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - "
					+ "Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExamplesoft Corp.\n\n");

	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "Name")
	private String name;

	@XmlElement(name = "Description")
	private String description;

	@XmlElement(name = "StereoType")
	private Stereotype stereotype;
	
	/**
	 * In XML the list is written as a Members element that wraps one Member element per entry.
	 */
	@XmlElementWrapper(name="Members")
	@XmlElement(name="Member")
	private List<String> members;

	@XmlElement(name="Order")
	private String order;
	
	/**
	 * NON_NULL leaves "id" out of the JSON entirely while the basket has no id.
	 */
	@JsonInclude(value=JsonInclude.Include.NON_NULL)
	@JsonSerialize(using=CFIdSerializer.class)
	@JsonProperty("id")
	public Long getId() {
		return id;
	}

	@JsonDeserialize(using=CFIdDeserializer.class)
	@JsonProperty("id")
	public void setId(Long basketId) {
		this.id = basketId;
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

	
    @JsonIgnore
	public String getStereotype() {
		// A null-safe view: it returns null when no stereotype has been set, not an exception.
		return stereotype == null ? null : stereotype.getValue();
	}


    
	@JsonDeserialize(using=CFStereotypeToStringDeserializer.class)
	public void setStereotype(String value) {
		// A null value is ignored, so the current stereotype is kept and cannot be cleared this
		// way. Each non-null value builds a new INBASKET Stereotype rather than changing the old
		// one, so an instance returned earlier by getStereotypeType stays unchanged.
		if (value != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.INBASKET);
			st.setValue(value);
			this.stereotype = st;		
		}
	}
    
    @JsonProperty( "stereotype")
	public Stereotype getStereotypeType() {
		return this.stereotype;
	}

	@JsonProperty("members")
	public List<String> getMembers() {
		return members;
	}

	@JsonProperty("members")
	public void setMembers(List<String> members) {
		this.members = members;
	}
	
	public void addMember(String member){
		// setMembers stores the given list itself, so this appends to the caller's list; if that
		// list does not support add, the call throws.
		if(members==null){
			members = new ArrayList<String>();
		}
		members.add(member);
	}
	
	@JsonProperty("order")
	public String getOrder() {
		return order;
	}

	@JsonProperty("order")
	public void setOrder(String order) {
		this.order = order;
	}

	public boolean equals(Object object) {
		
		if (object instanceof Basket) {
			
			Basket basket = (Basket)object;
			
			// Compares long values rather than Long references, so two baskets with id 5 are equal
			// whatever their stereotypes. If only one basket has an id, both branches fail and the
			// result is false. Without ids, both stereotypes need a non-null type table and value
			// that match.
			if (this.getId() != null && basket.getId() != null && this.getId().longValue() == basket.getId().longValue()) {
				return true;
			}
			else if (this.getId() == null && basket.getId() == null && 
					 this.getStereotypeType() != null && basket.getStereotypeType() != null && 
					 this.getStereotypeType().getTypeTable() != null && basket.getStereotypeType().getTypeTable() != null &&
					 this.getStereotypeType().getValue() != null && basket.getStereotypeType().getValue() != null &&
					 this.getStereotypeType().getTypeTable().equals(basket.getStereotypeType().getTypeTable()) &&
					 this.getStereotypeType().getValue().equals(basket.getStereotypeType().getValue())) {
				return true;
			}
		}
		
		return false;
	}
	
	public int hashCode() {
		
		// Follows equals: equal ids give the same hash, and id-less baskets are hashed from the
		// same two stereotype fields that equals compares.
		if (this.id != null) {
			return Arrays.hashCode(new Object[] { id });
		}
		else if (stereotype == null) {
			// Id-less baskets with no stereotype all hash to 0.
			return 0;
		}
		else {
			return Arrays.hashCode(new Object[] { stereotype.getTypeTable(), stereotype.getValue() });
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {

		
		// The copy is built by the constructor, not by super.clone. Description, id, name,
		// stereotype and members are copied into it.
		Basket newBasket = new Basket();
		
		if (this.getDescription() != null) {
			newBasket.setDescription(new String(this.getDescription()));
		}
		
		if (this.getId() != null) {
			newBasket.setId(new Long(this.getId()));
		}
		
		if (this.getName() != null) {
			newBasket.setName(new String(this.getName()));
		}
		
		if (this.getStereotype() != null) {
			// Passes only the string value, so setStereotype builds a new INBASKET Stereotype and
			// the copy shares no Stereotype instance with the source.
			newBasket.setStereotype(this.getStereotype());
		}
		
		if (this.getMembers() != null) {
			for (String member : this.getMembers()) {
				// Null entries stay null and keep their position; other entries are copied into
				// new String objects.
				newBasket.addMember(member == null ? null : new String(member));
			}
		}
		
		return newBasket;
	}
	
	
	@Override
	public String toString() {
		// Uses the string form of the stereotype, so a basket with id 7 and no stereotype prints
		// "basket:{id:7,stereotype:null}".
		return new StringBuilder("basket:{id:").append(id).append(",stereotype:")
				.append(getStereotype()).append("}").toString();
	}
}
