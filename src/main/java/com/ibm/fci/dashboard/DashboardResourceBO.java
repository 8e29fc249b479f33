/*
 * Holds one dashboard summary row per element: id, name, type id, counts of runs, failed runs and
 * assessments, two time-like long values (runstart and lastDate) and a version string. JSON text
 * becomes an instance through toObject, which calls the shared Jackson mapper in JSONUtils. toList
 * parses an array, reserializes each element and sends it through toObject. equals checks the
 * DataImpl parent and then all nine fields; hashCode mixes seven of them and leaves out the two
 * long fields, so equal objects still share a hash.
 */
package com.ibm.fci.dashboard;

import com.ibm.fci.json.JSONUtils;
import com.ibm.fci.rest.DataImpl;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Jackson skips null fields when writing, which here can only be name or version; primitive counts
 * and longs are always written, as 0 if they were never set.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class DashboardResourceBO extends DataImpl {
	  private static final long serialVersionUID = 1L;
	  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nExample Product PID 0000-000\n\nExample Product, Private PID 0000-000\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
	  public int elementId;
	  public String name;
	  public int typeId;
	  public int runs;
	  public int failedRuns;
	  public int assessments;
	  public long runstart;
	  /**
	   * Stored as a long and never converted or checked here, so any unit or range is set by
	   * whatever fills it.
	   */
	  public long lastDate;
	  public String version;
	  
	  /**
	   * Default constructor - do nothing
	   */
	  public DashboardResourceBO() {
		  super();
	  }
	  /**
	   * Constructor which sets all the relevant data.
	   * 
	   */
	  public DashboardResourceBO(int elementId, String name, int typeId, int runs, int failedRuns, 
			  					 int assessments, long runstart, long lastDate, String version){
		  setElementId(elementId);
		  setName(name);
		  setTypeId(typeId);
		  setRuns(runs);
		  setLastDate(lastDate);
		  setFailedRuns(failedRuns);
		  setAssessments(assessments);
		  setRunstart(runstart);
		  setVersion(version);
	  }
	  
	  /**
	   * Jackson object mapper - this takes a JSON and maps it onto the
	   * type of class it is invoked by.
	   * 
	   * @param jsonInput that needs to be mapped
	   * @return the object that is being mapped
	   * @throws IOException 
	   */
	  public static DashboardResourceBO toObject(String jsonInput) throws IOException {
	    // Null or whitespace-only input returns null; otherwise Jackson parses the text and throws
	    // IOException if the JSON is malformed.
	    if (jsonInput != null && jsonInput.trim().length() != 0)
	      return JSONUtils.objectMapper.readValue(jsonInput, DashboardResourceBO.class);
	    
	    return null;
	  }

	  /**
	   * Jackson object mapper - this takes a JSON into the associated List
	   * type of Jackson object in serialised form
	   * 
	   * @param jsonInput that needs to be mapped.. effectively just array of JSONs
	   * @return the list of mapped objects
	   * @throws IOException 
	   */
	  public static List<DashboardResourceBO> toList(String jsonInput) throws IOException {
	    List<DashboardResourceBO> myList = new ArrayList<DashboardResourceBO>();
	    // A null argument gives back an empty list, as does an empty JSON array.
	    if (jsonInput != null) {
	      JSONArray jsonArray = JSONArray.parse(jsonInput);
	      for (Object obj : jsonArray) {
	        // Each array element must be a JSON object; a bare value in the array throws
	        // ClassCastException at this cast.
	        JSONObject element = (JSONObject) obj;
	        // Turning the object back into text lets every item go through the same Jackson
	        // mapping as a single record, in array order.
	        myList.add(toObject(element.serialize()));
	      }
	    }
	    return myList;
	  }
	  
	  public int getElementId() {
			return elementId;
	  }
		
	  public void setElementId(int elementId) {
			this.elementId = elementId;
	  }
		
	  public String getName() {
			return name;
	  }
		
	  public void setName(String name) {
			this.name = name;
	  }
		
      public int getTypeId() {
			return typeId;
	  }
		
	  public void setTypeId(int typeId) {
			this.typeId = typeId;
	  }
		
	  public int getRuns() {
			return runs;
	  }
		
	  public void setRuns(int runs) {
			this.runs = runs;
	  }
		
	  public long getLastDate() {
			return lastDate;
	  }
		
	  public void setLastDate(long lastDate) {
			this.lastDate = lastDate;
	  }
		
	  public int getFailedRuns() {
			return failedRuns;
	  }
		
	  public void setFailedRuns(int failedRuns) {
			this.failedRuns = failedRuns;
	  }
		
	  public int getAssessments() {
			return assessments;
	  }
		
	     public void setAssessments(int assessments) {
			this.assessments = assessments;
	  }
		
	     
	  public long getRunstart() {
			return runstart;
	  }
		
	  public void setRunstart(long runstart) {
			this.runstart = runstart;
	  }
		
	  public String getVersion() {
			return version;
	  }
		
	  public void setVersion(String version) {
			this.version = version;
	  }
		
	  @Override  
	  public int hashCode() {  
	    final int prime = 31;  
	    // Starting from the parent hash makes any DataImpl state affect the result.
	    int result = super.hashCode();  
	    // The hash mixes version, name, elementId, typeId, runs, failedRuns and assessments in
	    // that order, multiplying by 31 each step. For example, parent hash 0, both strings null
	    // and elementId 2 give 2. Applying typeId 1 gives 63 (31*2+1), and runs 0 gives 1953.
	    result = prime * result + ((getVersion() == null) ? 0 : getVersion().hashCode()); 
	    result = prime * result + ((getName() == null) ? 0 : getName().hashCode()); 
	    result = prime * result + getElementId();
	    result = prime * result + getTypeId();
	    result = prime * result + getRuns();
	    result = prime * result + getFailedRuns();
	    result = prime * result + getAssessments();
	      return result;  
	  }  
	  
	  @Override  
	  public boolean equals(Object obj) {  
	    if (this == obj)  
	      return true;  
	    // Parent equality is checked first, so a difference in DataImpl state makes the objects
	    // unequal.
	    if (!super.equals(obj))  
	      return false;  
	    // An exact class match stops a subclass instance from ever equalling this class, which
	    // keeps equals symmetric.
	    if (getClass() != obj.getClass())  
	      return false;  
	    DashboardResourceBO other = (DashboardResourceBO) obj;  
	    // The two strings are compared null-safely: both null is equal, and one null is not.
	    if (getName() == null) {  
	      if (other.getName() != null)  
	        return false;  
	    } else if (!getName().equals(other.getName()))  
	      return false;  
	    if (getVersion() == null) {  
	      if (other.getVersion() != null)  
	        return false;  
	    } else if (!getVersion().equals(other.getVersion()))  
	      return false; 
	    if (getElementId() != other.getElementId())  
	      return false; 
	    if (getTypeId() != other.getTypeId())  
	      return false; 
	    if (getRuns() != other.getRuns())  
	      return false;  
	    if (getFailedRuns() != other.getFailedRuns())  
	      return false; 
	    if (getAssessments() != other.getAssessments())  
	      return false; 	  
	    // runstart and lastDate are compared here but left out of hashCode. This is allowed,
	    // because it still gives equal objects equal hashes.
	    if (getRunstart() != other.getRunstart())  
	      return false; 
	    if (getLastDate() != other.getLastDate())  
	      return false; 

	    return true;
	   }  
	
	  @Override  
	  public String toString() {  
	    return "DashboardResourceBO [name=" + getName() 
	    	+ ", version=" + getVersion() 
	    	+ ", elementId=" + getElementId() 
	    	+ ", typeId=" + getTypeId() 
	    	+ ", runs=" + getRuns() 
	    	+ ", failedRuns=" + getFailedRuns() 
	    	+ ", assessments=" + getAssessments() 
	    	+ ", runStart=" + getRunstart()
	    	+ ", lastDate=" + getLastDate()+"]";  
	  }  
}
