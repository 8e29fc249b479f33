/*
 * Collects PhysicalObjectAgreement objects that JAXB writes as repeated PhysicalObjectAgreement
 * elements with no wrapper. The getter returns null until a list is set or the first agreement is
 * added.
 */
package com.ibm.fci.dao.object.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class PhysicalObjectAgreements {

	public static final String COPYRIGHT = 
			 "\n\nLicensed Materials - Property of IBM\n\n" + 
			 "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
			 "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
			 "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
			 "US Government Users Restricted Rights - Use, duplication or\n" + 
			 "disclosure restricted by GSA ADP Schedule Contract with\n" + 
			 "IBM Corp.\n\n";
	
    @XmlElement(name = "PhysicalObjectAgreement")
    private List<PhysicalObjectAgreement> poa;

	/**
	 * @return the poa
	 */
	public List<PhysicalObjectAgreement> getPhysicalObjectAgreements() {
		return poa;
	}
	
	public void setPhysicalObjectAgreements(List<PhysicalObjectAgreement> poa){
		this.poa=poa;
	}

	/**
	 * @param poa the agreement to add
	 */
	public void addPhysicalObjectAgreement(PhysicalObjectAgreement poa) {
		// The parameter shadows the field, so this.poa is needed; without it the null check and
		// the add would act on the argument instead of the stored list.
		if (this.poa == null){
			this.poa = new ArrayList<PhysicalObjectAgreement>();
		}
		this.poa.add(poa);
	}
    
    
}
