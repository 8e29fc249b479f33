/*
 * Wraps a list of PhysicalObjectAgreementRoleParty entries that JAXB writes as repeated
 * PhysicalObjectAgreementRoleParty elements with no wrapper element. Both the getter and the add
 * method create the list lazily, so neither one returns or works on null. The getter hands out the
 * live list rather than a copy, so edits made through it change this object.
 */
package com.ibm.fci.dao.object.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "physicalObjectAgreementRoleParty"
})
public class PhysicalObjectAgreementRoles {

	public static final String COPYRIGHT = 
			 "\n\nLicensed Materials - Property of IBM\n\n" + 
			 "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
			 "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
			 "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
			 "US Government Users Restricted Rights - Use, duplication or\n" + 
			 "disclosure restricted by GSA ADP Schedule Contract with\n" + 
			 "IBM Corp.\n\n";
	
    @XmlElement(name = "PhysicalObjectAgreementRoleParty")
    protected List<PhysicalObjectAgreementRoleParty> physicalObjectAgreementRoleParty;

    public List<PhysicalObjectAgreementRoleParty> getPhysicalObjectAgreementRoleParty() {
        if (physicalObjectAgreementRoleParty == null) {
        	physicalObjectAgreementRoleParty = new ArrayList<PhysicalObjectAgreementRoleParty>();
        }
        return this.physicalObjectAgreementRoleParty;
    }
    
    // Same lazy creation as the getter, so parties can be added without first calling the getter
    // or the setter.
    public void addPhysicalObjectAgreementRoleParty(PhysicalObjectAgreementRoleParty party){
    	if(this.physicalObjectAgreementRoleParty == null){
    		this.physicalObjectAgreementRoleParty = new ArrayList<PhysicalObjectAgreementRoleParty>();
    	}
    	this.physicalObjectAgreementRoleParty.add(party);
    }
    
    // Stores the caller's list as is; null is accepted, and the next getter call then replaces it
    // with a new empty list.
    public void setPhysicalObjectAgreementRoleParty(List<PhysicalObjectAgreementRoleParty> physicalObjectAgreementRoleParty){
    	this.physicalObjectAgreementRoleParty = physicalObjectAgreementRoleParty;
    }
}
