package com.ibm.fci.export.rs;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * Application which registers the export JAX-RS resource class.
 */
public class ExportApplication extends Application{

    public ExportApplication() {
    }

    /**
     * Builds a new set on each call holding only ExportResource, so that is the only resource
     * class this application exposes.
     */
    public Set<Class<?>> getClasses() {
        Set<Class<?>> scannedClasses = new HashSet<Class<?>>();
        scannedClasses.add(ExportResource.class);
        return scannedClasses;
    }
 
    public static final String COPYRIGHT = 
			"\n" +
			"\nLicensed Materials - Property of IBM" +
			"\n" +
			"\nIBM Financial Crimes Insight with Watson PID 5900-A0H" +
			"\n" +
			"\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41" +
			"\n" +
			"\n(C) Copyright IBM Corp. 2017  All Rights Reserved" +
			"\n" +
			"\nUS Government Users Restricted Rights - Use, duplication or" +
			"\ndisclosure restricted by GSA ADP Schedule Contract with" +
			"\nIBM Corp." +
			"\n" +
			"\n";
}
