/*
 * A JAXB-bound holder for two lists of identifications, one for individuals and one for
 * organizations, each read and written directly from its field as a repeated XML element. Both
 * lists start out null and stay null until a setter or an add method is called, so a getter can
 * return null. The add methods create an ArrayList on first use and append to it. The setters
 * replace the list reference outright.
 */
package com.ibm.fci.dao.party.pojo;

import com.ibm.fci.cm.cedm.pojo.IndividualIdentification;
import com.ibm.fci.cm.cedm.pojo.OrganizationIdentification;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Field access means JAXB reads and writes the two list fields directly, without going through the
 * getters and setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Identifications {
	public final static String COPYRIGHT = "\n" + 
			"\n" + 
			"Licensed Materials - Property of Acme\n" + 
			"\n" + 
			"Acme Financial Crimes Insight with Watson PID 5900-A0H\n" + 
			"\n" + 
			"Acme Financial Crimes Insight with Watson, Private PID 5737-E41\n" + 
			"\n" + 
			"(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n" + 
			"\n" + 
			"US Government Users Restricted Rights - Use, duplication or\n" + 
			"disclosure restricted by GSA ADP Schedule Contract with\n" + 
			"Acme Corp.\n" + 
			"\n" + 
			"";

    /**
     * Each entry becomes its own IndividualIdentification element; no wrapping element is declared
     * around the list.
     */
    @XmlElement(name="IndividualIdentification")
    private List<IndividualIdentification> individualIdentifications;
    
    @XmlElement(name="OrganizationIdentification")
    private List<OrganizationIdentification> organizationIdentifications;

	public List<IndividualIdentification> getIndividualIdentifications() {
		return individualIdentifications;
	}

	public void setIndividualIdentifications(List<IndividualIdentification> individualIdentifications) {
		this.individualIdentifications = individualIdentifications;
	}
	
	/**
	 * Creates the list on the first call, so callers never have to check for null before adding.
	 */
	public void addIndividualIdentification(IndividualIdentification identification) {
		if (individualIdentifications == null)
			individualIdentifications = new ArrayList<IndividualIdentification>();
		
		individualIdentifications.add(identification);
	}

	public List<OrganizationIdentification> getOrganizationIdentifications() {
		return organizationIdentifications;
	}

	public void setOrganizationIdentifications(List<OrganizationIdentification> organizationIdentifications) {
		this.organizationIdentifications = organizationIdentifications;
	}
	
	/**
	 * Same lazy creation as addIndividualIdentification, but it appends to the organization list.
	 */
	public void addIdentification(OrganizationIdentification identification) {
		if (organizationIdentifications == null)
			organizationIdentifications = new ArrayList<OrganizationIdentification>();
		
		organizationIdentifications.add(identification);
	}
}
