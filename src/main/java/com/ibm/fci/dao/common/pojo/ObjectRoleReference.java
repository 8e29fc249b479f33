package com.ibm.fci.dao.common.pojo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ObjectRoleReference complex type, with the elements
 * reference (IDREF), referenceType (Stereotype) and an optional source flag.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectRoleReference", propOrder = {
    "reference",
    "referenceType",
    "source"
})
public class ObjectRoleReference {

    // IDREF in XML Schema means the value must match an xs:ID elsewhere in the same document. Here
    // it is held as a plain String, so nothing resolves it to an object.
    @XmlElement(required = true)
    @XmlSchemaType(name = "IDREF")
    protected String reference;
    @XmlElement(required = true)
    protected Stereotype referenceType;
    // No @XmlElement, so the element is optional. Null means absent, which differs from false, and
    // isSource returns the Boolean as is. Callers must check for null before unboxing.
    protected Boolean source;

    /**
     * Gets the value of the reference property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReference() {
        return reference;
    }

    /**
     * Sets the value of the reference property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReference(String value) {
        this.reference = value;
    }

    /**
     * Gets the value of the referenceType property.
     * 
     * @return
     *     possible object is
     *     {@link Stereotype }
     *     
     */
    public Stereotype getReferenceType() {
        return referenceType;
    }

    /**
     * Sets the value of the referenceType property.
     * 
     * @param value
     *     allowed object is
     *     {@link Stereotype }
     *     
     */
    public void setReferenceType(Stereotype value) {
        this.referenceType = value;
    }

    /**
     * Gets the value of the source property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isSource() {
        return source;
    }

    /**
     * Sets the value of the source property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setSource(Boolean value) {
        this.source = value;
    }

}
