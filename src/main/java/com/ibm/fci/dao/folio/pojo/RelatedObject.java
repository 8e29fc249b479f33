/*
 * Describes the link between a folio and one object: the folio id, the object's id and ObjectType,
 * and three nullable Boolean flags. XML binding reads the fields, while JSON goes through the
 * annotated accessors. Both ids pass through CFIdSerializer and CFIdDeserializer and are left out
 * of JSON when null. equals and hashCode identify a link by its object id together with the object
 * type's id or stereotype, ignoring the folio id and the flags.
 */
package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Links an object of a given type to a folio, with flags telling whether 
 * the link is permanent, suppressed or detected. 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "RelatedObject")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class RelatedObject extends ActionPropertyBag{

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind Ltd.\n\nNorthwind Case Analytics PID 5900-A0H\n\nNorthwind Case Analytics, Private PID 5737-E41\n\n(C) Copyright Northwind Ltd. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nNorthwind Ltd.\n\n";

	@XmlElement(name = "FolioId")
	private Long folioId;
	
	@XmlElement(name = "ObjectId")
	private Long objectId;

	@XmlElement(name = "ObjectType")
	private ObjectType objectType;

	/**
	 * Each flag is a Boolean with no default, so null means not set and is distinct from false;
	 * the getters return null as is.
	 */
	@XmlElement(name = "Permanent")
	private Boolean permanent;

	@XmlElement(name = "Suppressed")
	private Boolean suppressed;

	@XmlElement(name = "Detected")
	private Boolean detected;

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

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	@JsonProperty("objectId")
	public Long getObjectId() {
		return objectId;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	@JsonProperty("objectId")
	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	@JsonProperty("objectType")
	public ObjectType getObjectType() {
		return objectType;
	}

	@JsonProperty("objectType")
	public void setObjectType(ObjectType objectType) {
		this.objectType = objectType;
	}

	@JsonProperty("permanent")
	public Boolean getPermanent() {
		return permanent;
	}

	@JsonProperty("permanent")
	public void setPermanent(Boolean permanent) {
		this.permanent = permanent;
	}

	@JsonProperty("suppressed")
	public Boolean getSuppressed() {
		return suppressed;
	}

	@JsonProperty("suppressed")
	public void setSuppressed(Boolean suppressed) {
		this.suppressed = suppressed;
	}

	@JsonProperty("detected")
	public Boolean getDetected() {
		return detected;
	}

	@JsonProperty("detected")
	public void setDetected(Boolean detected) {
		this.detected = detected;
	}

	@Override
	public String toString(){
		// Renders the object type as only its id and stereotype, or {null} when absent; the object
		// id is printed under the label id.
		String objectTypeString = new StringBuilder().append("objectType:").append((objectType == null)  ? "{null}" :  
																		 new StringBuilder().append("{id:").append(objectType.getId())
																						    .append(",stereotype:").append(objectType.getStereotype())
																						    .append("}")
																						    .toString())
													 .toString();
		return new StringBuilder().append("relatedObject:{")
				  .append("id:").append(objectId)
				  .append(",objectType:").append(objectTypeString)
				  .append(",folioId:").append(folioId)
				  .append(",permanent:").append(permanent)
				  .append(",suppressed:").append(suppressed)
				  .append(",detected:").append(detected)
				  .append("}")
				  .toString();
	}
	
	@Override
	public boolean equals(Object o){

		// Starts from ActionPropertyBag's equals, and the test below can only turn a false into
		// true, never the reverse.
		boolean equal = super.equals(o);
		if ( o instanceof RelatedObject ){
			RelatedObject relatedObject = (RelatedObject)o;
			// Needs both object ids non-null and equal and both object types present, with the
			// types matching on non-null equal ids or on non-null equal stereotypes. Example:
			// objectId 7 with type {id 3, stereotype X} equals objectId 7 with type {id null,
			// stereotype X}, whatever their folio ids or flags.
			if ( this.getObjectId() != null && relatedObject.getObjectId() != null && this.getObjectId().equals(relatedObject.getObjectId()) &&
				 this.getObjectType() != null && relatedObject.getObjectType() != null &&
				 ( (this.getObjectType().getId() != null && relatedObject.getObjectType().getId() != null && 
				    this.getObjectType().getId().equals(relatedObject.getObjectType().getId()) ) ||
    			   (this.getObjectType().getStereotype() != null && relatedObject.getObjectType().getStereotype() != null &&
    			    this.getObjectType().getStereotype().equals(relatedObject.getObjectType().getStereotype())) ) ){
				equal = true;
			}
		}
		
		return equal;
		
	}
	
	@Override
	public int hashCode() {
		// Hashes only the objectId when the object type has an id or a stereotype, else uses the
		// inherited hash. A null objectId is allowed because Arrays.hashCode accepts null elements.
		if ( this.objectType != null && (this.objectType.getId() != null || this.objectType.getStereotype() != null)){
			// Example: objectId 7 gives 31 * 1 + Long.hashCode(7) = 38. Two links that match in
			// this class's own equality test have the same objectId and both take this branch, so
			// they share the hash.
			return Arrays.hashCode(new Object[] { this.objectId });			
		}
		else {
			// Used when there is no object type, or when it has neither id nor stereotype, the
			// cases where this class's own equality test cannot succeed.
			return super.hashCode();
		}
	}
}
