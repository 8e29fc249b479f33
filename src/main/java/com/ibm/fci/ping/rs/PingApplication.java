/*
 * Registers the JAX-RS resource classes for the ping service: getClasses returns a set holding
 * only PingResource, so that is the one endpoint class the runtime exposes.
 */
package com.ibm.fci.ping.rs;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class PingApplication extends Application {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\n"
			+ "Example Product PID 5900-A0H\n\n"
			+ "Example Product, Private PID 5737-E41\n\n"
			+ "(C) Copyright Example Corp. 2017  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "Example Corp.\n\n";

	@Override
	public Set<Class<?>> getClasses() {
		// A new set is built on each call rather than kept in a field.
		Set<Class<?>> classes = new HashSet<Class<?>>();
		classes.add(PingResource.class);
		return classes;
	}

}
