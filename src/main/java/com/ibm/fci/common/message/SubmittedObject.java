package com.ibm.fci.common.message;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.CFObjectDeserializer;
import com.ibm.fci.dao.common.pojo.CFObject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An object submitted for processing: the object data as element content,
 * its identifying keys, type and stereotype as attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubmittedObject", namespace = "http://com.ibm.fci.CFCommonTypes/CFCommonTypes", propOrder = {
    "objectData"
})
@XmlRootElement
public class SubmittedObject {
	
	// The element name comes from the root element declaration of the actual CFObject subtype, so
	// the subtype survives a round trip. That subtype must be known to the context built by
	// CFXmlObject.
	@XmlElementRef
	protected CFObject objectData;
	
	@XmlAttribute
	protected String remoteKey;
	
	// Boxed, so an absent attribute reads as null rather than 0. The same holds for systemId.
	@XmlAttribute
	protected Long objectId;
	
	@XmlAttribute
	protected Long systemId;
	
	// Written as an attribute, so ObjectType must map to a simple XML value.
	@XmlAttribute
	protected ObjectType objectType;
	
	@XmlAttribute
	protected String stereotype;

	/**
	 * Gets the value of the objectData property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link CFObject }
	 *     
	 */
	public CFObject getObjectData() {
		return objectData;
	}

	/**
	 * Sets the value of the objectData property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link CFObject }
	 *     
	 */
	@JsonDeserialize(using = CFObjectDeserializer.class)
	public void setObjectData(CFObject value) {
		// In JSON this property is read by CFObjectDeserializer: the value is a string holding the
		// object's XML, not a nested JSON object.
		this.objectData = value;
	}

	/**
	 * Gets the value of the remoteKey property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getRemoteKey() {
		return remoteKey;
	}

	/**
	 * Sets the value of the remoteKey property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setRemoteKey(String value) {
		this.remoteKey = value;
	}
	
	/**
	 * Gets the value of the objectId property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Long }
	 *     
	 */
	public Long getObjectId() {
		return objectId;
	}

	/**
	 * Sets the value of the objectId property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Long }
	 *     
	 */
	public void setObjectId(Long value) {
		this.objectId = value;
	}

	/**
	 * Gets the value of the systemId property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Long }
	 *     
	 */
	public Long getSystemId() {
		return systemId;
	}

	/**
	 * Sets the value of the systemId property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Long }
	 *     
	 */
	public void setSystemId(Long value) {
		this.systemId = value;
	}

	public String getStereotype() {
		return stereotype;
	}

	public void setStereotype(String stereotype) {
		this.stereotype = stereotype;
	}

	public ObjectType getObjectType() {
		return objectType;
	}

	public void setObjectType(ObjectType value) {
		this.objectType = value;
	}

}
