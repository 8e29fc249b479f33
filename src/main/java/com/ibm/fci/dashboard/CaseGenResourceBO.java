/*
 * Holds one case-generation result row: element id, flow name, counts of assessments, opened and
 * updated, a run start value, and the newCase and overall strings. toObject maps JSON text onto it
 * with the shared Jackson mapper from JSONUtils. toList splits a JSON array into its elements and
 * maps each one through toObject. equals compares every field after the DataImpl parent check,
 * while hashCode mixes every field except runstart; because it uses only fields that equals also
 * compares, equal objects still hash alike.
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
 * Only null fields are left out on write, which here can only be flow, newCase or overall; the
 * numeric fields always appear.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CaseGenResourceBO extends DataImpl {
	  private static final long serialVersionUID = 1L;
	  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nExample Product PID 0000-000\n\nExample Product, Private PID 0000-000\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
	  public int elementId;
	  public String flow;
	  public int assessments;
	  public int opened;
	  public int updated;
	  /**
	   * Stored as a long, while the full constructor takes it as an int, which widens with no
	   * loss.
	   */
	  public long runstart;
	  public String newCase;
	  public String overall;
	  
	  public CaseGenResourceBO() {
		  super();
	  }
	  /**
	   * Constructor which sets all the relevant data.
	   * 
	   */
	  public CaseGenResourceBO(int elementId, String flow, int assessments, int opened, int updated, int runstart){
		  // newCase and overall are not parameters, so they stay null after this constructor until
		  // their setters are called.
		  setElementId(elementId);
		  setFlow(flow);
		  setRunstart(runstart);
		  setAssessments(assessments);
		  setOpened(opened);
		  setUpdated(updated);
		  setRunstart(runstart);
	  }
	  
	  /**
	   * Jackson object mapper - this takes a JSON and maps it onto the
	   * type of class it is invoked by.
	   * 
	   * @param jsonInput that needs to be mapped
	   * @return the object that is being mapped
	   * @throws IOException 
	   */
	  public static CaseGenResourceBO toObject(String jsonInput) throws IOException {
	    // Blank input such as "" or "  " returns null; any other text goes to Jackson, which
	    // throws IOException if the JSON is malformed.
	    if (jsonInput != null && jsonInput.trim().length() != 0)
	      return JSONUtils.objectMapper.readValue(jsonInput, CaseGenResourceBO.class);
	    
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
	  public static List<CaseGenResourceBO> toList(String jsonInput) throws IOException {
	    List<CaseGenResourceBO> myList = new ArrayList<CaseGenResourceBO>();
	    // A null argument returns an empty list, not null, so callers can iterate without a null
	    // check.
	    if (jsonInput != null) {
	      JSONArray jsonArray = JSONArray.parse(jsonInput);
	      for (Object obj : jsonArray) {
	        // The cast requires each array element to be a JSON object; any other element type
	        // throws ClassCastException.
	        JSONObject element = (JSONObject) obj;
	        // Serializing the element and parsing it again lets each item go through the same
	        // Jackson mapping as a single object, keeping array order.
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
		
	
		public String getFlow() {
			return flow;
		}
		
	
		public void setFlow(String flow) {
			this.flow = flow;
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
		
	
		public int getOpened() {
			return opened;
		}
		
	
		public void setOpened(int opened) {
			this.opened = opened;
		}
		
	
		public int getUpdated() {
			return updated;
		}
		
	
		public void setUpdated(int updated) {
			this.updated = updated;
		}
		
	
		public String getNewCase() {
			return newCase;
		}
		
	
		public void setNewCase(String newCase) {
			this.newCase = newCase;
		}
		
	
		public String getOverall() {
			return overall;
		}
		
	
		public void setOverall(String overall) {
			this.overall = overall;
		}
		@Override  
	  public int hashCode() {  
	    final int prime = 31;  
	    // Seeding with the parent hash keeps fields held in DataImpl part of the result.
	    int result = super.hashCode();  
	    // Fields are mixed in this order: flow, elementId, opened, updated, assessments, newCase,
	    // overall. For example, with parent hash 0, flow null and elementId 7, the result is 0
	    // after flow and 7 after elementId. A null string adds 0.
	    result = prime * result + ((getFlow() == null) ? 0 : getFlow().hashCode());
	    result = prime * result + getElementId();
	    result = prime * result + getOpened();
	    result = prime * result + getUpdated();
	    result = prime * result + getAssessments();
	    result = prime * result + ((getNewCase() == null) ? 0 : getNewCase().hashCode());
	    result = prime * result + ((getOverall() == null) ? 0 : getOverall().hashCode());

	    return result;  
	  }  

	  @Override  
	  public boolean equals(Object obj) {  
	    if (this == obj)  
	      return true;  
	    // The parent must match first, so state held in DataImpl takes part in equality.
	    if (!super.equals(obj))  
	      return false;  
	    // Requiring the exact same class keeps equals symmetric when subclasses exist.
	    if (getClass() != obj.getClass())  
	      return false;  
	    CaseGenResourceBO other = (CaseGenResourceBO) obj;  
	    // Null-safe comparison: two nulls match, and null against any value does not.
	    if (getFlow() == null) {  
	      if (other.getFlow() != null)  
	        return false;  
	    } else if (!getFlow().equals(other.getFlow()))  
	      return false;  
	    if (getNewCase() == null) {  
		      if (other.getNewCase() != null)  
		        return false;  
		    } else if (!getNewCase().equals(other.getNewCase()))  
		      return false;  
	    if (getOverall() == null) {  
	      if (other.getOverall() != null)  
	        return false;  
	    } else if (!getOverall().equals(other.getOverall()))  
	      return false;  
	    if (getElementId() != other.getElementId())  
	      return false;  
	    if (getAssessments() != other.getAssessments())  
	      return false;  
	    // runstart is compared here even though hashCode leaves it out. This is allowed, because
	    // objects that are equal still produce the same hash.
	    if (getRunstart() != other.getRunstart())  
	      return false;  
	    if (getOpened() != other.getOpened())  
	      return false;  
	    if (getUpdated() != other.getUpdated())  
	      return false;  

	    return true;  
	  }  
	
	  @Override  
	  public String toString() {  
	    return "CaseGenResourceBO [flow=" + getFlow() + ", elementId=" + getElementId()
	    	+ ", assessments=" + getAssessments() 
	    	+ ", opened=" + getOpened() + ", updated=" + getUpdated() 
	    	+ ", runStart=" + getRunstart() + ", newCaset=" + getNewCase()
	    	+ ", overall=" + getOverall()+"]";  
	  }  
}
