/*
 * Holds one investigator feedback row as a bean: element id, flow name, opened and closed ints, a
 * run start time and an investigator name. toObject maps one JSON object through the shared
 * Jackson mapper, and toList parses a JSON array and sends each element back through toObject as
 * text. equals compares all six fields after the DataImpl superclass check. hashCode takes in
 * every field except runstart, so rows that differ only in runstart hash alike but still compare
 * unequal.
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
 * Dashboard data business object.
 */

@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class InvFeedbackResourceBO extends DataImpl {

	// constants

	private static final long serialVersionUID = 1L;

	public static final String COPYRIGHT =
		  "\n\nLicensed Materials - Property of IBM\n\n"
		+ "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
		+ "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
		+ "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
		+ "US Government Users Restricted Rights - Use, duplication or\n"
		+ "disclosure restricted by GSA ADP Schedule Contract with\n"
		+ "IBM Corp.\n\n";

	// fields

public int elementId;
public String flow;
public int opened;
public int closed;
/**
 * Stored as a long, so JSON mapping and setRunstart accept the full long range; the multi-argument
 * constructor takes an int, which limits values set through it to the int range.
 */
public long runstart;
public String investigator;

		
	
	/*-------- ctors --------*/

	/**
	 * for bean().
	 */
	public InvFeedbackResourceBO() {
		super();
	}

	/**
	 * Creates a new InvFeedbackResourceBO.
	 */
	public InvFeedbackResourceBO(int elementId,String flow,int opened,int closed,String investigator,int runstart) {
		super();
		setElementId(elementId);
		setFlow(flow);
		setRunstart(runstart);
		setInvestigator(investigator);
		setOpened(opened);
		setClosed(closed);
		setRunstart(runstart);

		
	}


	/*-------- instance methods --------*/

	public static InvFeedbackResourceBO toObject(String json)
			throws  IOException {
		InvFeedbackResourceBO bo = null;
		// Null, empty or whitespace-only input returns null; malformed JSON makes readValue throw
		// an IOException.
		if (json != null && json.trim().length() != 0) {
			// Convert a JSON String Object into a Java Object.
			bo = JSONUtils.objectMapper.readValue(json,InvFeedbackResourceBO.class);
		}
		return bo;
	}

	public static List<InvFeedbackResourceBO> toList(String json)
			throws  IOException {
		List<InvFeedbackResourceBO> lst = new ArrayList<InvFeedbackResourceBO>();
		// Null input gives an empty list, never null.
		if (json != null) {
			// Convert a JSON String Object into a Java Object.
			JSONArray array = JSONArray.parse(json);
			for (Object object : array) {
				// An element that is not a JSON object fails the cast with a ClassCastException;
				// each object is re-serialized so that it is mapped exactly as toObject maps it.
				lst.add(toObject(((JSONObject) object).serialize()));
			}
		}
		return lst;
	}

	  /**
	    * Gets the elementId.
	   */
	  public int getElementId() {
	      return elementId;
	  }

	  /**
	    * Sets a value for elementId.
	   */
	  public void setElementId(int elementId) {
	      this.elementId = elementId;
	  }

	  /**
	    * Gets the flow.
	   */
	  public String getFlow() {
	      return flow;
	  }

	  /**
	    * Sets a value for flow.
	   */
	  public void setFlow(String flow) {
	      this.flow = flow;
	  }	  
  
	  
	  /**
	    * Gets the investigator.
	   */
	  public String getInvestigator() {
	      return investigator;
	  }

	  /**
	    * Sets a value for investigator.
	   */
	  public void setInvestigator(String investigator) {
	      this.investigator = investigator;
	  }	
	  
	  /**
	    * Gets the runstart.
	   */
	  public long getRunstart() {
	      return runstart;
	  }

	  /**
	    * Sets a value for runstart.
	   */	  
	  public void setRunstart(long runstart) {
	      this.runstart = runstart;
	  }
	  	  
	  /**
	    * Gets the opened.
	   */
	  public int getOpened() {
	      return opened;
	  }

	  /**
	    * Sets a value for opened.
	   */	  
	  public void setOpened(int opened) {
	      this.opened = opened;
	  }	  
	
	  /**
	    * Gets the closed.
	   */
	  public int getClosed() {
	      return closed;
	  }

	  /**
	    * Sets a value for closed.
	   */	  
	  public void setClosed(int closed) {
	      this.closed = closed;
	  }
	  	  
	  /**
	   * @see java.lang.Object#hashCode()
	   */
	  public int hashCode() {
	    final int prime = 31;
	    // Folds the fields in with multiplier 31 in the order flow, elementId, opened, closed,
	    // investigator; with a super hash of 0, null strings, elementId 3, opened 2 and closed 1
	    // the steps are 0, 3, 95, 2946 and 91326.
	    int result = super.hashCode();
	    result = prime * result
	        + (getFlow() == null ? 0 : getFlow().hashCode());
	    result = prime * result 
	    		+ getElementId();
	    result = prime * result 
	    		+ getOpened();
	    result = prime * result 
	    		+ getClosed();

	    result = prime * result
	        + (getInvestigator() == null ? 0 : getInvestigator().hashCode());
	   
	    return result;
	  }

	  /**
	   * @param obj  The object.
	   * @return     true if match; otherwise, false.
	   * @see java.lang.Object#equals(java.lang.Object)
	   */
	  public boolean equals(Object obj) {
	    if (this == obj)
	      return true;
	    // DataImpl's own equality must hold before any field here is compared.
	    if (!super.equals(obj))
	      return false;
	    // Needs an exact class match, so a subclass instance never equals this type.
	    if (getClass() != obj.getClass())
	      return false;
	    InvFeedbackResourceBO other = (InvFeedbackResourceBO) obj;

	    // Two nulls count as equal for flow, and the same holds for investigator below.
	    if (getFlow() == null) {
	      if (other.getFlow() != null)
	        return false;
	    } else if (!getFlow().equals(other.getFlow()))
	          return false;  
	        
	   
	    if (getInvestigator() == null) {
	      if (other.getInvestigator() != null)
	        return false;
	    } else if (!getInvestigator().equals(other.getInvestigator()))
	          return false;  
	    
	    if (getElementId() != other.getElementId()) {
	    	return false;
	    }
	    // runstart takes part in equality here even though hashCode leaves it out, which still
	    // keeps equal objects at equal hashes.
	    if (getRunstart() != other.getRunstart()) {
	    	return false;
	    }
	    if (getOpened() != other.getOpened()) {
	    	return false;
	    }	    

	    if (getClosed() != other.getClosed()) {
	    	return false;
	    }	    
	    
	    return true;
	  }

	  /**
	   * @see java.lang.Object#toString()
	   */
	  public String toString() {
	    // The bracketed prefix is a fixed literal and does not follow the class name, so renaming
	    // the class leaves this output unchanged.
	    return "CaseGenResourceBO [flow=" + getFlow() + ", elementId=" + getElementId()
	    	   + ", investigator=" + getInvestigator() 
	    	   + ", opened=" + getOpened()
	    	   + ", closed=" + getClosed()
	    	   + ", runStart=" + getRunstart()
	    	   + "]";
	  }


}
