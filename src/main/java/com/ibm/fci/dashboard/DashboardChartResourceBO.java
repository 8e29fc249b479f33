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
 * Every field declared here is primitive, so all four are always written, as 0 when unset.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class DashboardChartResourceBO extends DataImpl {
	  private static final long serialVersionUID = 1L;
	  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nExample Product PID 0000-000\n\nExample Product, Private PID 0000-000\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
	  public int runs;
	  public int failedRuns;
	  public int assessments;
	  public long runDay;
	  
	  /**
	   * Default constructor - do nothing
	   */
	  public DashboardChartResourceBO() {
		  super();
	  }
	  /**
	   * Constructor which sets all the relevant data.
	   * 
	   */
	  public DashboardChartResourceBO(int runs, int failedRuns, int assessments, long runDate){
		  // The constructor parameter runDate is stored in runDay.
		  setRuns(runs);
		  setRunDay(runDate);
		  setFailedRuns(failedRuns);
		  setAssessments(assessments);
	  }
	  
	  /**
	   * Jackson object mapper - this takes a JSON and maps it onto the
	   * type of class it is invoked by.
	   * 
	   * @param jsonInput that needs to be mapped
	   * @return the object that is being mapped
	   * @throws IOException 
	   */
	  public static DashboardChartResourceBO toObject(String jsonInput) throws IOException {
	    // Null or blank input returns null; other text must map onto this class, or readValue
	    // throws.
	    if (jsonInput != null && jsonInput.trim().length() != 0)
	      return JSONUtils.objectMapper.readValue(jsonInput, DashboardChartResourceBO.class);
	    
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
	  public static List<DashboardChartResourceBO> toList(String jsonInput) throws IOException {
	    List<DashboardChartResourceBO> myList = new ArrayList<DashboardChartResourceBO>();
	    // Null input gives an empty list; the text must be a JSON array whose elements are all
	    // objects, or a cast throws ClassCastException.
	    if (jsonInput != null) {
	      JSONArray jsonArray = JSONArray.parse(jsonInput);
	      for (Object obj : jsonArray) {
	        JSONObject element = (JSONObject) obj;
	        // Each element is written back to text and mapped by toObject, keeping array order.
	        myList.add(toObject(element.serialize()));
	      }
	    }
	    return myList;
	  }
	  
	  public int getRuns() {
			return runs;
	  }
		
	  public void setRuns(int runs) {
			this.runs = runs;
	  }
		
	  public long getRunDay() {
			return runDay;
	  }
		
	  public void setRunDay(long runDay) {
			this.runDay = runDay;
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
		
	  @Override  
	  public int hashCode() {  
	    final int prime = 31;  
	    // runDay is not hashed, but equals compares it, so equal objects still hash equally. With
	    // base hash 0, runs 3, failedRuns 1 and assessments 2, result goes 3, 94, 2916.
	    int result = super.hashCode();  
	    result = prime * result + getRuns();
	    result = prime * result + getFailedRuns();
	    result = prime * result + getAssessments();
	      return result;  
	  }  
	  
	  @Override  
	  public boolean equals(Object obj) {  
	    if (this == obj)  
	      return true;  
	    // DataImpl's equals must agree first, and the classes must then match exactly.
	    if (!super.equals(obj))  
	      return false;  
	    if (getClass() != obj.getClass())  
	      return false;  
	    DashboardChartResourceBO other = (DashboardChartResourceBO) obj;  
	    if (getRuns() != other.getRuns())  
	      return false;  
	    if (getFailedRuns() != other.getFailedRuns())  
	      return false; 
	    if (getAssessments() != other.getAssessments())  
	      return false; 
	    if (getRunDay() != other.getRunDay())  
	      return false; 

	    return true;
	   }  
	
	  @Override  
	  public String toString() {  
	    return "DashboardChartResourceBO [runs=" + getRuns() 
	    	+ ", failedRuns=" + getFailedRuns() 
	    	+ ", assessments=" + getAssessments() 
	    	+ ", runDay=" + getRunDay()+"]";  
	  }  
}
