package com.ibm.fci.dao.entity.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for the RelatedEntities complex type.
 * 
 * <p>
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="RelatedEntity" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelatedEntities", propOrder = { "relatedEntities" })
public class ImplicitRelatedEntities {

	// Fields are bound directly (XmlAccessType.FIELD), so this field name must match propOrder,
	// and each item is written as a RelatedEntity element.
	@XmlElement(name = "RelatedEntity")
	protected List<ImplicitRelatedEntity> relatedEntities;

	/**
	 * Gets the value of the relatedEntities property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getRelatedEntities().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ImplicitRelatedEntity }
	 * 
	 * 
	 */
	public List<ImplicitRelatedEntity> getRelatedEntities() {
		if (relatedEntities == null) {
			relatedEntities = new ArrayList<ImplicitRelatedEntity>();
		}
		return relatedEntities;
	}

	// Stores the caller's list itself, not a copy, so later changes made through either reference
	// are shared. Passing null is allowed; the next get or add then starts a new empty list.
	public void setEntities(List<ImplicitRelatedEntity> inputEntities) {
		relatedEntities = inputEntities;
	}

	// Creates the list on first use, so this works before any list has been set.
	public void addEntity(ImplicitRelatedEntity entity) {
		if (relatedEntities == null) {
			relatedEntities = new ArrayList<ImplicitRelatedEntity>();
		}
		relatedEntities.add(entity);
	}
}
