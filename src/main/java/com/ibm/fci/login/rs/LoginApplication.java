/*
 * Registers the JAX-RS resource classes for this login service: getClasses hands the runtime a new
 * set holding only UserResource, so the /users endpoints are the only ones this application
 * serves.
 */
package com.ibm.fci.login.rs;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * The application class for the users microservice.
 * 
 */
public class LoginApplication extends Application {
	public final static String COPYRIGHT = "\n\n" +
			"Licensed Materials - Property of Example Corp\n\n" +
			"Example Product PID 5900-A0H\n\n" +
			"Example Product, Private PID 5737-E41\n\n" +
			"(C) Copyright Example Corp. 2017  All Rights Reserved\n\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with\n" +
			"Example Corp.\n\n";
	
	/**
	 * A new set is built on every call, and adding a class here is what exposes it as a resource.
	 */
	@Override
	public Set<Class<?>> getClasses() {
		final Set<Class<?>> classes = new HashSet<Class<?>>();
		
		classes.add(UserResource.class);

		return classes;
	}
}
