package com.ibm.fci.constants;

/**
 * Holds constants only; classes implementing this interface can use the names unqualified.
 */
public interface ISEAConstants {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
            + "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
            + "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with\n"
            + "IBM Corp.\n\n";
		
	/*****
     * ISEA Generic Error Message Constants for I18N
     *****/

    /**
     * For ISEA I18N Key Group
     */
    public static final String ISEA_I18N_GROUP = "ISEAMsgs";
    
	/*****
     * ISEA Resource Type Constants
     *****/

    /**
     * For ISEA Resource Type
     */
    public final static String ISEA_RESOURCE_TYPE = "isea";

    /*****
     * ISEA JSON Transport Constants
     *****/

    /**
     * For ISEA JSON Transport Constants
     */
    public final static String ISEA_JSON_XPORT = "transport";
    /**
     * Further JSON transport key names, kept beside ISEA_JSON_XPORT.
     */
    public final static String ISEA_JSON_ENV = "envelope";
    public final static String ISEA_JSON_IROOT = "itemsRoot";
    public final static String ISEA_JSON_CTYPE = "coordType";

	
		
}
