/*
 * Registers the JAX-RS resource classes for the i18n REST service. getClasses returns the per-item
 * resource endpoint and the collection endpoint, and the runtime instantiates them itself.
 */
package com.ibm.fci.i18n.rs;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class I18nApplication extends Application {
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

  public I18nApplication() {
  }

  @Override
  public Set<Class<?>> getClasses() {
    // A new set is built on each call. Only membership matters to the runtime, so HashSet ordering
    // has no effect.
    Set<Class<?>> classes = new HashSet<>();

    classes.add(I18nResource.class);
    classes.add(I18nCollectionResource.class);

    return classes;
  }
}
