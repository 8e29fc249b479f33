/*
 * A search descriptor holding a context, a logical type id, a search path, an optional time window
 * and an optional JSON search. Setting the time window also splits it into a start and an end
 * duration. hasDuration reports whether that split has taken place. getPojoParameter turns a
 * parameter name, with an optional leading "$" or "@", into a call to the matching public getter
 * through reflection.
 */
package com.ibm.fci.dao.relevantobject.pojo;

import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.json.java.JSONObject;

/*
 * 
 * Description: POJO Java representation of Relevant Object. 
 * 
 */

public class RelevantObject {
	public final static String COPYRIGHT = "\n" + 
			"\n" + 
			"Licensed Materials - Property of Acme\n" + 
			"\n" + 
			"Acme Financial Crimes Insight with Watson PID 5900-A0H\n" + 
			"\n" + 
			"Acme Financial Crimes Insight with Watson, Private PID 5737-E41\n" + 
			"\n" + 
			"(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n" + 
			"\n" + 
			"US Government Users Restricted Rights - Use, duplication or\n" + 
			"disclosure restricted by GSA ADP Schedule Contract with\n" + 
			"Acme Corp.\n" + 
			"\n" + 
			"";
	
	private GenericType context;
	private Long logicalTypeId;
	private String searchPath;
	/**
	 * Holds the raw "start:end" text; the two duration fields below are filled from it.
	 */
	private String timeWindow = null;
	private String startDuration = null;
	private String endDuration =  null;    
	private JSONObject jsonSearch = null;     
	
	public GenericType getContext() {
		return this.context;
	}

	public void setContext(GenericType context) {
		this.context = context;
	}

	public Long getLogicalTypeId() {
		return this.logicalTypeId;
	}

	public void setLogicalTypeId(Long logicalTypeId) {
		this.logicalTypeId = logicalTypeId;
	}
	
	public void setSearchPath(String template) {
		this.searchPath = template;
	}	
	
	/**
	 * Splits the window on ":" into start and end. For example, "10:20" gives "10" and "20", and
	 * "1:2:3" gives "1" and "2". A value with no colon makes index 1 throw
	 * ArrayIndexOutOfBoundsException. By that point timeWindow has already been assigned, so the
	 * object is left half updated.
	 */
	public void setTimeWindow(String timeWindow) {
		this.timeWindow = timeWindow;
		String[] timeWindowDetails = timeWindow.split(":");
		this.startDuration = timeWindowDetails[0];
		this.endDuration = timeWindowDetails[1];
	}

	public void setJsonSearch(JSONObject jsonSearch) {
		this.jsonSearch = jsonSearch;
	}	
	
	public String getSearchPath() {
		return this.searchPath;
	}	
	
	public String getTimeWindow() {
		return this.timeWindow;
	}	
	
	public String getStartDuration() {
		return this.startDuration;
	}		
	
	public String getEndDuration() {
		return this.endDuration;
	}		
	
	public JSONObject getJsonSearch() {
		return this.jsonSearch;
	}	
	
	/**
	 * Returns true only after setTimeWindow has filled both durations. Until then both are null.
	 */
	public boolean hasDuration() {
		if (this.startDuration == null || this.endDuration == null)
			return false;
		else
			return true;
	}
	
	

	/*
	* Method to get the value of the pojo parameter as an object
	* Invoke getter method, using Java reflection.
	*/						
	public Object getPojoParameter(String parameter) throws Exception {
		String methodName = null;
		// Removes one leading "$" or "@", so "$searchPath" and "searchPath" resolve to the same
		// getter.
		if (parameter.startsWith("$") || parameter.startsWith("@"))
			parameter = parameter.substring(1,parameter.length());		
		// An empty name, or a bare "$", makes substring(0,1) throw
		// StringIndexOutOfBoundsException.
		String capsParam = parameter.substring(0,1).toUpperCase() + parameter.substring(1);
		methodName = "get" + capsParam;
		
		// Looks up a public, no-argument method by its exact name, for example "getSearchPath". If
		// no such method exists, NoSuchMethodException is thrown to the caller.
		return this.getClass().getMethod(methodName).invoke(this);
	}

	

}
