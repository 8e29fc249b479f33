/*
 * Wraps one party identifier for an agreement role. JAXB binds it through the field to a required
 * Id XML element, and Jackson maps it to the JSON property "id". Outgoing JSON passes through
 * CFIdSerializer on the getter, and incoming JSON passes through CFIdDeserializer on the setter,
 * so the JSON form of the id can differ from the stored Long.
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

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "id"
})
public class PhysicalObjectAgreementRoleParty {
	
	 public static final String COPYRIGHT =  "\n\nLicensed Materials - Property of Sample Vendor\n\n" +
	   		                                 "Sample Vendor Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
	                                         "Sample Vendor Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
	                                         "(C) Copyright Sample Vendor Inc. " + "2017, 2018" + "  All Rights Reserved\n\n" +
	                                         "US Government Users Restricted Rights - Use, duplication or\n" +
	                                         "disclosure restricted by GSA ADP Schedule Contract with\n" +
	                                         "Sample Vendor Inc.\n\n";

    // Boxed Long, so the id can be null even though the XML mapping marks the Id element as
    // required.
    @VariableValue
    @XmlElement(name = "Id", required = true)
    protected Long id;

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public @JsonProperty("id") @JsonSerialize(using=CFIdSerializer.class) Long getId() {
        // Returns the stored value unchanged; any JSON conversion happens in the serializer, not
        // here.
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public @JsonProperty("id") @JsonDeserialize(using=CFIdDeserializer.class) void setId(Long value) {
        // Stores the value with no validation, so null or any number replaces the previous id.
        this.id = value;
    }

}
