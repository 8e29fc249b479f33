/*
 * Defines the JAX-RS application for the theme REST service: getClasses returns the set of
 * resource classes that the runtime registers and routes requests to.
 */
package com.ibm.fci.theme.rs;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class ThemeApplication extends Application {

   /////////////////////////////////////////////////////////////
   // Constants
   /////////////////////////////////////////////////////////////
   /** Copyright */
   public static final String COPYRIGHT =
      "\n\n" +
      "Licensed Materials - Property of IBM\n\n" +
      "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
      "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
      "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
      "US Government Users Restricted Rights - Use, duplication or\n" +
      "disclosure restricted by GSA ADP Schedule Contract with\n" +
      "IBM Corp.\n\n";

   /**
    * Resource classes of this application
    */
   @Override
   public Set<Class<?>> getClasses() {
      // A new set is built on every call, so changes a caller makes to one returned set do not
      // affect later calls.
      final Set<Class<?>> classes = new HashSet<Class<?>>();
      classes.add(ColorSchemeResource.class);
      classes.add(LoginPageResource.class);
      // Registers the resource that answers GET /pages and GET /pages/{name} with page definitions
      // as JSON.
      classes.add(PageResource.class);
      return classes;
   }
}
