package com.ibm.fci.dao.entity.pojo;

import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.Stereotype;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for the ResolvedEntity complex type.
 * 
 * <p>
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="Id"/>
 *         &lt;element ref="EntityReference"/>
 *         &lt;element ref="EntityObject"/>
 *         &lt;element ref="SystemType"/>
 *         &lt;element ref="Score"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResolvedEntity", propOrder = { "id", "entityReference", "entityObject", "systemType", "score" })
public class ResolvedEntity {

	// Unlike the three fields marked required below, the id is not marked required and may be
	// null.
	protected Long id;
	@XmlElement(required = true)
	protected String entityReference;
	@XmlElement(required = true)
	protected ObjectRef entityObject;
	@XmlElement(required = true)
	protected Stereotype systemType;
	// A primitive, so a score that was never set reads as 0.
	protected int score;

	/**
	 * Gets the value of the id property.
	 * 
	 * @return possible object is {@link Long }
	 * 
	 */
	public Long getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 * 
	 */
	public void setId(Long value) {
		this.id = value;
	}

	/**
	 * Gets the value of the entityReference property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getEntityReference() {
		return entityReference;
	}

	/**
	 * Sets the value of the entityReference property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setEntityReference(String value) {
		this.entityReference = value;
	}

	/**
	 * Gets the value of the entityObject property.
	 * 
	 * @return possible object is {@link ObjectRef }
	 * 
	 */
	public ObjectRef getEntityObject() {
		return entityObject;
	}

	/**
	 * Sets the value of the entityObject property.
	 * 
	 * @param value
	 *            allowed object is {@link ObjectRef }
	 * 
	 */
	public void setEntityObject(ObjectRef value) {
		this.entityObject = value;
	}

	/**
	 * Gets the value of the systemType property.
	 * 
	 * @return possible object is {@link Stereotype }
	 * 
	 */
	public Stereotype getSystemType() {
		return systemType;
	}

	/**
	 * Sets the value of the systemType property.
	 * 
	 * @param value
	 *            allowed object is {@link Stereotype }
	 * 
	 */
	public void setSystemType(Stereotype value) {
		this.systemType = value;
	}

	/**
	 * Gets the value of the score property.
	 * 
	 */
	public int getScore() {
		return score;
	}

	/**
	 * Sets the value of the score property.
	 * 
	 */
	public void setScore(int value) {
		this.score = value;
	}

}
