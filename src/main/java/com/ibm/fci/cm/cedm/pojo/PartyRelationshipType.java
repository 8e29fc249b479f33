/*
 * Holds one relationship type as an Integer id with a name string and a description string, each
 * bound to XML under its field name.
 */
package com.ibm.fci.cm.cedm.pojo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class PartyRelationshipType  {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	/**
	 * It has the same name and type as PartyRelationship.partyRelationshipTypeId, which is the
	 * value a relationship stores to name its type.
	 */
	@XmlElement
	private Integer partyRelationshipTypeId;

	@XmlElement
	private String partyRelationshipType;
	
	@XmlElement
	private String partyRelationshipDescription;

	public Integer getPartyRelationshipTypeId() {
		return partyRelationshipTypeId;
	}

	public void setPartyRelationshipTypeId(Integer partyRelationshipTypeId) {
		this.partyRelationshipTypeId = partyRelationshipTypeId;
	}

	public String getPartyRelationshipType() {
		return partyRelationshipType;
	}

	public void setPartyRelationshipType(String partyRelationshipType) {
		this.partyRelationshipType = partyRelationshipType;
	}

	public String getPartyRelationshipDescription() {
		return partyRelationshipDescription;
	}

	public void setPartyRelationshipDescription(String partyRelationshipDescription) {
		this.partyRelationshipDescription = partyRelationshipDescription;
	}

	

	
}
