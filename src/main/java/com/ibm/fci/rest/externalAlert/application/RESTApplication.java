/*
 * Registers the single JAX-RS resource class with the runtime: getClasses builds a new set on each
 * call, and that set holds only ExternalAnalyticResource, so its endpoints are the ones this
 * application publishes.
 */
package com.ibm.fci.rest.externalAlert.application;

import com.ibm.fci.rest.externalAlert.resources.ExternalAnalyticResource;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class RESTApplication extends Application{
	//@formatter:off
	
	public static final String COPYRIGHT = "\n\n"
			+ "Licensed Materials - Property of Examplesoft\n\n"
			+ "Examplesoft Financial Crimes Insight with Analytics PID 5900-A0H\n\n"
			+ "Examplesoft Financial Crimes Insight with Analytics, Private PID 5737-E41\n\n"
			+ "(C) Copyright Examplesoft Corp. 2017  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "Examplesoft Corp.\n\n";
	@Override
	public Set<Class<?>> getClasses(){

		Set<Class<?>> classes = new HashSet<Class<?>>();

		// Any further resource class must be added to this same set, or the runtime will not
		// expose it.
		classes.add(ExternalAnalyticResource.class);
		
		return classes;
	}
	
}
