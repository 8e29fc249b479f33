/*
 * Registers ImageResource and StyleResource as this JAX-RS application's resource classes, so
 * their /images and /style paths are served.
 */
package com.ibm.fci.file.rs;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * The Class RESTApplication.
 */
public class RESTApplication extends Application {
    
    /** Copyright notice. */
    public static final String COPYRIGHT = 
        "\n\n" +
        "Licensed Materials - Property of IBM\n\n" +
        "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
        "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
        "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with\n" +
        "IBM Corp.\n\n";

    @Override
    public Set<Class<?>> getClasses() {
        // A new set is built on each call, so changing the returned set does not affect later
        // calls.
        Set<Class<?>> classes = new HashSet<Class<?>>();
        classes.add(ImageResource.class);
        classes.add(StyleResource.class);
        return classes;
    }
}
