/*
 * Collects Employment records into one list, written to XML as repeated Employment elements.
 */
package com.ibm.fci.dao.party.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Employments {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Financial Crimes Insight with Watson PID 5900-A0H\n\nAcme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";

    /**
     * Starts null, and getEmployments returns null until setEmployments or addEmployment runs.
     */
    @XmlElement(name = "Employment")
    private List<Employment> employments;

    public List<Employment> getEmployments() {
        return employments;
    }

    public void setEmployments(List<Employment> inputEmployments) {
        this.employments = inputEmployments;
    }

    /**
     * Allocates an ArrayList on the first add and appends after that, with no check for null or
     * repeated entries. A list passed to setEmployments is the one that grows.
     */
    public void addEmployment(Employment emp) {
        if (employments == null) {
            this.employments = new ArrayList<>();
        }
        this.employments.add(emp);
    }
}
