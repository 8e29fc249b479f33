/*
 * A JAXB registry whose one factory method returns a new, empty Party.
 */
package com.ibm.fci.dao.party.pojo;


import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
	public final static String COPYRIGHT = "\n" + 
			"\n" + 
			"Licensed Materials - Property of Acme\n" + 
			"\n" + 
			"Acme Financial Crimes Insight with Watson PID 5900-A0H\n" + 
			"\n" + 
			"Acme Financial Crimes Insight with Watson, Private PID 5737-E41\n" + 
			"\n" + 
			"(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n" + 
			"\n" + 
			"US Government Users Restricted Rights - Use, duplication or\n" + 
			"disclosure restricted by GSA ADP Schedule Contract with\n" + 
			"Acme Corp.\n" + 
			"\n" + 
			"";
	
	public ObjectFactory() {
		
	}
	
	/**
	 * A plain constructor call; every field of the new Party keeps its default value.
	 */
	public Party createPartyXmlPOJO() {
		return new Party();
	}
}
