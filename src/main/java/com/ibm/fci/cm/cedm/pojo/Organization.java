/*
 * Holds the data for one organization party and exposes it to JAXB through its fields and to
 * Jackson through its accessors. Most fields are plain get/set pairs with no checks. The
 * organization type is kept as a Stereotype tagged with the ORGANIZATION_TYPE lookup type but is
 * read and written as a String. The established and dissolved dates are kept as unparsed Strings.
 */
package com.ibm.fci.cm.cedm.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

@javax.xml.bind.annotation.XmlAccessorType(javax.xml.bind.annotation.XmlAccessType.FIELD)
@javax.xml.bind.annotation.XmlType(name = "Organization")

public class Organization {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nExample Product PID 0000-000\n\n(C) Copyright Example Vendor  All Rights Reserved\n\n";

    /**
     * Ids are boxed Integers, so null is a possible value and callers unboxing them must check
     * first.
     */
    @javax.xml.bind.annotation.XmlElement
    private Integer partyId;
    @javax.xml.bind.annotation.XmlElement(name = "lastReviewTime")
    private java.sql.Timestamp lastReviewTime;
    @javax.xml.bind.annotation.XmlElement(name = "nextReviewTime")
    private java.sql.Timestamp nextReviewTime;
    @javax.xml.bind.annotation.XmlElement(name = "description")
    private String description;
    @javax.xml.bind.annotation.XmlElement
    private String organizationSymbol;
    /**
     * required = true marks the element as mandatory in JAXB's metadata only; the setters accept
     * null, so this class never enforces it, and the same holds for name, legalName and
     * countryOfIncorporation.
     */
    @javax.xml.bind.annotation.XmlElement(name = "countryOfResidency", required = true)
    private String countryOfResidency;
    @javax.xml.bind.annotation.XmlElement(name = "doingBusinessAs")
    private String doingBusinessAs;
    @javax.xml.bind.annotation.XmlElement(name = "primaryPhone")
    private String primaryPhone;
    @javax.xml.bind.annotation.XmlElement
    private String webSite;
    @javax.xml.bind.annotation.XmlElement(name = "alternatePhone")
    private String alternatePhone;
    @javax.xml.bind.annotation.XmlElement(name = "companyEmail")
    private String companyEmail;
    @javax.xml.bind.annotation.XmlElement
    private Integer parentId;

    @javax.xml.bind.annotation.XmlElement(name = "name", required = true)
    private String name;
    @javax.xml.bind.annotation.XmlElement(name = "legalName", required = true)
    private String legalName;
    @javax.xml.bind.annotation.XmlElement(name = "natureOfBusiness")
    private String natureOfBusiness;
    @javax.xml.bind.annotation.XmlElement
    private String listedCompany;
    @javax.xml.bind.annotation.XmlElement
    private String stockExchangeListed;
    @javax.xml.bind.annotation.XmlElement(name = "countryOfIncorporation", required = true)
    private String countryOfIncorporation;
    @javax.xml.bind.annotation.XmlElement(name = "industryCode")
    private String industryCode;
    @javax.xml.bind.annotation.XmlElement(name = "TaxId")
    private String taxId;

    /**
     * Kept as an unparsed String despite its Timestamp-named accessors, so any text passes through
     * with no format check.
     */
    @javax.xml.bind.annotation.XmlElement(name = "EstablishedDate")
    private String establishedDate;
    /**
     * Stored as a Stereotype rather than a String so the value travels with its ORGANIZATION_TYPE
     * lookup type; the String accessors below wrap and unwrap it.
     */
    @javax.xml.bind.annotation.XmlElement(name = "OrganizationType")
    private Stereotype organizationType;

    @javax.xml.bind.annotation.XmlElement(name = "DissolvedDate")
    private String dissolvedDate;

    public Integer getPartyId() {
        return partyId;
    }

    public void setPartyId(final Integer partyId) {
        this.partyId = partyId;
    }

    public java.sql.Timestamp getLastReviewTime() {
        return lastReviewTime;
    }

    public void setLastReviewTime(final java.sql.Timestamp lastReviewTime) {
        this.lastReviewTime = lastReviewTime;
    }

    public java.sql.Timestamp getNextReviewTime() {
        return nextReviewTime;
    }

    public void setNextReviewTime(final java.sql.Timestamp nextReviewTime) {
        this.nextReviewTime = nextReviewTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getOrganizationSymbol() {
        return organizationSymbol;
    }

    public void setOrganizationSymbol(final String organizationSymbol) {
        this.organizationSymbol = organizationSymbol;
    }

    public String getCountryOfResidency() {
        return countryOfResidency;
    }

    public void setCountryOfResidency(final String countryOfResidency) {
        this.countryOfResidency = countryOfResidency;
    }

    public String getDoingBusinessAs() {
        return doingBusinessAs;
    }

    public void setDoingBusinessAs(final String doingBusinessAs) {
        this.doingBusinessAs = doingBusinessAs;
    }

    public String getPrimaryPhone() {
        return primaryPhone;
    }

    public void setPrimaryPhone(final String primaryPhone) {
        this.primaryPhone = primaryPhone;
    }

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(final String webSite) {
        this.webSite = webSite;
    }

    public String getAlternatePhone() {
        return alternatePhone;
    }

    public void setAlternatePhone(final String alternatePhone) {
        this.alternatePhone = alternatePhone;
    }

    public String getCompanyEmail() {
        return companyEmail;
    }

    public void setCompanyEmail(final String companyEmail) {
        this.companyEmail = companyEmail;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(final Integer parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getLegalName() {
        return legalName;
    }

    public void setLegalName(final String legalName) {
        this.legalName = legalName;
    }

    public String getNatureOfBusiness() {
        return natureOfBusiness;
    }

    public void setNatureOfBusiness(final String natureOfBusiness) {
        this.natureOfBusiness = natureOfBusiness;
    }

    public String getListedCompany() {
        return listedCompany;
    }

    public void setListedCompany(final String listedCompany) {
        this.listedCompany = listedCompany;
    }

    public String getStockExchangeListed() {
        return stockExchangeListed;
    }

    public void setStockExchangeListed(final String stockExchangeListed) {
        this.stockExchangeListed = stockExchangeListed;
    }

    public String getCountryOfIncorporation() {
        return countryOfIncorporation;
    }

    public void setCountryOfIncorporation(final String countryOfIncorporation) {
        this.countryOfIncorporation = countryOfIncorporation;
    }

    public String getIndustryCode() {
        return industryCode;
    }

    public void setIndustryCode(final String industryCode) {
        this.industryCode = industryCode;
    }

    public String getTaxId() {
        return taxId;
    }

    public void setTaxId(final String inputTaxId) {
        this.taxId = inputTaxId;
    }

    /**
     * Unwraps the stereotype: returns null while no type has been set, otherwise the stored
     * Stereotype's value.
     */
    public String getOrganizationType() {
        return (organizationType == null) ? null : organizationType.getValue();
    }

    @JsonProperty(value = "organizationType")
    public Stereotype getOrganizationTypeStereotype() {
        return organizationType;
    }

    /**
     * For JSON input, CFStereotypeToStringDeserializer turns the incoming value into the String
     * this setter takes. A non-null input replaces any earlier type with a new Stereotype tagged
     * ORGANIZATION_TYPE; null is ignored, so a type once set cannot be cleared through this
     * method.
     */
    @JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
    public void setOrganizationType(final String inputType) {
        if (inputType != null) {
            final Stereotype st = new Stereotype(StereotypeLookupType.ORGANIZATION_TYPE);
            st.setValue(inputType);
            organizationType = st;
        }
    }

    /**
     * The accessors say Timestamp while the field and XML element say EstablishedDate, so Jackson
     * sees the property as establishedTimestamp and JAXB writes it as EstablishedDate.
     */
    public String getEstablishedTimestamp() {
        return establishedDate;
    }

    public void setEstablishedTimestamp(final String inputDate) {
        this.establishedDate = inputDate;
    }

    /**
     * Same naming split as the established date: Jackson sees dissolvedTimestamp while XML uses
     * DissolvedDate, and nothing checks that it falls after the established date.
     */
    public String getDissolvedTimestamp() {
        return dissolvedDate;
    }

    public void setDissolvedTimestamp(final String inputDisDate) {
        this.dissolvedDate = inputDisDate;
    }

}
