/*
 * Plain mutable bean pairing a stereotype string with a handler string. Both start null, and
 * nothing here validates either value or checks that they match.
 */
package com.ibm.fci.dao.config.pojo;

public class AssessmentActionHandler 
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind\n\nNorthwind Risk Monitor PID 5900-A0H\n\nNorthwind Risk Monitor, Private PID 5737-E41\n\n(C) Copyright Northwind Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nNorthwind Corp.\n\n";
    
    private String stereotype;
    /**
     * Stored only as text; nothing here loads or resolves it.
     */
    private String handler;

    public String getStereotype() 
    {
        return stereotype;
    }

    public void setStereotype(String stereotype) 
    {
        this.stereotype = stereotype;
    }

    public String getHandler() 
    {
        return handler;
    }

    public void setHandler(String handler) 
    {
        this.handler = handler;
    }
    
    
}
