/*
 * Registry that lets the XML binding context build Party objects; createPartyXmlPOJO returns a
 * new, empty Party on every call.
 */
package com.ibm.fci.dao.party.pojo;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Risk Suite PID 5900-A0H\n\nAcme Risk Suite, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";

	public ObjectFactory() {
		
	}
	
	public Party createPartyXmlPOJO() {
		return new Party();
	}	
}
