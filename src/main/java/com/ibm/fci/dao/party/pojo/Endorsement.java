/*
 * Describes one endorsement: a type held as a Stereotype with the identification-endorsement
 * lookup type, start and end times as raw strings, free-text details and a points count. Unlike
 * the other records here, it has no id. XML binds the fields in propOrder order, while JSON goes
 * through the accessors, writing the type as a Stereotype and reading it as a string.
 */
package com.ibm.fci.dao.party.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Endorsement", propOrder = {
    "endorsementType",
    "startTimestamp",
    "endTimestamp",
    "details",
    "points"
})
public class Endorsement {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Financial Crimes Insight with Watson PID 5900-A0H\n\nAcme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";

    @XmlElement(name = "EndorsementType")
    private Stereotype endorsementType;
    // The XML names here are StartTimeStamp and EndTimeStamp with a capital S, unlike Employment's
    // StartTimestamp, so documents must match this exact spelling.
    @XmlElement(name = "StartTimeStamp")
    private String startTimestamp;
    @XmlElement(name = "EndTimeStamp")
    private String endTimestamp;
    @XmlElement(name = "Details")
    private String details;
    // Points is a nullable Long, so absent points stay null rather than becoming zero.
    @XmlElement(name = "Points")
    private Long points;

    // Returns null when no type was ever set.
    public String getEndorsementType() {
        return endorsementType == null ? null : endorsementType.getValue();
    }

    @JsonProperty(value = "endorsementType")
    public Stereotype getEndorsementTypeStereotype() {
        return endorsementType;
    }

    // Skips null input, so an earlier type survives; a non-null value replaces the Stereotype with
    // a new one.
    @JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
    public void setEndorsementType(String inputEndorsementType) {
        if (inputEndorsementType != null) {
            Stereotype st = new Stereotype(StereotypeLookupType.IDENTIFICATION_ENDORSEMENT_TYPE);
            st.setValue(inputEndorsementType);
            this.endorsementType = st;
        }
    }

    public String getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(String startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public String getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(String endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public Long getPoints() {
        return points;
    }

    public void setPoints(Long points) {
        this.points = points;
    }
}
