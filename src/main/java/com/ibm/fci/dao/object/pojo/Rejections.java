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
public class Rejections {
	public static final String COPYRIGHT =  "\n\nLicensed Materials - Property of Sample Vendor\n\n" +
	   		                                 "Sample Vendor Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
	                                         "Sample Vendor Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
	                                         "(C) Copyright Sample Vendor Inc. " + "2017, 2018" + "  All Rights Reserved\n\n" +
	                                         "US Government Users Restricted Rights - Use, duplication or\n" +
	                                         "disclosure restricted by GSA ADP Schedule Contract with\n" +
	                                         "Sample Vendor Inc.\n\n";

    /**
     * Each rejection is written as its own "Rejection" element, with no wrapper element.
     */
    @XmlElement(name = "Rejection")
    private List<Rejection> rejections;

    /**
     * Gets the rejection list; null until it is set or a rejection is added.
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Rejection }
     * 
     * 
     */
    public List<Rejection> getRejections() {
        // Null until a list is set or a rejection is added; the list is not created on read.
        return rejections;
    }

    public void setRejections(List<Rejection> inputRejection) {
        // The caller's list is kept by reference, so later changes on either side are shared.
        this.rejections = inputRejection;
    }

    /**
     * Used it to add a Rejection to list
     * without accessing it directly
     * @param rej
     */
    public void addRejection(Rejection rej){
    	// The list is created on first add, so adding works before any setter call. Null and
    	// duplicate rejections are appended as given.
    	if(rejections == null){
    		rejections = new ArrayList<Rejection>();
    	}
    	rejections.add(rej);
    }

}
