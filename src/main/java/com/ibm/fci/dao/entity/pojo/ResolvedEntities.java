package com.ibm.fci.dao.entity.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for the ResolvedEntities complex type.
 * 
 * <p>
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="ResolvedEntity" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResolvedEntities", propOrder = { "resolvedEntities" })
public class ResolvedEntities {

	// Fields are bound directly, so this field name must match propOrder, and each item is written
	// as a ResolvedEntity element.
	@XmlElement(name = "ResolvedEntity")
	protected List<ResolvedEntity> resolvedEntities;

	/**
	 * Gets the value of the resolvedEntities property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the resolvedEntities property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getResolvedEntities().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ResolvedEntity }
	 * 
	 * 
	 */
	public List<ResolvedEntity> getResolvedEntities() {
		if (resolvedEntities == null) {
			resolvedEntities = new ArrayList<ResolvedEntity>();
		}
		return this.resolvedEntities;
	}

}
