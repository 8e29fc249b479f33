package com.ibm.fci.dao.common.pojo;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ObjectRef complex type, with the attributes objectID and objectType.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectRef")
@XmlRootElement(name = "ObjectRef")
@XmlSeeAlso({RemoteObjectRef.class})
public class ObjectRef {

	public static final String COPYRIGHT = 
			"\n" +
			"\n" +
			"Licensed Materials - Property of IBM\n" +
			"\n" +
			"IBM Financial Crimes Insight with Watson PID 5900-A0H\n" +
			"\n" +
			"IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n" +
			"\n" +
			"(C) Copyright IBM Corp. 2017  All Rights Reserved\n" +
			"\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with\n" +
			"IBM Corp.\n" +
			"\n";

	// Both fields become attributes of the ObjectRef element in XML, not child elements.
	@XmlAttribute
    private Long objectID;
    @XmlAttribute
    private ObjectType objectType;

    public ObjectRef() {

    }
    
    public ObjectRef(Long objId, ObjectType objType) {
    	super();
    	this.objectID = objId;
    	this.objectType = objType;
    }

    /**
     * Gets the value of the objectID property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    @JsonSerialize(using = CFIdSerializer.class)
    public Long getObjectID() {
        // Jackson writes the id through CFIdSerializer. JAXB uses field access, so XML carries the
        // raw Long.
        return objectID;
    }

    /**
     * Sets the value of the objectID property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    @JsonDeserialize(using = CFIdDeserializer.class)
    public void setObjectID(Long value) {
        // Jackson reads the id through CFIdDeserializer. JAXB sets the field directly and skips
        // this setter.
        this.objectID = value;
    }

    /**
     * Gets the value of the objectType property.
     * 
     * @return
     *     possible object is
     *     {@link ObjectType }
     *     
     */
    public ObjectType getObjectType() {
        return objectType;
    }

    /**
     * Sets the value of the objectType property.
     * 
     * @param value
     *     allowed object is
     *     {@link ObjectType }
     *     
     */
    public void setObjectType(ObjectType value) {
        this.objectType = value;
    }
    
    // Uses exactly the two fields equals compares, so equal refs hash alike. For id 5 and a null
    // type: 31 * (31 * 1 + 5) + 0 = 1116.
    @Override
    public int hashCode() {
    	final int prime = 31;
    	int result = 1;
    	result = prime * result + ((objectID == null) ? 0 : objectID.hashCode());
    	result = prime * result + ((objectType == null) ? 0 : objectType.hashCode());
    	return result;
    }

    @Override
    public boolean equals(Object obj) {
    	if (this == obj)
    		return true;
    	if (obj == null)
    		return false;
    	// Exact class match rather than instanceof: an ObjectRef never equals an instance of a
    	// subclass, even with the same id and type.
    	if (getClass() != obj.getClass())
    		return false;
    	ObjectRef other = (ObjectRef) obj;
    	if (objectID == null) {
    		if (other.objectID != null)
    			return false;
    	}
    	else if (!objectID.equals(other.objectID))
    		return false;
    	// Enum constants are singletons, so a reference check is enough, and two null types
    	// compare equal.
    	if (objectType != other.objectType)
    		return false;
    	return true;
    }
}
