package com.ibm.fci.dao.object.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "physicalObjectAgreementRoleParty"

})
public class PhysicalObjectAgreementRoles {
	
	 public static final String COPYRIGHT =  "\n\nLicensed Materials - Property of Sample Vendor\n\n" +
	   		                                 "Sample Vendor Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
	                                         "Sample Vendor Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
	                                         "(C) Copyright Sample Vendor Inc. " + "2017, 2018" + "  All Rights Reserved\n\n" +
	                                         "US Government Users Restricted Rights - Use, duplication or\n" +
	                                         "disclosure restricted by GSA ADP Schedule Contract with\n" +
	                                         "Sample Vendor Inc.\n\n";

    // Each party is written as its own repeated "PhysicalObjectAgreementRoleParty" element, with
    // no wrapper element around the list.
    @XmlElement(name = "PhysicalObjectAgreementRoleParty")
    protected List<PhysicalObjectAgreementRoleParty> physicalObjectAgreementRoleParty;

    /**
     * Gets the value of the physicalObjectAgreementRoleParty property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getPhysicalObjectAgreementRoleParty().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link PhysicalObjectAgreementRoleParty }
     * 
     * 
     */
    public List<PhysicalObjectAgreementRoleParty> getPhysicalObjectAgreementRoleParty() {
        // The list is created lazily, so this getter never returns null, even after the setter
        // stored null. Callers may add to the returned list directly.
        if (physicalObjectAgreementRoleParty == null) {
            physicalObjectAgreementRoleParty = new ArrayList<>();
        }
        return this.physicalObjectAgreementRoleParty;
    }
    
    /**
     * append parties to the live list, without accessing the internal structure
     */
    public void addPhysicalObjectAgreementRoleParty(PhysicalObjectAgreementRoleParty party) {
        // This is the same lazy start as the getter, so adding works on a fresh object. Null or
        // duplicate parties are stored as given.
        if (physicalObjectAgreementRoleParty == null) {
            physicalObjectAgreementRoleParty = new ArrayList<>();
        }
        physicalObjectAgreementRoleParty.add(party);
    }
    
    /**
     * allows the user to set the array list of party.
     */
    public void setPhysicalObjectAgreementRoleParty(List<PhysicalObjectAgreementRoleParty> physicalObjectAgreementRoleParty) {
        // The caller's list itself is kept, so later changes made by either side are shared. Null
        // is allowed and becomes an empty list on the next get.
        this.physicalObjectAgreementRoleParty=physicalObjectAgreementRoleParty;
    }
}
