/*
 * Pairs a contact value with an optional type for JAXB binding, written as Type then Value.
 */
package com.ibm.fci.dao.common.pojo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A contact value (phone number, e-mail address) with its contact point type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Contact", propOrder = { "type", "value" })
public class Contact {

	// Optional in XML because it has no required flag, and it is a plain string rather than a
	// Stereotype.
	@XmlElement(name = "Type")
	private String type;

	// The only element marked required for this type.
	@XmlElement(name = "Value", required = true)
	private String value;

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
