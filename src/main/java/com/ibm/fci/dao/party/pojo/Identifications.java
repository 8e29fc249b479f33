/*
 * Wraps a list of Identification entries so each one is written to XML as a repeated
 * Identification element. The list stays null until it is set or until the first add.
 */
package com.ibm.fci.dao.party.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Identifications {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Risk Suite PID 5900-A0H\n\nAcme Risk Suite, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";
	
	@XmlElement(name = "Identification")
	private List<Identification> identifications;
	
	public List<Identification> getIdentifications() {
		return this.identifications;
	}
	
	public void setIdentifications(List<Identification> inputIdentifications) {
		this.identifications = inputIdentifications;
	}
	
	/**
	 * Creates an ArrayList on the first add, so a new wrapper needs no setup. If the list came
	 * from setIdentifications, the entry goes into that caller's list, which must therefore allow
	 * add.
	 */
	public void addIdentification(Identification pi) {
		if (this.identifications == null) {
			this.identifications = new ArrayList<Identification>();
		}
		this.identifications.add(pi);
	}
}
