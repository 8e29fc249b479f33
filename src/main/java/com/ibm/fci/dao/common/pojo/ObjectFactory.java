package com.ibm.fci.dao.common.pojo;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for the Java representations of XML
 * content in this package.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	public static final String COPYRIGHT = 
			"\n" +
			"\n" +
			"Licensed Materials - Property of IBM\n" +
			"\n" +
			"IBM Financial Crimes Insight with Watson PID 5900-A0H\n" +
			"\n" +
			"IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n" +
			"\n" +
			"(C) Copyright IBM Corp. 2017  All Rights Reserved\n" +
			"\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with\n" +
			"IBM Corp.\n" +
			"\n";


	/**
	 * Create a new ObjectFactory that can be used to create new instances of the
	 * classes in this package.
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link ObjectRef }
	 * 
	 */
	public ObjectRef createObjectRef() {
		return new ObjectRef();
	}

	/**
	 * Create an instance of {@link GenericList }
	 * 
	 */
	public GenericList createGenericList() {
		return new GenericList();
	}
	
	/**
	 * Every type this registry should create needs a factory method here. FraudSummary is listed
	 * next to ObjectRef and GenericList for that reason.
	 */
	public FraudSummary createFraudSummary() {
		return new FraudSummary();
	}
	

}
