/*
 * Holds citizenships as a list of Stereotype values tagged with the country-region lookup type,
 * written to XML as repeated Citizenship elements.
 */
package com.ibm.fci.dao.party.pojo;

import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Citizenships {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Financial Crimes Insight with Watson PID 5900-A0H\n\nAcme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";

    /**
     * Null until it is first set or added to, so callers of getCitizenships must allow for null.
     */
    @XmlElement(name = "Citizenship")
    private List<Stereotype> citizenships;

    public List<Stereotype> getCitizenships() {
        return citizenships;
    }

    public void setCitizenships(List<Stereotype> inputCitizenships) {
        this.citizenships = inputCitizenships;
    }

    /**
     * Wraps each string in a fresh COUNTRY_REGION Stereotype before appending. A null string is
     * still wrapped and added, unlike the contact and employment setters, which skip null. For
     * example, calling this twice with the same code gives two separate entries.
     */
    public void addCitizenship(String pc) {
        if (citizenships == null) {
            this.citizenships = new ArrayList<>();
        }
        Stereotype st = new Stereotype(StereotypeLookupType.COUNTRY_REGION);
        st.setValue(pc);
        this.citizenships.add(st);
    }
}
