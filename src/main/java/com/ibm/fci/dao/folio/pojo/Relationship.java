/*
 * Holds one typed link from a source folio to a target folio, with its own id, a type and a list
 * of properties, and is bound to both XML and JSON. XML binding reads the fields directly, while
 * JSON goes through the annotated accessors, so the id serializers and the "type" and "properties"
 * names apply only to JSON. Equality is loose: a shared id, or the same two folios and type in
 * either direction, makes two relationships equal, and hashCode is kept coarse to stay consistent
 * with that.
 */
package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;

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
 * Details Relationship for Folio
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Relationship")
@XmlType(namespace = "http://www.ibm.com/cfm/dao/folio/pojo")
public class Relationship extends ActionPropertyBag {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nExample Insight Product PID 5900-A0H\n\nExample Insight Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "SourceFolioId")
	private Long sourceFolioId;

	@XmlElement(name = "TargetFolioId")
	private Long targetFolioId;

	@XmlElement(name = "RelationshipType")
	private GenericType relationshipType;

	@XmlElementWrapper(name = "RelationshipProperties")
	@XmlElement(name = "RelationshipProperty")
	private List<Property> properties;

	/**
	 * NON_NULL drops the id from JSON output when it is null; both folio ids follow the same
	 * pattern.
	 */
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

	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	@JsonProperty("sourceFolioId")
	public Long getSourceFolioId() {
		return sourceFolioId;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	@JsonProperty("sourceFolioId")
	public void setSourceFolioId(Long sourceFolioId) {
		this.sourceFolioId = sourceFolioId;
	}

	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	@JsonProperty("targetFolioId")
	public Long getTargetFolioId() {
		return targetFolioId;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	@JsonProperty("targetFolioId")
	public void setTargetFolioId(Long targetFolioId) {
		this.targetFolioId = targetFolioId;
	}

	/**
	 * The field is named RelationshipType in XML but is exposed to JSON as "type" through this
	 * getter and setType.
	 */
	@JsonProperty("type")
	public GenericType getType() {
		return relationshipType;
	}

	@JsonProperty("type")
	public void setType(GenericType relationshipType) {
		this.relationshipType = relationshipType;
	}

	@JsonProperty("properties")
	public List<Property> getProperties() {
		return properties;
	}

	/**
	 * Stores the caller's list itself, so later addProperty calls append to that same list.
	 */
	@JsonProperty("properties")
	public void setProperties(List<Property> properties) {
		this.properties = properties;
	}

	/**
	 * Creates the list on first use, so a relationship built without setProperties can still
	 * collect properties; the property is appended without any duplicate check.
	 */
	public void addProperty(Property property) {
		if (properties == null)
			properties = new ArrayList<Property>();

		properties.add(property);
	}

	/**
	 * Prints ids and type only and leaves properties out, so id 7 between folios 1 and 2 with a
	 * type of id 3 and stereotype x gives
	 * relationship:{id:7,sourceFolioId:1,targetFolioId:2,type:{id:3,stereotype:x}}.
	 */
	@Override
	public String toString() {
		String type = relationshipType == null ? "{null}" : new StringBuilder("{id:")
				.append(relationshipType.getId())
				.append(",stereotype:")
				.append(relationshipType.getStereotype())
				.append("}").toString();
		return new StringBuilder("relationship:{id:")
				.append(id)
				.append(",sourceFolioId:")
				.append(sourceFolioId)
				.append(",targetFolioId:")
				.append(targetFolioId)
				.append(",type:")
				.append(type)
				.append("}").toString();
	}

	/**
	 * Tries three rules in turn: equal non-null ids, then the same source, target and type, then
	 * source and target swapped with the same type, so a link from 5 to 9 of type T equals one
	 * from 9 to 5 of type T. Only this side's fields are checked for null. If no rule matches,
	 * including when o is not a Relationship, the answer is left to the superclass equals.
	 */
	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;

		if (o instanceof Relationship) {
			Relationship relationship = (Relationship)o;

			// A null id on this side skips the id rule, so two relationships are never matched
			// here on two null ids.
			if (this.getId() != null && this.getId().equals(relationship.getId())) {
				isEqual = true;

			} else if (this.getSourceFolioId() != null
					&& this.getSourceFolioId().equals(relationship.getSourceFolioId())
					&& this.getTargetFolioId() != null
					&& this.getTargetFolioId().equals(relationship.getTargetFolioId())
					&& this.getType() != null
					&& this.getType().equals(relationship.getType())) {
				isEqual = true;

			} else if (this.getSourceFolioId() != null
					&& this.getSourceFolioId().equals(relationship.getTargetFolioId())
					&& this.getTargetFolioId() != null
					&& this.getTargetFolioId().equals(relationship.getSourceFolioId())
					&& this.getType() != null
					&& this.getType().equals(relationship.getType())) {
				isEqual = true;
			}
		}

		if (!isEqual) {
			isEqual = super.equals(o);
		}

		return isEqual;
	}

	/**
	 * Since equals accepts a match on the id alone, or on the folios and a type that GenericType
	 * matches by id or stereotype, every relationship with an id or a type shares one hash, as
	 * GenericType does. With neither, it falls back to the identity hash.
	 */
	@Override
	public int hashCode() {
		if (this.id != null || this.relationshipType != null) {
			return Arrays.hashCode(new Object[] { Relationship.class });
		}

		return super.hashCode();
	}
}
