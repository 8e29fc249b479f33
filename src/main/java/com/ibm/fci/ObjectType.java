/*
 * Names the kinds of objects and object types as lower-case strings shared by XML through JAXB and
 * JSON through Jackson. value() and fromValue convert between a constant and its string. isObject
 * splits the twelve constants into seven object kinds and five *_TYPE constants.
 */
package com.ibm.fci;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/******************************************************************************
 * 
 * Object type values.
 * 
 *****************************************************************************/

@XmlType(name = "ObjectType", namespace="http://com.ibm.fci.CFCommonTypes/CFCommonTypes")
@XmlEnum
public enum ObjectType  {
    @XmlEnumValue("party")
    PARTY("party"),
    @XmlEnumValue("group")
    GROUP("group"),
    @XmlEnumValue("transaction")
    TRANSACTION("transaction"),
    @XmlEnumValue("event")
    EVENT("event"),
    @XmlEnumValue("account")
    ACCOUNT("account"),
    @XmlEnumValue("physical_object")
    PHYSICAL_OBJECT("physical_object"),
    @XmlEnumValue("transaction_type")
    TRANSACTION_TYPE("transaction_type"),
    @XmlEnumValue("account_type")
    ACCOUNT_TYPE("account_type"),
    @XmlEnumValue("event_type")
    EVENT_TYPE("event_type"),
    /**
     * The string is "phys_object_type", not "physical_object_type", so fromValue accepts only the
     * shortened form.
     */
    @XmlEnumValue("phys_object_type")
    PHYS_OBJECT_TYPE("phys_object_type"),
    @XmlEnumValue("party_type")
    PARTY_TYPE("party_type"),
    @XmlEnumValue("documentref")
    DOCUMENTREF("documentref");

    /**
     * The wire string for each constant, matched exactly by fromValue.
     */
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

    ObjectType(String v) {
        value = v;
    }

    @JsonValue
    public String value() {
        return value;
    }

    @JsonCreator 
    public static ObjectType fromValue(String v) {
        for (ObjectType c: ObjectType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Unmatched input, including differently cased text or null, ends here as an
        // IllegalArgumentException carrying that input.
        throw new IllegalArgumentException(v);
    }

    /**
     * Returns true for ACCOUNT, DOCUMENTREF, EVENT, GROUP, PARTY, PHYSICAL_OBJECT and TRANSACTION,
     * and false for the five *_TYPE constants; for example PARTY_TYPE.isObject() is false.
     */
    public boolean isObject () {
    	boolean ret = false;
    	
    	if (equals(ACCOUNT) ||
    	    equals(DOCUMENTREF) ||
    	    equals(EVENT) ||
    	    equals(GROUP) || 
    	    equals(PARTY) || 
    	    equals(PHYSICAL_OBJECT) ||
    	    equals(TRANSACTION)) {
    		ret = true;
    	}
    	
    	return ret;
    }
}
