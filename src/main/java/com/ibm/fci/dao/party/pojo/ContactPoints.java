/*
 * Groups ContactPoint entries into one list that XML writes as repeated ContactPoint elements.
 */
package com.ibm.fci.dao.party.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty XmlType name makes this an anonymous type in the generated schema; propOrder lists its
 * single list field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "contacts"
})
public class ContactPoints {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Financial Crimes Insight with Watson PID 5900-A0H\n\nAcme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";

    // Marked required for the schema, yet the field starts null, and getContacts returns null
    // until a list is set or a contact is added.
    @XmlElement(name = "ContactPoint", required = true)
    private List<ContactPoint> contacts;

    public List<ContactPoint> getContacts() {
        return contacts;
    }

    public void setContacts(List<ContactPoint> inputContacts) {
        this.contacts = inputContacts;
    }

    // Lazily creates the ArrayList and then appends, keeping duplicates and nulls. A list stored
    // through setContacts is appended to directly.
    public void addContact(ContactPoint cp) {
        if (contacts == null) {
            this.contacts = new ArrayList<>();
        }
        this.contacts.add(cp);
    }
}
