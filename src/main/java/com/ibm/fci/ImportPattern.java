/*
 * Maps each import pattern to the lower-case string used for it in XML through JAXB and in JSON
 * through Jackson. value() produces that string when writing. fromValue finds the constant whose
 * string matches exactly when reading.
 */
package com.ibm.fci;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/******************************************************************************
 * 
 * Import pattern enumeration - used to describe the pattern or characteristics 
 * of data import batches  
 * 
 *****************************************************************************/

@XmlType(name = "ImportPattern")
@XmlEnum
public enum ImportPattern  {
    @XmlEnumValue("batch")
    BATCH("batch"),
    @XmlEnumValue("interactive")
	INTERACTIVE("interactive");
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

    ImportPattern(String v) {
        value = v;
    }

    @JsonValue
    public String value() {
        return value;
    }

    @JsonCreator 
    public static ImportPattern fromValue(String v) {
        for (ImportPattern c: ImportPattern.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Any string other than "batch" or "interactive" fails here, including "BATCH", "" and
        // null, with the bad value as the exception message.
        throw new IllegalArgumentException(v);
    }

}
