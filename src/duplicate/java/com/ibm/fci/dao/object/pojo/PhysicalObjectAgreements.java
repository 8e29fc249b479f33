/*
 * Holds the list of PhysicalObjectAgreement entries, which JAXB reads and writes through the field
 * as repeated PhysicalObjectAgreement XML elements. The list stays null until the setter is called
 * or the first agreement is added, so readers of the getter must handle null. The setter and the
 * add method share the same field.
 */
package com.ibm.fci.dao.object.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * <p>Java class for anonymous complex type.
 */

@XmlAccessorType(XmlAccessType.FIELD)
public class PhysicalObjectAgreements {
	
	 public static final String COPYRIGHT =  "\n\nLicensed Materials - Property of Sample Vendor\n\n" +
	   		                                 "Sample Vendor Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
	                                         "Sample Vendor Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
	                                         "(C) Copyright Sample Vendor Inc. " + "2017, 2018" + "  All Rights Reserved\n\n" +
	                                         "US Government Users Restricted Rights - Use, duplication or\n" +
	                                         "disclosure restricted by GSA ADP Schedule Contract with\n" +
	                                         "Sample Vendor Inc.\n\n";

    @XmlElement(name = "PhysicalObjectAgreement")
    private List<PhysicalObjectAgreement> agreements;


    public List<PhysicalObjectAgreement> getPhysicalObjectAgreements() {
		return agreements;
	}

	/**
	 * Stores the caller's list reference as given, so later adds go into that same list and the
	 * caller sees them.
	 */
	public void setPhysicalObjectAgreements(List<PhysicalObjectAgreement> agreements) {
		this.agreements = agreements;
	}
	
	public void addPhysicalObjectAgreement(PhysicalObjectAgreement poa) {
		// Creates the list on first use, so calling add on a fresh instance works without calling
		// the setter first.
		if(agreements == null){
			agreements = new ArrayList<PhysicalObjectAgreement>();
		}
        // A null argument is appended like any other element; no check filters it out.
        agreements.add(poa);
	}

}
