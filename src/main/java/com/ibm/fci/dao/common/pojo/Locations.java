package com.ibm.fci.dao.common.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type holding a list of locations.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "location" })
public class Locations {

	public static final String COPYRIGHT = 
			"\n" +
			"\n" +
			"Licensed Materials - Property of IBM\n" +
			"\n" +
			"IBM Financial Crimes Insight with Watson PID 5900-A0H\n" +
			"\n" +
			"IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n" +
			"\n" +
			"(C) Copyright IBM Corp. 2017  All Rights Reserved\n" +
			"\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with\n" +
			"IBM Corp.\n" +
			"\n";

    @XmlElement(name = "Location")
    private List<SpatialLocation> location;

    /**
     * Gets the value of the location property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the location property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLocation().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SpatialLocation }
     * 
     * 
     */
    public List<SpatialLocation> getLocation() {
        // With field access JAXB reads and writes the field directly, not this getter. An instance
        // whose list was never requested marshals with no Location elements. The first call here
        // creates an empty list that later adds go into.
        if (location == null) {
            location = new ArrayList<SpatialLocation>();
        }
        return this.location;
    }
}
