/*
 * Carries one six-field record that JAXB turns into XML elements and back, reading and writing the
 * fields directly; the getters and setters pass values through unchanged and apply no checks.
 */
package com.ibm.fci.cm.cedm.pojo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * FIELD access makes JAXB bind every non-static, non-transient field, so binding bypasses the
 * accessors and any logic later added to them would not run during marshalling or unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ResolvedEntity {

	public static final String COPYRIGHT = "\n" + //
            "\n" + //
            "Licensed Materials - Property of IBM\n" + //
            "\n" + //
            "IBM Financial Crimes Insight with Watson PID 5900-A0H\n" + //
            "\n" + //
            "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n" + //
            "\n" + //
            "(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n" + //
            "\n" + //
            "US Government Users Restricted Rights - Use, duplication or\n" + //
            "disclosure restricted by GSA ADP Schedule Contract with\n" + //
            "IBM Corp.\n" + //
            "\n";

	/**
	 * Boxed Integer fields may be null: a null value is left out of the marshalled XML, and an
	 * element absent from the input leaves the field null instead of zero.
	 */
	@XmlElement
	private Integer entityRefId;
	@XmlElement
	private String entityReference;
	@XmlElement
	private Integer partyId1;
	@XmlElement
	private Integer partyId2;
	@XmlElement
	private Integer score;
	@XmlElement
	private String reason;

	public Integer getEntityRefId() {
		return entityRefId;
	}

	public void setEntityRefId(Integer entityRefId) {
		this.entityRefId = entityRefId;
	}

	public String getEntityReference() {
		return entityReference;
	}

	public void setEntityReference(String entityReference) {
		this.entityReference = entityReference;
	}

	public Integer getPartyId1() {
		return partyId1;
	}

	public void setPartyId1(Integer partyId1) {
		this.partyId1 = partyId1;
	}

	public Integer getPartyId2() {
		return partyId2;
	}

	public void setPartyId2(Integer partyId2) {
		this.partyId2 = partyId2;
	}

	public Integer getScore() {
		return score;
	}

	public void setScore(Integer score) {
		this.score = score;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
