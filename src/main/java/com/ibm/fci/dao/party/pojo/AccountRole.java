/*
 * Carries one account role as a bean that XML binds through its fields and JSON binds through its
 * getters and setters. The role kind lives in a Stereotype tagged with the account-role lookup
 * type. That Stereotype is created with the object and afterwards only has its value changed, so
 * it is never null. Both ids pass through the CF id serializer and deserializer, and the role kind
 * is written as a whole Stereotype but read back as a plain string.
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

/**
 * Field access means XML reads and writes the private fields directly, under each field's element
 * name and in propOrder sequence; the accessors below shape only the JSON form.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccountRole", propOrder = {
    "id",
    "type",
    "accountId",
    "name",
    "description"
})
public class AccountRole {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Financial Crimes Insight with Watson PID 5900-A0H\n\nAcme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";

    @VariableValue
    @XmlElement(name = "Id")
    private Long id;
    // Built eagerly, so getAcctRoleType can call getValue without a null check and setAcctRoleType
    // can update the value in place.
    @XmlElement(name = "AccountRoleType")
    private Stereotype type = new Stereotype(StereotypeLookupType.ACCOUNT_ROLE_TYPE);
    @XmlElement(name = "AccountId")
    private Long accountId;
    @XmlElement(name = "Name")
    private String name;
    @XmlElement(name = "Description")
    private String description;

    // A null id is left out of JSON output; getAccountId has no such inclusion rule.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonSerialize(using = CFIdSerializer.class)
    public Long getId() {
        return id;
    }

    @JsonDeserialize(using = CFIdDeserializer.class)
    public void setId(Long inputId) {
        this.id = inputId;
    }

    public String getAcctRoleType() {
        return type.getValue();
    }

    // The annotation ties the JSON name acctRoleType to this getter, so output carries the whole
    // Stereotype, while input under that name goes to setAcctRoleType as a string.
    @JsonProperty("acctRoleType")
    public Stereotype getAcctRoleTypeStereotype() {
        return type;
    }

    // Unlike the Stereotype setters in the other classes here, null is not skipped: it is handed
    // to setValue on the existing Stereotype, whose lookup type stays ACCOUNT_ROLE_TYPE.
    @JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
    public void setAcctRoleType(String inputType) {
        this.type.setValue(inputType);
    }

    @JsonSerialize(using = CFIdSerializer.class)
    public Long getAccountId() {
        return accountId;
    }

    @JsonDeserialize(using = CFIdDeserializer.class)
    public void setAccountId(Long inputAcctId) {
        accountId = inputAcctId;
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

}
