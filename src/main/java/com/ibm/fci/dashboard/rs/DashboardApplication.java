/*
 * Tells the JAX-RS runtime which resource classes to serve: getClasses builds a new set on each
 * call, and it holds only DashboardResource.
 */
package com.ibm.fci.dashboard.rs;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class DashboardApplication extends Application {

	public final static String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind\n\nNorthwind Financial Crimes Insight with Watson PID 5900-A0H\n\nNorthwind Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Northwind Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nNorthwind Corp.\n\n";

	@Override
	public Set<Class<?>> getClasses() {
		Set<Class<?>> classes = new HashSet<>();
		// A resource class left out of this set is not registered through this method.
		classes.add(DashboardResource.class);
		return classes;
	}
}
