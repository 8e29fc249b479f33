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
public class FlowDetailDataBO extends DataImpl {

	// constants

	private static final long serialVersionUID = 1L;

	/**
	 * This notice text is identical in every class of this package.
	 */
	public static final String COPYRIGHT =
		  "\n\nLicensed Materials - Property of IBM\n\n"
		+ "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
		+ "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
		+ "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
		+ "US Government Users Restricted Rights - Use, duplication or\n"
		+ "disclosure restricted by GSA ADP Schedule Contract with\n"
		+ "IBM Corp.\n\n";

	// fields

	public int succeeded;
	/**
	 * Under NON_NULL inclusion only version can be left out of the JSON. The primitive counters
	 * and dates are always written, as 0 when unset.
	 */
	public int runId;
	public int assessments;
	public int failures;
	public int processed;
	public int notprocessed;
	public long startDate;
	public long endDate;     
	public long runDay;
	public int runs;
	public String version;

	

	
	/*-------- ctors --------*/

	/**
	 * for bean().
	 */
	public FlowDetailDataBO() {
		super();
		
	}

	/**
	 * Creates a new FlowDetailDataBO.
	 */
	public FlowDetailDataBO(int succeeded,int runId,int assessments,int failures,long startDate,long endDate,long runDay,int processed,int notprocessed,int runs,String version) {
		// Arguments are positional: the three longs are start date, end date and run day, in that
		// order.
		super();
	
		setSucceeded(succeeded);
		setEndDate(endDate);
		setAssessments(assessments);
		setFailures(failures);
		setProcessed(processed);
		setNotprocessed(notprocessed);
		setRunId(runId);
		setStartDate(startDate);
		setRunDay(runDay);
		setRuns(runs);
		setVersion(version);
	
	}


	/*-------- instance methods --------*/

	public static FlowDetailDataBO toObject(String json)
			throws  IOException {
		FlowDetailDataBO bo = null;
		// Null, empty or whitespace-only input returns null rather than throwing. Malformed JSON
		// makes the Jackson mapper throw, and that exception is an IOException.
		if (json != null && json.trim().length() != 0) {
			// Convert a JSON String Object into a Java Object.
			bo = JSONUtils.objectMapper.readValue(json,FlowDetailDataBO.class);
		}
		return bo;
	}

	public static List<FlowDetailDataBO> toList(String json)
			throws  IOException {
		List<FlowDetailDataBO> lst = new ArrayList<FlowDetailDataBO>();
		// Null input gives an empty list. Every array element must be a JSON object, or the cast
		// throws ClassCastException.
		if (json != null) {
			// Convert a JSON String Object into a Java Object.
			JSONArray array = JSONArray.parse(json);
			for (Object object : array) {
				// Each element is serialized back to text and mapped through toObject, so it
				// follows the same rules as a single object.
				lst.add(toObject(((JSONObject) object).serialize()));
			}
		}
		return lst;
	}

	  /**
	    * Gets the succeeded.
	   */   
	  public int getSucceeded() {
	      return succeeded;
	  }

	  /**
	    * Sets a value for succeeded.
	   */
	  public void setSucceeded(int succeeded) {
	      this.succeeded = succeeded;
	  }


	  /**
	    * Gets the runId.
	   */
	  public int getRunId() {
	      return runId;
	  }

	  /**
	    * Sets a value for runId.
	   */
	  public void setRunId(int runId) {
	      this.runId = runId;
	  }

	  /**
	    * Gets the assessments.
	   */
	  public int getAssessments() {
	      return assessments;
	  }

	  /**
	    * Sets a value for assessments.
	   */
	  public void setAssessments(int assessments) {
	      this.assessments = assessments;
	  }
	  
	  
	  /**
	    * Gets the failures.
	   */
	  public int getFailures() {
	      return failures;
	  }

	  /**
	    * Sets a value for failures.
	   */
	  public void setFailures(int failures) {
	      this.failures = failures;
	  }



	  /**
	    * Gets the startDate.
	   */
	  public long getStartDate() {
	      return startDate;
	  }

	  /**
	    * Sets a value for startDate.
	   */
	  public void setStartDate(long startDate) {
	      this.startDate = startDate;
	  }
	  

		  /**
		    * Gets the endDate.
		   */
		  public long getEndDate() {
		      return endDate;
		  }

		  /**
		    * Sets a value for endDate.
		   */
		  public void setEndDate(long endDate) {
		      this.endDate = endDate;
		  }
		  
		  /**
		    * Gets the runDay.
		   */
		  public long getRunDay() {
		      return runDay;
		  }

		  /**
		    * Sets a value for runDay.
		   */
		  public void setRunDay(long runDay) {
		      this.runDay = runDay;
		  }	  
		  
		  
		  /**
		    * Gets the processed.
		   */
		  public int getProcessed() {
		      return processed;
		  }

		  /**
		    * Sets a value for processed.
		   */
		  public void setProcessed(int processed) {
		      this.processed = processed;
		  }	  
		  
		  /**
		    * Gets the notprocessed.
		   */
		  public int getNotprocessed() {
		      return notprocessed;
		  }

		  /**
		    * Sets a value for notprocessed.
		   */
		  public void setNotprocessed(int notprocessed) {
		      this.notprocessed = notprocessed;
		  }	  
		
		  /**
		    * Gets the runs.
		   */
		  public int getRuns() {
		      return runs;
		  }

		  /**
		    * Sets a value for runs.
		   */	  		  
		  public void setRuns(int runs) {
		      this.runs = runs;
		  }
		  
		  /**
		    * Gets the version.
		   */
		  public String getVersion() {
		      return version;
		  }

		  /**
		    * Sets a value for version.
		   */	  		  
		  public void setVersion(String version) {
		      this.version = version;
		  }

	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// startDate, endDate and runDay are compared in equals but are not hashed here; objects
		// that are equal still get equal hashes. A field dropped from equals must also be dropped
		// from this method.
		final int prime = 31;
		// Starts from the DataImpl hash, to match the super.equals check in equals.
		int result = super.hashCode();
		result = prime * result
		+ getRunId();
		result = prime * result
		+ getAssessments();
		result = prime * result + getFailures();
		result = prime * result + getSucceeded();
		result = prime * result + getProcessed();
		result = prime * result + getNotprocessed();
		result = prime * result + getRuns();	
		result = prime * result
		+ (getVersion() == null ? 0 : getVersion().hashCode());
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
	    // The DataImpl state must match before any field of this class is compared.
	    if (!super.equals(obj))
	      return false;
	    // The classes must match exactly, so an instance of a subclass never equals a
	    // FlowDetailDataBO.
	    if (getClass() != obj.getClass())
	      return false;
	    FlowDetailDataBO other = (FlowDetailDataBO) obj;
	    
	    if (getRunId() != other.getRunId()) {
	    	return false;
	    }	    
	    
	    if (getAssessments() != other.getAssessments()) {
	    	return false;
	    }
	    
	    if (getFailures() != other.getFailures()) {
	    	return false;
	    }	   
	    
	    if (getSucceeded() != other.getSucceeded()) {
	    	return false;
	    }	   
	    
	    if (getStartDate() != other.getStartDate()) {
	    	return false;
	    }
	    
	    if (getEndDate() != other.getEndDate()) {
	    	return false;
	    }	    

	    if (getRunDay() != other.getRunDay()) {
	    	return false;
	    }
	    
	    if (getProcessed() != other.getProcessed()) {
	    	return false;
	    }	    	    

	    if (getNotprocessed() != other.getNotprocessed()) {
	    	return false;
	    }	    

	    if (getRuns() != other.getRuns()) {
	    	return false;
	    }			    
	    

	    // Two null versions count as equal.
	    if (getVersion() == null) {
	      if (other.getVersion() != null)
	        return false;
	    } else if (!getVersion().equals(other.getVersion()))
	      return false;
	    return true;
	  }	  
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "FlowDetailDataBO [runId=" + getRunId() + ", assessments=" + getAssessments()
				+", succeeded=" + getSucceeded() +", startDate=" + getStartDate()
				+", endDate=" + getEndDate() +", processed=" + getProcessed() +", notProcessed=" + getNotprocessed() +", runs=" + getRuns() +", failures=" + getFailures() + ", version=" + getVersion() + ", runDay=" + getRunDay()
				+ "]";
	}

}
