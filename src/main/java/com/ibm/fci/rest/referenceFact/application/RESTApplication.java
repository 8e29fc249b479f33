/*
 * Registers the reference-fact REST classes with the JAX-RS runtime. getClasses hands it five
 * classes: the generic handler base, the three reference-fact resources and the logical object
 * service.
 */
package com.ibm.fci.rest.referenceFact.application;

import com.ibm.fci.rest.logicalobject.resources.LogicalObjectService;
import com.ibm.fci.rest.referenceFact.resources.ReferenceFactHandler;
import com.ibm.fci.rest.referenceFact.resources.ReferenceFactResource;
import com.ibm.fci.rest.referenceFact.resources.ReferenceFactSetResource;
import com.ibm.fci.rest.referenceFact.resources.ReferenceFactValueSetResource;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class RESTApplication extends Application {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of ExampleCo\n\n" + "ExampleCo Financial Crimes Insight with Watson PID 5900-A0H\n\n"
			+ "ExampleCo Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright ExampleCo Corp. 2017  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExampleCo Corp."
			+ "\n\n";

	/**
	 * A new HashSet is built on every call, so a caller that changes the returned set does not
	 * affect later calls. Because it is a set, a class added twice would still appear only once.
	 */
	public Set<Class<?>> getClasses() {
		Set<Class<?>> classes = new HashSet<Class<?>>();
		classes.add(ReferenceFactHandler.class);
		classes.add(ReferenceFactResource.class);
		classes.add(ReferenceFactSetResource.class);
		classes.add(ReferenceFactValueSetResource.class);
		classes.add(LogicalObjectService.class);
		return classes;
	}
}
