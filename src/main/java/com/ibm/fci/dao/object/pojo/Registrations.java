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
public class Registrations {
	
	 public static final String COPYRIGHT =  "\n\nLicensed Materials - Property of Sample Vendor\n\n" +
	   		                                 "Sample Vendor Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
	                                         "Sample Vendor Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
	                                         "(C) Copyright Sample Vendor Inc. " + "2017, 2018" + "  All Rights Reserved\n\n" +
	                                         "US Government Users Restricted Rights - Use, duplication or\n" +
	                                         "disclosure restricted by GSA ADP Schedule Contract with\n" +
	                                         "Sample Vendor Inc.\n\n";

    /**
     * Each registration is written as its own "Registration" element, with no wrapper element.
     */
    @XmlElement(name = "Registration")
    private List<Registration> registrations;

    /**
     * Gets the registration list; null until it is set or a registration is added.
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Registration }
     * 
     * 
     */
    public List<Registration> getRegistrations() {
        // Unlike the role party list, this list is not created on read, so the getter can return
        // null.
        return registrations;
    }

    public void setRegistrations(List<Registration> inputRegistrations) {
        // The caller's list is kept by reference, so later changes on either side are shared.
        this.registrations = inputRegistrations;
    }

    /**
     * Used it to add a Registration to list
     * without accessing it directly
     * @param reg
     */
    public void addRegistration(Registration reg){
    	// The list is created on first add, so adding works before any setter call. Null and
    	// duplicate registrations are appended as given.
    	if(registrations == null){
    		registrations = new ArrayList<Registration>();
    	}
    	registrations.add(reg);
    }

}
