/*
 * A JAXB-bound holder for one property of an assessment result, with plain getters and setters for
 * its type, value and form strings.
 */
package com.ibm.fci.analysis.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A property of an assessment result: its type (for example a folio property type stereotype),
 * value and form (string, integer, ...).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResultProperty", propOrder = { "propertyType", "propertyValue", "propertyForm" })
public class ResultProperty {

	// With FIELD access these fields bind as child elements, written in the propOrder sequence.
	// All three are strings, so the form is only a label for how propertyValue should be read.
	protected String propertyType;
	protected String propertyValue;
	protected String propertyForm;

	public String getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(String value) {
		this.propertyType = value;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String value) {
		this.propertyValue = value;
	}

	public String getPropertyForm() {
		return propertyForm;
	}

	public void setPropertyForm(String value) {
		this.propertyForm = value;
	}

	@Override
	public String toString() {
		return "ResultProperty [propertyType=" + propertyType + ", propertyValue=" + propertyValue + ", propertyForm=" + propertyForm + "]";
	}
}
