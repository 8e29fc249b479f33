/*
 * Registers StyleResource as the only resource class of this JAX-RS application, returning a newly
 * built set on each getClasses call.
 */
package com.ibm.fci.style.rs;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class StyleApplication extends Application {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nExample Product Suite PID 0000-000\n\n(C) Copyright Example Vendor 2017  All Rights Reserved\n\n";

    @Override
    public Set<Class<?>> getClasses() {
        Set<Class<?>> s = new HashSet<Class<?>>();
        s.add(StyleResource.class);
        return s;
    }

}
