/*
 * Marker interfaces that serve as Jackson JSON views: a property tagged with one view is written
 * under that view and under every interface extending it, so FullView reaches all four base views.
 */
package com.ibm.fci.dao.config.pojo;

public class AnalysisElementJSONViews 
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind\n\nNorthwind Risk Monitor PID 5900-A0H\n\nNorthwind Risk Monitor, Private PID 5737-E41\n\n(C) Copyright Northwind Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nNorthwind Corp.\n\n";
    
    public interface TerseView {} 
	 
    public interface DefaultView extends TerseView {} 
  
    public interface ArrayView {}  
    
    public interface LookupView {}  

    public interface DefaultArrayWithoutLookupView extends DefaultView, ArrayView {} 

	public interface DefaultArrayView extends DefaultView, LookupView, ArrayView {} 
	 
	public interface FullView extends DefaultArrayView {} 
	  
	/**
	 * Covers DefaultView and LookupView but not ArrayView, so properties tagged only with
	 * ArrayView stay out of this view.
	 */
	public interface SummaryView extends DefaultView, LookupView {}
}
