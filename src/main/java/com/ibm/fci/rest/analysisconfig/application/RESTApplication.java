/*
 * Registers this REST application's resources with the JAX-RS runtime. getClasses hands back a set
 * of eight root resource classes, and the runtime builds their endpoints from the path and HTTP
 * method annotations on each one. The classes share no state through this class.
 */
package com.ibm.fci.rest.analysisconfig.application;

import com.ibm.fci.rest.analysisconfig.resources.AnalysisElementResource;
import com.ibm.fci.rest.analysisconfig.resources.AssessmentActionResource;
import com.ibm.fci.rest.analysisconfig.resources.AssessmentActionTypeResource;
import com.ibm.fci.rest.analysisconfig.resources.DeploymentLookupResource;
import com.ibm.fci.rest.analysisconfig.resources.DeploymentResource;
import com.ibm.fci.rest.analysisconfig.resources.DeploymentStatusResource;
import com.ibm.fci.rest.analysisconfig.resources.SearchResource;
import com.ibm.fci.rest.analysisconfig.resources.SystemPropertiesResource;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class RESTApplication extends Application {

	public static final String COPYRIGHT = 
	"\n\nLicensed Materials - Property of IBM\n\n" +
	"IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" + 
	"IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
	"(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
	"US Government Users Restricted Rights - Use, duplication or\n" +
	"disclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	@Override
	public Set<Class<?>> getClasses() {
		Set<Class<?>> classes = new HashSet<Class<?>>();
		
		classes.add(AnalysisElementResource.class);
		classes.add(DeploymentLookupResource.class);
		classes.add(DeploymentResource.class);
		classes.add(DeploymentStatusResource.class);
		classes.add(SearchResource.class);
		classes.add(SystemPropertiesResource.class);
		classes.add(AssessmentActionResource.class);
		classes.add(AssessmentActionTypeResource.class);
		
		return classes;
	}

}
