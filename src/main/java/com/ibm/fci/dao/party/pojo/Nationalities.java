/*
 * Keeps a party's nationalities as stereotypes, written to XML as repeated Nationality elements.
 * addNationality accepts plain strings and wraps each one in a NATIONALITY stereotype.
 */
package com.ibm.fci.dao.party.pojo;

import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Nationalities {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Risk Suite PID 5900-A0H\n\nAcme Risk Suite, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";
	
	/**
	 * The list can hold stereotypes of any lookup type when it is filled through setNationalities.
	 * Only addNationality ensures the NATIONALITY tag.
	 */
	@XmlElement(name = "Nationality")
	private List<Stereotype> nationalities;
	
	public List<Stereotype> getNationalities() {
		return this.nationalities;
	}
	
	public void setNationalities(List<Stereotype> inputNationalities) {
		this.nationalities = inputNationalities;
	}
	
	/**
	 * Creates the list on the first call, then appends a new stereotype even for null or repeated
	 * values. Two calls with the same string give two entries.
	 */
	public void addNationality(String pn) {
		if (this.nationalities == null) {
			this.nationalities = new ArrayList<Stereotype>();
		}
		Stereotype st = new Stereotype(StereotypeLookupType.NATIONALITY);
		st.setValue(pn);
		this.nationalities.add(st);
	}
}
