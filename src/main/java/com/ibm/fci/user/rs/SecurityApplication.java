/*
 * Tells the JAX-RS runtime which root resource classes to expose: the user, role and team
 * endpoints. Classes rather than instances are registered, so the runtime creates the resource
 * objects itself and their constructors run under its lifecycle.
 */
package com.ibm.fci.user.rs;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * JAX-RS application registering the user, role and team resources.
 */
public class SecurityApplication extends Application
{
  public static final String COPYRIGHT =

      "\n\nLicensed Materials - Property of Examplesoft\n\nExamplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n" +

      "Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +

      "(C) Copyright Examplesoft Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExamplesoft Corp.\n\n";

  @Override
  public Set<Class<?>> getClasses()
  {
    final Set<Class<?>> classes = new HashSet<Class<?>>();

    // register root resources
    classes.add(UserResource.class);
    classes.add(RoleResource.class);
    classes.add(TeamResource.class);

    // A fresh set is built on every call.
    return classes;
  }
}
