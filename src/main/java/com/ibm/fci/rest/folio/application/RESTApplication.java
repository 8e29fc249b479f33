/*
 * Tells the JAX-RS runtime which classes make up the folio management REST application. The
 * runtime calls getClasses, which returns eleven resource classes from the resources package plus
 * three classes from the provider package. ActionResource is one of those resources: it lists the
 * actions allowed on given folios, and it performs an action on folios in one transaction before
 * running any follow-up automatic actions in later transactions.
 */
package com.ibm.fci.rest.folio.application;

import com.ibm.fci.provider.CFJSONProcessingExceptionMapper;
import com.ibm.fci.provider.CFJSONProvider;
import com.ibm.fci.provider.CFXMLProvider;
import com.ibm.fci.rest.folio.resources.ActionResource;
import com.ibm.fci.rest.folio.resources.AssignmentsResource;
import com.ibm.fci.rest.folio.resources.BasketResource;
import com.ibm.fci.rest.folio.resources.ContextAvailablePropertyResource;
import com.ibm.fci.rest.folio.resources.DocumentResource;
import com.ibm.fci.rest.folio.resources.FolioResource;
import com.ibm.fci.rest.folio.resources.HistoryResource;
import com.ibm.fci.rest.folio.resources.NoteResource;
import com.ibm.fci.rest.folio.resources.PropertyTypeResource;
import com.ibm.fci.rest.folio.resources.StateResource;
import com.ibm.fci.rest.folio.resources.WorkflowResource;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * RESTApplication is the Folio Management application.
 * This class returns the list of classes representing the REST resources that
 * compose the Folio Management application.
 */
public class RESTApplication extends Application {

	/**
	 * Returns the Internal Copyright.
	 */
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	
	/**
	 * Returns a set of classes for this application
	 * 
	 * @return Set
	 */
	@Override
	public Set<Class<?>> getClasses() {
		// A fresh set is built on every call, so the returned set is never shared between callers,
		// and a class added twice would appear only once.
		Set<Class<?>> classSet = new HashSet<Class<?>>();
		classSet.add(BasketResource.class);
		classSet.add(FolioResource.class);
		classSet.add(HistoryResource.class);
		classSet.add(ActionResource.class);		
		classSet.add(AssignmentsResource.class);
		classSet.add(ContextAvailablePropertyResource.class);
		classSet.add(PropertyTypeResource.class);
		classSet.add(DocumentResource.class);
		classSet.add(WorkflowResource.class);
		classSet.add(NoteResource.class);
		classSet.add(StateResource.class);
		// A HashSet keeps no order, so the order of these add calls has no effect on what is
		// registered.
		classSet.add(CFXMLProvider.class);
		classSet.add(CFJSONProvider.class);
		classSet.add(CFJSONProcessingExceptionMapper.class);
		return classSet;
	}

}
