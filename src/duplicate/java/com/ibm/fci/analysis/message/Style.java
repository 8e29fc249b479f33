/*
 * Lists the three styles, each tied to the exact lowercase text used for it in XML; value() and
 * fromValue() convert between a constant and that text.
 */
package com.ibm.fci.analysis.message;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Style")
@XmlEnum
public enum Style {

    @XmlEnumValue("xml")
    XML("xml"),
    @XmlEnumValue("custom")
    CUSTOM("custom"),
    @XmlEnumValue("logicalObject")
    LOGICAL_OBJECT("logicalObject");
    private final String value;

    Style(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive, so "XML" or null ends in IllegalArgumentException.
     */
    public static Style fromValue(String v) {
        for (Style c: Style.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
