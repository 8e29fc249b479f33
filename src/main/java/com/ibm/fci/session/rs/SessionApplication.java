/*
 * Registers SessionResource as the only root resource class of this JAX-RS application; the
 * container calls getClasses to learn which classes to instantiate for requests.
 */
package com.ibm.fci.session.rs;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class SessionApplication extends Application
{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
	
	public SessionApplication()
	{
	}

	public Set<Class<?>> getClasses()
	{
		// A new set is built on every call, so a caller that changes it does not affect later
		// calls.
		Set<Class<?>> classes = new HashSet<Class<?>>();
		classes.add(SessionResource.class);
		return classes;
	}
}
