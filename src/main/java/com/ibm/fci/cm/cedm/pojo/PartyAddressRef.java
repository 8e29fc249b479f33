/*
 * Links one party to one address by their Integer ids and records the address type, a start and
 * end timestamp and an Integer primary flag. JAXB binds the fields directly under their own names.
 * The setters store values without checks, so nothing here enforces that endDate follows startDate
 * or that a party has only one primary address.
 */
package com.ibm.fci.cm.cedm.pojo;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class PartyAddressRef {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	/**
	 * Integer wrappers let each id stay null until assigned. partyId matches the Integer type of
	 * Party.partyId, not the Long Party.id.
	 */
	@XmlElement
	private Integer partyAddressRefId;

	@XmlElement
	private Integer addressId;
	
	@XmlElement
	private Integer partyId;
	
	@XmlElement
	private String addressType;
	
	@XmlElement
	private Timestamp startDate;
	
	@XmlElement
	private Timestamp endDate;
	
	@XmlElement
	private Integer isPrimary;

	public Integer getPartyAddressRefId() {
		return partyAddressRefId;
	}

	public void setPartyAddressRefId(Integer partyAddressRefId) {
		this.partyAddressRefId = partyAddressRefId;
	}

	public Integer getAddressId() {
		return addressId;
	}

	public void setAddressId(Integer addressId) {
		this.addressId = addressId;
	}

	public Integer getPartyId() {
		return partyId;
	}

	public void setPartyId(Integer partyId) {
		this.partyId = partyId;
	}

	public String getAddressType() {
		return addressType;
	}

	public void setAddressType(String addressType) {
		this.addressType = addressType;
	}

	public Timestamp getStartDate() {
		return startDate;
	}

	public void setStartDate(Timestamp startDate) {
		this.startDate = startDate;
	}

	public Timestamp getEndDate() {
		return endDate;
	}

	public void setEndDate(Timestamp endDate) {
		this.endDate = endDate;
	}

	public Integer getIsPrimary() {
		return isPrimary;
	}

	public void setIsPrimary(Integer isPrimary) {
		this.isPrimary = isPrimary;
	}
	
}
