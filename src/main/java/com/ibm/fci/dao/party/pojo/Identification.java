/*
 * Describes one identification document for a party: id, name, description, image bytes, issue and
 * expiry dates, issuing organization, a type stereotype, a reference number, declared physical
 * details, the issuing state or region, and endorsements. XML binding reads the fields directly in
 * propOrder order, and JSON goes through the accessors. The two stereotype-backed values (type and
 * issuingStateRegion) follow one pattern. A getter returns the plain string and returns null when
 * the field is unset. A separate getter exposes the full stereotype. A string setter wraps
 * non-null input in a new stereotype tagged with the matching lookup type.
 */
package com.ibm.fci.dao.party.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFDateDeserializer;
import com.ibm.fci.common.util.CFDateSerializer;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.common.util.DateFormatterAdapter;
import com.ibm.fci.dao.annotations.VariableValue;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Identification", propOrder = {
    "id",
    "name",
    "description",
    "image",
    "issueDate",
    "exprDate",
    "timestamp",
	"issuingOrganizationId",
    "type",
    "referencenumber",
    "declaredDateOfBirth",
    "declaredHeight",
    "declaredWeight",
    "declaredEyeColor",
    "declaredHairColor",
    "declaredFeatures",
    "issuingStateRegion",
    "endorsements"
})
public class Identification {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Risk Suite PID 5900-A0H\n\nAcme Risk Suite, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";
	
	// Optional in XML here, unlike the required Id on Name.
	@VariableValue
	@XmlElement(name = "Id")
	private Long id;
	@XmlElement(name = "Name")
	private String name;
	@XmlElement(name = "Description")
	private String description;	
	// The array is stored and returned as the same reference, so changes a caller makes to it are
	// visible through this object.
	@XmlElement(name = "Image")
	private byte[] image;
	// Kept as a raw string with no parsing. The accessors are named ...Timestamp, so JSON uses
	// issueTimestamp and expiryTimestamp while XML uses IssueDate and ExpiryDate.
	@XmlElement(name = "IssueDate")
	private String issueDate;
	@XmlElement(name = "ExpiryDate")
	private String exprDate;
	@VariableValue
	@XmlElement(name = "Timestamp")
	private String timestamp;
	// A numeric reference to an organization, not the organization itself. It goes through the
	// same id serializer and deserializer as id.
	@XmlElement(name = "IssuingOrganization")
	private Long issuingOrganizationId;
	@XmlElement(name = "Type")
	private Stereotype type;
    @XmlElement(name = "ReferenceNumber")
	private String referencenumber;
	// In XML the date is converted by DateFormatterAdapter. In JSON it is converted by the CFDate
	// serializer and deserializer on its accessors.
	@XmlJavaTypeAdapter(DateFormatterAdapter.class)
    @XmlElement(name = "declaredDateOfBirth")
    private Date declaredDateOfBirth;
    @XmlElement(name = "declaredHeight")
    private String declaredHeight;
    @XmlElement(name = "declaredWeight")
    private String declaredWeight;
    @XmlElement(name = "declaredEyeColor")
    private String declaredEyeColor;
    @XmlElement(name = "declaredHairColor")
    private String declaredHairColor;
    @XmlElement(name = "declaredFeatures")
    private String declaredFeatures;
    @XmlElement(name = "issuingStateRegion")
    private Stereotype issuingStateRegion;
    @XmlElement(name = "Endorsements")
    private Endorsements endorsements;
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getId() {
		return this.id;
	}
	
	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setId(Long inputId) {
		this.id = inputId;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String inputName) {
		this.name = inputName;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public void setDescription(String inputDescription) {
		this.description = inputDescription;
	}
	
	public byte[] getImage() {
		return this.image;
	}
	
	public void setImage(byte[] inputImage) {
		this.image = inputImage;
	}
	
	// Returns the issueDate string exactly as stored.
	public String getIssueTimestamp() {
		return this.issueDate;
	}
	
	public void setIssueTimestamp(String inputIssueDate) {
		this.issueDate = inputIssueDate;
	}
	
	public String getExpiryTimestamp() {
		return this.exprDate;
	}
	
	public void setExpiryTimestamp(String inputExpDate) {
		this.exprDate = inputExpDate;
	}
	
	public String getTimestamp() {
		return this.timestamp;
	}
	
	public void setTimestamp(String inputTimestamp) {
		this.timestamp = inputTimestamp;
	}

    @JsonSerialize(using = CFIdSerializer.class)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Long getIssuingOrganizationId() {
		return this.issuingOrganizationId;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setIssuingOrganizationId(Long inputOrg) {
		this.issuingOrganizationId = inputOrg;
	}

	public String getReferenceNumber() {
		return this.referencenumber;
	}
	
	public void setReferenceNumber(String inputRef) {
		this.referencenumber = inputRef;
	}

	// Returns null when no type has been set, so callers avoid a null pointer on an unset
	// stereotype.
	public String getType() {
		return this.type == null ? null : this.type.getValue();
	}

	// Writes the whole stereotype to JSON under "type", rather than the bare string from getType.
	@JsonProperty("type")
	public Stereotype getTypeStereotype() {
		return this.type;
	}
	
	// Null input is ignored, so an existing type cannot be cleared this way. Non-null input builds
	// a fresh IDENTIFICATION_TYPE stereotype. Any instance a caller got earlier from
	// getTypeStereotype is left unchanged. For example, calling setType with "X" and then null
	// leaves "X" in place.
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setType(String inputType) {
        if (inputType != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.IDENTIFICATION_TYPE);
			st.setValue(inputType);
			this.type = st;
		}
	}
	
	// Left out of the JSON when null; otherwise written by the custom date serializer.
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFDateSerializer.class)
    public Date getDeclaredDateOfBirth() {
        return this.declaredDateOfBirth;
    }

    @JsonDeserialize(using = CFDateDeserializer.class)
    public void setDeclaredDateOfBirth(Date value) {
        this.declaredDateOfBirth = value;
    }

    public String getDeclaredHeight() {
        return this.declaredHeight;
    }

    public void setDeclaredHeight(String value) {
        this.declaredHeight = value;
    }

    public String getDeclaredWeight() {
        return this.declaredWeight;
    }

    public void setDeclaredWeight(String value) {
        this.declaredWeight = value;
    }

    public String getDeclaredEyeColor() {
        return this.declaredEyeColor;
    }

    public void setDeclaredEyeColor(String value) {
        this.declaredEyeColor = value;
    }

    public String getDeclaredHairColor() {
        return this.declaredHairColor;
    }

    public void setDeclaredHairColor(String value) {
        this.declaredHairColor = value;
    }

    public String getDeclaredFeatures() {
        return this.declaredFeatures;
    }

    public void setDeclaredFeatures(String value) {
        this.declaredFeatures = value;
    }
    
    // Returns the stereotype's value, or null when no region has been set.
    public String getIssuingStateRegion() {
		return this.issuingStateRegion == null ? null : this.issuingStateRegion.getValue();
	}

	@JsonProperty("issuingStateRegion")
	public Stereotype getIssuingStateRegionStereotype() {
		return this.issuingStateRegion;
	}
	
	// Same rules as setType, but the stereotype is tagged STATE_REGION. A null argument keeps the
	// previous region.
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setIssuingStateRegion(String inputType) {
        if (inputType != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.STATE_REGION);
			st.setValue(inputType);
			this.issuingStateRegion = st;
		}
	}
	
	public Endorsements getEndorsements() {
        return this.endorsements;
    }

    public void setEndorsements(Endorsements endorsements) {
        this.endorsements = endorsements;
    }
}
