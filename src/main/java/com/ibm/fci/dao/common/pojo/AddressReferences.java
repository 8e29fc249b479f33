/*
 * JAXB-bound wrapper holding a list of address references, each marshalled as an AddressReference
 * element.
 */
package com.ibm.fci.dao.common.pojo;


import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Field access makes JAXB bind the addresses field directly instead of going through the getter
 * and setter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AddressReferences {

	public static final String COPYRIGHT = 
		"\n\nLicensed Materials - Property of Example Corp.\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
	
	@XmlElement(name="AddressReference")
	private List<AddressReference> addresses;

	/**
	 * Returns the live list of address references, or null if none were set.
	 */
	public List<AddressReference> getAddresses() {
	    return this.addresses;
	}
	
	/**
	 * Stores the caller's list itself, so later changes by the caller show through here.
	 */
	public void setAddresses(List<AddressReference> inputAddresses) {
		this.addresses = inputAddresses;
	}
	
	/**
	 * Creates the list on first add, so a wrapper never added to keeps a null list and emits no
	 * AddressReference elements.
	 */
	public void addAddress(AddressReference address) {
		if (this.addresses == null) {
			this.addresses = new ArrayList<AddressReference>();
		}
		this.addresses.add(address);
	}

}
