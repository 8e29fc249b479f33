/*
 * Plain data holder for one FCI relationship, whose setters store values unchanged and whose
 * getters return them, with no validation.
 */
package com.ibm.fci.cm.cedm.pojo;

public class FCIRelationship {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nExample Product PID 0000-000\n\n(C) Copyright Example Vendor  All Rights Reserved\n\n";
    
    @javax.xml.bind.annotation.XmlElement
    private Integer partyId;
    @javax.xml.bind.annotation.XmlElement
    private String referenceNumber;
    @javax.xml.bind.annotation.XmlElement
    private String fciSystem;
    @javax.xml.bind.annotation.XmlElement
    private Integer fciRelationshipId;

    /**
     * Ids are boxed Integers and may be null while unset, so callers that unbox them must check
     * first.
     */
    public Integer getPartyId() {
        return partyId;
    }

    public void setPartyId(final Integer partyId) {
        this.partyId = partyId;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(final String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public String getFciSystem() {
        return fciSystem;
    }

    public void setFciSystem(final String fciSystem) {
        this.fciSystem = fciSystem;
    }

    public Integer getFciRelationshipId() {
        return fciRelationshipId;
    }

    public void setFciRelationshipId(final Integer fciRelationshipId) {
        this.fciRelationshipId = fciRelationshipId;
    }

}
