/*
 * Holds a link to a MessageObject that is written into the XML by ID rather than as a nested copy.
 */
package com.ibm.fci.analysis.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectReference", propOrder = { "reference" })
public class ObjectReference {
    // On unmarshal, the ID value is resolved to the object carrying that ID elsewhere in the same
    // XML document.
    @XmlElement(required = true)
    @XmlIDREF
    @XmlSchemaType(name = "IDREF")
    protected MessageObject reference;

    public MessageObject getReference() {
        return reference;
    }

    public void setReference(MessageObject value) {
        this.reference = value;
    }
}
