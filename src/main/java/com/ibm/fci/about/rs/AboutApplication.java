/*
 * Registers this application's JAX-RS resources: getClasses gives the runtime the four tag
 * resource classes, and each one serves read-only JSON tag data under its own path.
 */
package com.ibm.fci.about.rs;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * <p>
 * Application/resource registration.
 * </p>
 * 
 */
public class AboutApplication extends Application {

    /**
     * Notice text held as a public constant; nothing in this class reads it.
     */
    public static final String COPYRIGHT = "\n\n"
		+"Licensed Materials - Property of Examplesoft\n\n"
		+"Examplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n"
		+"Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
		+"(C) Copyright Examplesoft Ltd. 2017  All Rights Reserved\n\n"
		+"US Government Users Restricted Rights - Use, duplication or\n"
		+"disclosure restricted by GSA ADP Schedule Contract with\n"
		+"Examplesoft Ltd.\n\n";
	
	@Override
    public Set<Class<?>> getClasses() {

        // A new set is built on every call, so changing a returned set does not affect later
        // calls.
        Set<Class<?>> classes = new HashSet<Class<?>>();
	    classes.add(SwidtagResource.class);
	    classes.add(SwtagResource.class);
	    classes.add(CmptagResource.class);
	    classes.add(FxtagResource.class);

        return classes;
    }
}
