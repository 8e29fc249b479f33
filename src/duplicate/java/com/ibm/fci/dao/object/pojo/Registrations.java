/*
 * Collects Registration objects that JAXB writes as repeated Registration elements with no
 * wrapper. Unlike the getter in PhysicalObjectAgreementRoles, getRegistrations returns null until
 * a list is set or a first registration is added.
 */
package com.ibm.fci.dao.object.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Registrations {

	public static final String COPYRIGHT = 
			 "\n\nLicensed Materials - Property of IBM\n\n" + 
			 "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
			 "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
			 "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
			 "US Government Users Restricted Rights - Use, duplication or\n" + 
			 "disclosure restricted by GSA ADP Schedule Contract with\n" + 
			 "IBM Corp.\n\n";
	
	@XmlElement(name = "Registration")
	private List<Registration> registrations;

	public List<Registration> getRegistrations(){
		return registrations;
	}

	public void setRegistrations(List<Registration> inputRegistrations){
		registrations = inputRegistrations;
	}

	/**
	 * Creates the list on first use. After setRegistrations, the caller's own list is appended to,
	 * so the caller sees the addition.
	 */
	public void addRegistration(Registration reg){
		if(registrations == null){
			registrations = new ArrayList<Registration>();
		}

		registrations.add(reg);
	}

	
}
