/*
 * Declares the JAX-RS application for the fact REST service by giving the runtime a fixed set of
 * resource classes to serve. The runtime calls getClasses during deployment and maps each class by
 * its @Path, so a resource that is not added here is not exposed through this application.
 */
package com.ibm.fci.rest.fact.application;

import com.ibm.fci.rest.fact.resources.AccountTypesResource;
import com.ibm.fci.rest.fact.resources.AssessmentResource;
import com.ibm.fci.rest.fact.resources.ContextAssessmentValuesResource;
import com.ibm.fci.rest.fact.resources.EntityResource;
import com.ibm.fci.rest.fact.resources.EventTypesResource;
import com.ibm.fci.rest.fact.resources.FactStore;
import com.ibm.fci.rest.fact.resources.FraudAssessmentValuesResource;
import com.ibm.fci.rest.fact.resources.PhysObjTypesResource;
import com.ibm.fci.rest.fact.resources.TransactionTypesResource;
import com.ibm.fci.rest.fact.resources.WatchlistResource;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * JAX-RS application that registers the fact store resources.
 */
public class RESTApplication extends Application {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	/**
	 * Builds a new set of the ten resource classes on each call. Under JAX-RS rules, classes
	 * returned here are created per request by default, so no instance state carries over between
	 * requests. The HashSet order does not matter, and adding a class twice would change nothing.
	 */
	@Override
	public Set<Class<?>> getClasses() {
		// Create a list of the classes that implement the resources.
		final Set<Class<?>> classes = new HashSet<Class<?>>();
		classes.add(FactStore.class);
		classes.add(AccountTypesResource.class);
		classes.add(EventTypesResource.class);
		classes.add(PhysObjTypesResource.class);
		classes.add(TransactionTypesResource.class);
		
		classes.add(FraudAssessmentValuesResource.class);
		classes.add(AssessmentResource.class);
		classes.add(EntityResource.class);
		
		classes.add(WatchlistResource.class);
		classes.add(ContextAssessmentValuesResource.class);
		return classes;
	}
}
