package com.ibm.fci.analysis.message;

import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.common.pojo.CFObject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}CFObject"/>
 *       &lt;/sequence>
 *       &lt;attribute name="objectID" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="objectType" type="{}ObjectType" />
 *       &lt;attribute name="id" type="{http://www.w3.org/2001/XMLSchema}ID" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "MessageObject")
@XmlType(name = "MessageObject", propOrder = {
    "objectData"
})
public class MessageObject {

    // With @XmlElementRef, the element name comes from the runtime CFObject subclass's root
    // element declaration. Each subclass used here must be known to the JAXB context.
    @XmlElementRef
    protected CFObject objectData;
    // Optional attributes. When they are null, they are left out of the XML.
    @XmlAttribute
    protected Long objectID;
    @XmlAttribute
    protected ObjectType objectType;
    // The ID an ObjectReference in the same document names this object by.
    @XmlAttribute
    @XmlID
    protected String id;

    /**
     * Gets the value of the objectData property.
     * 
     * @return possible object is {@link CFObject }
     */
    public CFObject getObjectData() {
        return objectData;
    }

    /**
     * Sets the value of the objectData property.
     * 
     * @param value allowed object is {@link CFObject }
     */
    public void setObjectData(CFObject value) {
        // Replaces the element. The XML names it from the class of the object passed in.
        this.objectData = value;
    }

    /**
     * Gets the value of the objectID property.
     * 
     * @return possible object is {@link Long }
     */
    public Long getObjectID() {
        return objectID;
    }

    /**
     * Sets the value of the objectID property.
     * 
     * @param value allowed object is {@link Long }
     */
    public void setObjectID(Long value) {
        this.objectID = value;
    }

    /**
     * Gets the value of the objectType property.
     * 
     * @return possible object is {@link ObjectType }
     */
    public ObjectType getObjectType() {
        return objectType;
    }

    /**
     * Sets the value of the objectType property.
     * 
     * @param value allowed object is {@link ObjectType }
     */
    public void setObjectType(ObjectType value) {
        this.objectType = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return possible object is {@link String }
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setId(String value) {
        this.id = value;
    }

}
