/*
 * Carries one Long identifier that JAXB binds by field access to the required XML element Id.
 * Jackson instead reads and writes it as the JSON property id through the getter and setter, which
 * pass the value through CFIdSerializer and CFIdDeserializer.
 */
package com.ibm.fci.dao.object.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.dao.annotations.VariableValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "id"
})
public class PhysicalObjectAgreementRoleParty {

	public static final String COPYRIGHT = 
			 "\n\nLicensed Materials - Property of IBM\n\n" + 
			 "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
			 "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
			 "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
			 "US Government Users Restricted Rights - Use, duplication or\n" + 
			 "disclosure restricted by GSA ADP Schedule Contract with\n" + 
			 "IBM Corp.\n\n";
	
    // Boxed, so it stays null until set; required = true affects the schema JAXB derives and does
    // not fill in a value.
    @VariableValue
    @XmlElement(name = "Id", required = true)
    protected Long id;

    // Field access means JAXB ignores this getter, so the custom serializer applies to JSON output
    // only.
    @JsonProperty("id")
    @JsonSerialize(using = CFIdSerializer.class)
    public Long getId() {
        return id;
    }

    // Jackson turns the incoming JSON value into a Long through CFIdDeserializer before this
    // stores it, while XML input bypasses this method and sets the field directly.
    @JsonProperty("id")
    @JsonDeserialize(using = CFIdDeserializer.class)
    public void setId(Long value) {
        this.id = value;
    }

}
