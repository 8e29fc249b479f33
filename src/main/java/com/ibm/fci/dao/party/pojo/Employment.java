/*
 * Records one employment: its own id, the employer's id, three Stereotypes (occupation, employment
 * status and industry type) and start and end times kept as raw strings. Each Stereotype has its
 * own lookup type and is created by its setter only for non-null input, so any of them can be
 * null, and each string getter checks for that. In JSON the employment id goes out under the name
 * id, each Stereotype is written whole under its own name and read back as a plain string, and
 * both ids pass through the CF id serializer pair. XML binds the fields in propOrder order under
 * their element names.
 */
package com.ibm.fci.dao.party.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.annotations.VariableValue;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Employment", propOrder = {
        "employmentId",
        "occupation",
        "employmentStatus",
        "industryType",
        "startTimestamp",
        "endTimestamp",
        "employerId"
})
public class Employment {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Financial Crimes Insight with Watson PID 5900-A0H\n\nAcme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";

    @VariableValue
    @XmlElement(name = "EmploymentId")
    private Long employmentId;
    @XmlElement(name = "Occupation")
    private Stereotype occupation;
    @XmlElement(name = "EmploymentStatus")
    private Stereotype employmentStatus;
    @XmlElement(name = "IndustryType")
    private Stereotype industryType;
    // Timestamps are stored exactly as given, with no parsing or format check, and nothing
    // compares the start with the end.
    @XmlElement(name = "StartTimestamp")
    private String startTimestamp;
    @XmlElement(name = "EndTimestamp")
    private String endTimestamp;
    @XmlElement(name = "EmployerId")
    private Long employerId;

    // The JSON name id replaces employmentId, and a null id is omitted from output.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "id")
    @JsonSerialize(using = CFIdSerializer.class)
    public Long getEmploymentId() {
        return employmentId;
    }

    @JsonProperty(value = "id")
    @JsonDeserialize(using = CFIdDeserializer.class)
    public void setEmploymentId(Long employmentId) {
        this.employmentId = employmentId;
    }

    public String getOccupation() {
        return occupation == null ? null : occupation.getValue();
    }

    // Ties the JSON name occupation to the whole Stereotype on output; input under that name goes
    // to setOccupation as a string.
    @JsonProperty(value = "occupation")
    public Stereotype getOccupationStereotype() {
        return occupation;
    }

    // Null input leaves the current occupation untouched; otherwise a new OCCUPATION Stereotype
    // replaces it. For example, setOccupation("X") followed by setOccupation(null) still leaves
    // getOccupation returning "X".
    @JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
    public void setOccupation(String inputOccupation) {
        if (inputOccupation != null) {
            Stereotype st = new Stereotype(StereotypeLookupType.OCCUPATION);
            st.setValue(inputOccupation);
            this.occupation = st;
        }
    }

    public String getIndustryType() {
        return industryType == null ? null : industryType.getValue();
    }

    @JsonProperty(value = "industryType")
    public Stereotype getIndustryTypeStereotype() {
        return industryType;
    }

    // Follows the same pattern as setOccupation with the INDUSTRY_TYPE lookup type, so null cannot
    // clear an industry type once it is set.
    @JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
    public void setIndustryType(String inputIndustryType) {
        if (inputIndustryType != null) {
            Stereotype st = new Stereotype(StereotypeLookupType.INDUSTRY_TYPE);
            st.setValue(inputIndustryType);
            this.industryType = st;
        }
    }

    public String getEmploymentStatus() {
        return employmentStatus == null ? null : employmentStatus.getValue();
    }

    @JsonProperty(value = "employmentStatus")
    public Stereotype getEmploymentStatusStereotype() {
        return employmentStatus;
    }

    // Follows the same pattern with EMPLOYMENT_STATUS. Where this field appears in XML is set by
    // its place in propOrder, not by the order of these methods.
    @JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
    public void setEmploymentStatus(String inputStatus) {
        if (inputStatus != null) {
            Stereotype st = new Stereotype(StereotypeLookupType.EMPLOYMENT_STATUS);
            st.setValue(inputStatus);
            this.employmentStatus = st;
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

    // A null employer id is left out of JSON output, matching getEmploymentId.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonSerialize(using = CFIdSerializer.class)
    public Long getEmployerId() {
        return employerId;
    }

    @JsonDeserialize(using = CFIdDeserializer.class)
    public void setEmployerId(Long inputId) {
        this.employerId = inputId;
    }

}
