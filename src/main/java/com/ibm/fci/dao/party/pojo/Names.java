/*
 * Wraps a list of Name entries so XML writes each one as a repeated Name element. The list stays
 * null until it is set or until the first add.
 */
package com.ibm.fci.dao.party.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Names {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Risk Suite PID 5900-A0H\n\nAcme Risk Suite, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";
	
	@XmlElement(name = "Name")
	private List<Name> names;
	
	public List<Name> getNames() {
		return this.names;
	}
	
	public void setNames(List<Name> inputNames) {
		this.names = inputNames;
	}
	
	/**
	 * Creates the list on the first add. Otherwise the entry is appended to whatever list setNames
	 * supplied, which must allow add.
	 */
	public void addName(Name pn) {
		if (this.names == null) {
			this.names = new ArrayList<Name>();
		}
		this.names.add(pn);
	}
}
