/*
 * Registers the REST resource classes with the JAX-RS runtime, which calls getClasses to learn
 * which classes serve requests; TypesResource is the only class it returns.
 */
package com.ibm.fci.rest.types.application;

import com.ibm.fci.rest.types.resources.TypesResource;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * The RESTApplication subclasses the JAX-RS Application.
 */
public class RESTApplication extends Application {


	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n(C) Copyright Example Corp.  All Rights Reserved\n\n"; 
	public RESTApplication() {
		super();
	}
	
	@Override
	public Set<Class<?>> getClasses() {
		// A new set is built on each call and holds only the classes added below.
		Set<Class<?>> classes = new HashSet<Class<?>>();
		classes.add(TypesResource.class);
		
		return classes;
	}  
}
