package com.ibm.fci.pe.export;

/**
 * A contact of a provider: its kind (type, e.g. Phone) and the contact itself.
 */
public class Contact {
	public String type;
	public String contact;
}
