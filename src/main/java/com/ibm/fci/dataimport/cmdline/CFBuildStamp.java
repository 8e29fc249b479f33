/*
 * Supplies a fixed licence banner and a version string for the command-line tools. getVersion
 * formats the two version constants as "{0} : {1}", yielding "Development : Development".
 */
package com.ibm.fci.dataimport.cmdline;

import java.text.MessageFormat;

public class CFBuildStamp
{
    /**
     * Padded with newline pairs at both ends, so printing it leaves blank lines around the text.
     */
    public static final String COPYRIGHT =
        "\n\nLicensed Materials - Property of IBM\n" +
        "\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n" +
        "\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n" +
        "\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n" +
        "\nUS Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with\n" +
        "IBM Corp.\n\n";
    
    private static final String buildVersion = "Development";
    private static final String prodVersion = "Development";
    public static String getVersion() {
        return MessageFormat.format( "{0} : {1}",prodVersion,buildVersion);
    }
}
