/*
 * Records a directed link between two parties, from sourcePartyId to targetPartyId, with the
 * link's own id and a relationship type id. All four fields are nullable Integers that JAXB writes
 * under their field names.
 */
package com.ibm.fci.cm.cedm.pojo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class PartyRelationship  {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	@XmlElement
	private Integer partyRelationshipTypeId;

	/**
	 * The order of source and target is meaningful: swapping them reverses the link, and no check
	 * stops both from naming the same party.
	 */
	@XmlElement
	private Integer sourcePartyId;
	
	@XmlElement
	private Integer targetPartyId;
	
	@XmlElement
	private Integer partyRelationshipId;

	public Integer getPartyRelationshipTypeId() {
		return partyRelationshipTypeId;
	}

	public void setPartyRelationshipTypeId(Integer partyRelationshipTypeId) {
		this.partyRelationshipTypeId = partyRelationshipTypeId;
	}

	public Integer getSourcePartyId() {
		return sourcePartyId;
	}

	public void setSourcePartyId(Integer sourcePartyId) {
		this.sourcePartyId = sourcePartyId;
	}

	public Integer getTargetPartyId() {
		return targetPartyId;
	}

	public void setTargetPartyId(Integer targetPartyId) {
		this.targetPartyId = targetPartyId;
	}

	public Integer getPartyRelationshipId() {
		return partyRelationshipId;
	}

	public void setPartyRelationshipId(Integer partyRelationshipId) {
		this.partyRelationshipId = partyRelationshipId;
	}
	

}
