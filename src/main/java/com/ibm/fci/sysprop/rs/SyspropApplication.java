/*
 * Registers the sysprop REST resource with the JAX-RS runtime by returning its class from
 * getClasses, so the container can create it and route requests to it.
 */
package com.ibm.fci.sysprop.rs;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class SyspropApplication extends Application {
	public final static String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\n" +
			"Example Compliance Suite PID 5900-A0H\n\n" +
			"Example Compliance Suite, Private PID 5737-E41\n\n" +
			"(C) Copyright Example Corp. 2017  All Rights Reserved\n\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with\n" +
			"Example Corp.\n\n";
	
	@Override
    public Set<Class<?>> getClasses() {
        // A new set is built on each call; a class is registered rather than an instance, so the
        // runtime's default per-request lifecycle applies to the resource.
        final Set<Class<?>> classes = new HashSet<Class<?>>();

        classes.add(SyspropResource.class);

        return classes;
    }
	
}
