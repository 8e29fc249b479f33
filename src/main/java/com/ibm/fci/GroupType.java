/*
 * Maps each group kind to the lower-case string that stands for it in XML through JAXB and in JSON
 * through Jackson. value() supplies that string on output. fromValue turns a string back into a
 * constant by scanning the constants in declaration order.
 */
package com.ibm.fci;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/******************************************************************************
 * 
 * Group type values.
 * 
 *****************************************************************************/

@XmlType(name = "GroupType", namespace="http://com.ibm.fci.CFCommonTypes/CFCommonTypes")
@XmlEnum
public enum GroupType  {
    @XmlEnumValue("party")
    PARTY("party"),
    @XmlEnumValue("transaction")
    TRANSACTION("transaction"),
    @XmlEnumValue("account")
    ACCOUNT("account");
    private final String value;
    public static final String COPYRIGHT = 
			"\n\n" +
			"Licensed Materials - Property of Acme\n\n" +
			"Acme Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
			"Acme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
			"(C) Copyright Acme Ltd. 2017, 2018  All Rights Reserved\n\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with\n" +
			"Acme Ltd.\n\n";

    GroupType(String v) {
        value = v;
    }

    @JsonValue
    public String value() {
        return value;
    }

    @JsonCreator 
    public static GroupType fromValue(String v) {
        for (GroupType c: GroupType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // The match is exact and case-sensitive, so "Party" is rejected; the exception carries the
        // rejected string, and null also ends here because equals(null) is false.
        throw new IllegalArgumentException(v);
    }

}
