package com.ibm.fci.dao.common.pojo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Java class for Stereotype complex type
 *
 *
 * <pre>
 * &lt;complexType name="Stereotype">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="typeTable" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Stereotype", namespace = "http://com.ibm.fci.CFCommonTypes/CFCommonTypes", propOrder = {
    "value"
})
public class Stereotype {

    // The value is the element's text content, and typeTable is written as an attribute naming the
    // lookup table.
    @XmlValue
    private String value;
    @XmlAttribute
    private String typeTable;

	// JAXB needs this no-argument constructor; both fields start null.
	public Stereotype() {
	}

	// ref must not be null, since its table name is read straight away. The value starts null.
	public Stereotype(StereotypeLookupType ref) {
		this();
		this.typeTable = ref.getTable();
	}

	/**
	 * Gets the value of the value property.
	 *
	 * @return
	 *     possible object is
	 *     {@link String }
	 *
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value of the value property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Gets the value of the typeTable property.
	 *
	 * @return
	 *     possible object is
	 *     {@link String }
	 *
	 */
	public String getTypeTable() {
		return typeTable;
	}

	/**
	 * Sets the value of the typeTable property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *
	 */
	public void setTypeTable(String value) {
		this.typeTable = value;
	}

	@Override
	public String toString() {
		// This returns the bare value, or null when none is set, not a description of the object.
		return value;
	}

}
