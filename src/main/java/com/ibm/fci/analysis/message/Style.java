package com.ibm.fci.analysis.message;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Style.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="Style">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="xml"/>
 *     &lt;enumeration value="custom"/>
 *     &lt;enumeration value="logicalObject"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "Style")
@XmlEnum
public enum Style
{

	/**
	 * These strings are the XML text. The value field repeats them for fromValue, so any change
	 * must be made in both places.
	 */
	@XmlEnumValue("xml")
	XML("xml"), @XmlEnumValue("custom")
	CUSTOM("custom"), @XmlEnumValue("logicalObject")
	LOGICAL_OBJECT("logicalObject");
	private final String value;

	Style(String v)
	{
		value = v;
	}

	public String value()
	{
		return value;
	}

	/**
	 * Exact, case-sensitive match. Unknown text throws IllegalArgumentException naming it, and
	 * null also ends in that exception.
	 */
	public static Style fromValue(String v)
	{
		for(Style c : Style.values())
			if(c.value.equals(v))
				return c;
		throw new IllegalArgumentException(v);
	}

}
