/*
 * Registers the REST resources with the JAX-RS runtime. The runtime calls getClasses and serves
 * each returned class as a root resource. The set holds seven classes, so all endpoints in this
 * application come from these resources.
 */
package com.ibm.fci.dataimport.application;

import com.ibm.fci.dataimport.resources.DataImportResource;
import com.ibm.fci.dataimport.resources.DataIntrospectResource;
import com.ibm.fci.dataimport.resources.DataMapResource;
import com.ibm.fci.dataimport.resources.ErrorLogResource;
import com.ibm.fci.dataimport.resources.NotifyResource;
import com.ibm.fci.dataimport.resources.SequenceStatusResource;
import com.ibm.fci.dataimport.resources.SystemResource;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class RESTApplication extends Application {
	 public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	 
    public RESTApplication() {
        super();
    }

    @Override
    public Set<Class<?>> getClasses() {
        // Each call builds a new set. A new resource class must be added here for the runtime to
        // expose it.
        final Set<Class<?>> classes = new HashSet<Class<?>>();
        // register resources and features
        classes.add(ErrorLogResource.class);
        classes.add(SequenceStatusResource.class);
        classes.add(DataImportResource.class);
        classes.add(DataIntrospectResource.class);
        classes.add(DataMapResource.class);
        classes.add(SystemResource.class);
        classes.add(NotifyResource.class);
        return classes;
    }


}
