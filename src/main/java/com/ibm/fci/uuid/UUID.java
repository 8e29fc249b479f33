/*
 * Supplies random identifiers as text: the static createUUID returns a fresh random (version 4)
 * java.util.UUID in its standard 36-character hyphenated form, next to a constant license notice
 * string.
 */
package com.ibm.fci.uuid;

public class UUID {
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Examplesoft\n\nExamplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\nExamplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Examplesoft Ltd. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExamplesoft Ltd.\n\n";
  
  protected UUID() {}
  
  public static String createUUID() {
    return java.util.UUID.randomUUID().toString();
  }
}
