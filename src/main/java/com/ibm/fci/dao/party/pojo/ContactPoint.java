/*
 * Describes one contact point: an id, a contact kind held as a Stereotype with the contact-point
 * lookup type, a name, a description and the contact text. XML binds the fields by element name in
 * a fixed order. JSON goes through the accessors, so its names follow them; for example, the text
 * field appears as contactText. The kind is built only when a non-null string is set, so it may be
 * null, and its string getter guards for that.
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
@XmlType(name = "ContactPoint", propOrder = {
        "id",
        "type",
        "name",
        "description",
        "text"
})
public class ContactPoint {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Financial Crimes Insight with Watson PID 5900-A0H\n\nAcme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";

    // required = true marks Id as a mandatory element in the schema derived from this class; on
    // the JSON side a null id is simply omitted.
    @VariableValue
    @XmlElement(name = "Id", required = true)
    private Long id;
    @XmlElement(name = "Type")
    private Stereotype type;
    @XmlElement(name = "Name")
    private String name;
    @XmlElement(name = "Description")
    private String description;
    @XmlElement(name = "Text")
    private String text;

    // Both accessors name the JSON property id and pass the value through the CF id serializer and
    // deserializer.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "id")
    @JsonSerialize(using = CFIdSerializer.class)
    public Long getId() {
        return id;
    }

    @JsonProperty(value = "id")
    @JsonDeserialize(using = CFIdDeserializer.class)
    public void setId(Long id) {
        this.id = id;
    }

    // Returns null when no kind was ever set, instead of failing on the null Stereotype.
    public String getContactType() {
        return type == null ? null : type.getValue();
    }

    @JsonProperty(value = "contactType")
    public Stereotype getContactTypeStereotype() {
        return type;
    }

    // A null input returns without change, so an existing kind is kept rather than cleared.
    // Otherwise a new Stereotype replaces the old one instead of editing it.
    @JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
    public void setContactType(String inputType) {
        if (inputType != null) {
            Stereotype st = new Stereotype(StereotypeLookupType.CONTACT_POINT_TYPE);
            st.setValue(inputType);
            this.type = st;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String inputName) {
        this.name = inputName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String inputDescription) {
        this.description = inputDescription;
    }

    public String getContactText() {
        return text;
    }

    public void setContactText(String inputText) {
        this.text = inputText;
    }

}
