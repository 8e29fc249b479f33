/*
 * Registers the JAX-RS resources for the data access API: getClasses builds a new set on each call
 * holding only AnalysisRequestResource, so the runtime is given that one class alone.
 */
package com.ibm.fci.rest.data_access.application;

import com.ibm.fci.rest.data_access.resources.AnalysisRequestResource;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class RESTApplication extends Application {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nExample Compliance Suite PID 5900-A0H\n\nExample Compliance Suite, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	@Override
	public Set<Class<?>> getClasses() {
		Set<Class<?>> classes = new HashSet<>();
		classes.add(AnalysisRequestResource.class);
		return classes;
	}
}
