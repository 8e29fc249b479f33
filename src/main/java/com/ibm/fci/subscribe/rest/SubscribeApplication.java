/*
 * Registers the subscription REST endpoints with a JAX-RS runtime by listing the two resource
 * classes it should serve.
 */
package com.ibm.fci.subscribe.rest;

import com.ibm.fci.subscribe.rest.resources.SubscribeAlertResource;
import com.ibm.fci.subscribe.rest.resources.SubscribeResource;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class SubscribeApplication extends Application
{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	/**
	 * Builds a new set on each call; the runtime instantiates classes returned here itself, per
	 * request by default, rather than reusing singletons.
	 */
	@Override
	public Set<Class<?>> getClasses()
	{
	   // A set, so order doesn't matter and a class added twice is registered once.
	   Set<Class<?>> classes = new HashSet<Class<?>>();
	   classes.add(SubscribeResource.class);
	   classes.add(SubscribeAlertResource.class);

	   return classes;
	}
}
