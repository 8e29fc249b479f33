/*
 * Holds Endorsement entries in one list, written to XML as repeated Endorsement elements.
 */
package com.ibm.fci.dao.party.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Endorsements {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Financial Crimes Insight with Watson PID 5900-A0H\n\nAcme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";

    /**
     * Null until it is set or first added to, so getEndorsements may return null.
     */
    @XmlElement(name = "Endorsement")
    private List<Endorsement> endorsements;

    public List<Endorsement> getEndorsements() {
        return endorsements;
    }

    public void setEndorsements(List<Endorsement> inputEndorsements) {
        this.endorsements = inputEndorsements;
    }

    /**
     * Builds the ArrayList on the first call and appends each endorsement as given, including
     * nulls and repeats. A list stored by setEndorsements receives the additions.
     */
    public void addEndorsment(Endorsement endorsement) {
        if (endorsements == null) {
            this.endorsements = new ArrayList<>();
        }
        this.endorsements.add(endorsement);
    }
}
