package com.ibm.fci.dao.entity.pojo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for the RelatedEntity complex type.
 * 
 * <p>
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="Id"/>
 *         &lt;element ref="EntityId"/>
 *         &lt;element ref="RelatedToId"/>
 *         &lt;element ref="RelatedPartyId"/>
 *         &lt;element ref="LikeScore"/>
 *         &lt;element ref="RelatedScore"/>
 *         &lt;element ref="MatchRule" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelatedEntity", propOrder = { "id", "entityId", "relatedToId", "relatedPartyId", "likeScore",
		"relatedScore", "matchRule" })
public class ImplicitRelatedEntity {

	protected Long id;
	// The Long ids may be null when no value was set or read.
	protected Long entityId;
	protected Long relatedToId;
	protected Long relatedPartyId;
	// The two scores are primitives, so a score that was never set reads as 0 rather than null and
	// cannot be told apart from a real 0.
	protected int likeScore;
	protected int relatedScore;
	// Optional in the schema (minOccurs 0), so null is expected here.
	protected String matchRule;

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
	 * Gets the value of the entityId property.
	 * 
	 * @return possible object is {@link Long }
	 * 
	 */
	public Long getEntityId() {
		return entityId;
	}

	/**
	 * Sets the value of the entityId property.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 * 
	 */
	public void setEntityId(Long value) {
		this.entityId = value;
	}

	/**
	 * Gets the value of the relatedToId property.
	 * 
	 * @return possible object is {@link Long }
	 * 
	 */
	public Long getRelatedToId() {
		return relatedToId;
	}

	/**
	 * Sets the value of the relatedToId property.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 * 
	 */
	public void setRelatedToId(Long value) {
		this.relatedToId = value;
	}

	/**
	 * Gets the value of the relatedPartyId property.
	 * 
	 * @return possible object is {@link Long }
	 * 
	 */
	public Long getRelatedPartyId() {
		return relatedPartyId;
	}

	/**
	 * Sets the value of the relatedPartyId property.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 * 
	 */
	public void setRelatedPartyId(Long value) {
		this.relatedPartyId = value;
	}

	/**
	 * Gets the value of the likeScore property.
	 * 
	 */
	public int getLikeScore() {
		return likeScore;
	}

	/**
	 * Sets the value of the likeScore property.
	 * 
	 */
	public void setLikeScore(int value) {
		this.likeScore = value;
	}

	/**
	 * Gets the value of the relatedScore property.
	 * 
	 */
	public int getRelatedScore() {
		return relatedScore;
	}

	/**
	 * Sets the value of the relatedScore property.
	 * 
	 */
	public void setRelatedScore(int value) {
		this.relatedScore = value;
	}

	/**
	 * Gets the value of the matchRule property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getMatchRule() {
		return matchRule;
	}

	/**
	 * Sets the value of the matchRule property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setMatchRule(String value) {
		this.matchRule = value;
	}

}
