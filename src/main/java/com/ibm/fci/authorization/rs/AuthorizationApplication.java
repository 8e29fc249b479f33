/*
 * Registers the JAX-RS resources of the authorization service. The runtime calls getClasses, which
 * returns AuthorizationResource as its only class.
 */
package com.ibm.fci.authorization.rs;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * The application that the authorization service runs in.
 *
 */
public class AuthorizationApplication extends Application {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
	"Acme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
	"(C) Copyright Acme Corp. 2017  All Rights Reserved" + "\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp." + "\n\n"; 

	/**
	 * A new set is built on each call. A new resource class must be added here, or the runtime
	 * will not serve it.
	 */
	public Set<Class<?>> getClasses() {
		Set<Class<?>> classes = new HashSet<>();
		classes.add(AuthorizationResource.class);
		return classes;
	}
}
