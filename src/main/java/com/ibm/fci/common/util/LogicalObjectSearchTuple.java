package com.ibm.fci.common.util;

/**
 * LogicalObjectSearchTuple base POJO class. 
 * 
 */
public class LogicalObjectSearchTuple {
    /**
     * The fields below are package-private with no accessors, so only classes in
     * com.ibm.fci.common.util can read or set them.
     */
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

    // Logical object input XML or name
    String name;
	
    // Logical object search condition
    String condition;
     
    // Input to be searched within the logical object
    String value;
}
