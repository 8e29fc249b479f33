package com.ibm.fci.junit;

/**
 * This class is the superclass of test suites.
 * 
 */
public abstract class TestSuite {

    /**
     * Identifies the conditions under which this software may be used.
     */
    public static final String COPYRIGHT =
	"\n\n" +
	"Licensed Materials - Property of Example Corp\n" +
	"\n" +
	"Example Corp Financial Crimes Insight with Watson PID 5900-A0H\n" +
	"\n" +
	"Example Corp Financial Crimes Insight with Watson, Private PID 5737-E41\n" +
	"\n" +
	"(C) Copyright Example Corp. 2017  All Rights Reserved\n" +
	"\n" +
	"US Government Users Restricted Rights - Use, duplication or\n" +
	"disclosure restricted by GSA ADP Schedule Contract with\n" +
	"Example Corp.\n" +
	"\n";

}
