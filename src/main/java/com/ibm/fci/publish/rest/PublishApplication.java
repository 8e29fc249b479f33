/*
 * Registers the JAX-RS resource classes for the publish REST application: getClasses builds a new
 * set each call holding only PublishObjectsResource, so that resource's endpoints are the only
 * ones this class hands to the runtime.
 */
package com.ibm.fci.publish.rest;

import com.ibm.fci.publish.rest.resources.PublishObjectsResource;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class PublishApplication extends Application {
	public static final String COPYRIGHT="\n" + 
			"\n" + 
			"Licensed Materials - Property of Example Corp\n" + 
			"\n" + 
			"Sample Analytics Suite PID 5900-A0H\n" + 
			"\n" + 
			"Sample Analytics Suite, Private PID 5737-E41\n" + 
			"\n" + 
			"(C) Copyright Example Corp. 2017  All Rights Reserved\n" + 
			"\n" + 
			"US Government Users Restricted Rights - Use, duplication or\n" + 
			"disclosure restricted by GSA ADP Schedule Contract with\n" + 
			"Example Corp.\n" + 
			"\n";
	@Override
	public Set<Class<?>> getClasses () {
		final Set<Class<?>> classes = new HashSet<Class<?>>();
		// A resource class not added to this set is not registered through this application class.
		classes.add(PublishObjectsResource.class);
		return classes;
	}

}
