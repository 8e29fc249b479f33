/*
 * Holds one assessment metadata record as a bean: a stereotype string, an int detection flag and
 * an int assessment id. toObject maps one JSON object onto the class with the shared Jackson
 * mapper in JSONUtils. toList parses a JSON array and sends each element back through toObject as
 * text. equals and hashCode both start from the DataImpl superclass result and then take in all
 * three fields, so equal objects always hash alike.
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
public class FraudAssessmentMetaDataBO extends DataImpl {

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

public String stereoType;
/**
 * Primitive ints default to 0 and can never be null, so NON_NULL always writes them, while a null
 * stereoType is left out.
 */
public int isDetection;
public int assessmentId;


		
	
	/*-------- ctors --------*/

	/**
	 * for bean().
	 */
	public FraudAssessmentMetaDataBO() {
		super();
	}

	/**
	 * Creates a new FraudAssessmentMetaDataBO.
	 */
	public FraudAssessmentMetaDataBO(String stereotype,int isDetection,int assessmentId) {
		super();
		setAssessmentId(assessmentId);    
		setIsDetection(isDetection);
		setStereoType(stereotype);

	}


	/*-------- instance methods --------*/

	public static FraudAssessmentMetaDataBO toObject(String json)
			throws  IOException {
		FraudAssessmentMetaDataBO bo = null;
		// Null, empty or whitespace-only input returns null rather than throwing; malformed JSON
		// makes readValue throw an IOException.
		if (json != null && json.trim().length() != 0) {
			// Convert a JSON String Object into a Java Object.
			bo = JSONUtils.objectMapper.readValue(json,FraudAssessmentMetaDataBO.class);
		}
		return bo;
	}

	public static List<FraudAssessmentMetaDataBO> toList(String json)
			throws  IOException {
		List<FraudAssessmentMetaDataBO> lst = new ArrayList<FraudAssessmentMetaDataBO>();
		// Null input gives an empty list, never null.
		if (json != null) {
			// Convert a JSON String Object into a Java Object.
			JSONArray array = JSONArray.parse(json);
			for (Object object : array) {
				// Each element is serialized back to text so that it goes through the same Jackson
				// mapping as toObject; an element that is not a JSON object fails the cast with a
				// ClassCastException.
				lst.add(toObject(((JSONObject) object).serialize()));
			}
		}
		return lst;
	}

	  /**
	   * Gets the stereotype.
	   */
	  public String getStereoType() {
	      return stereoType;
	  }

	  /**
	   * Sets a value for stereotype.
	   */
	  public void setStereoType(String stereotype) {
		  this.stereoType = stereotype;
	  }
	  
	  

	  /**
	   * Gets the isDetection.
	   */
	  public int getIsDetection() {
	      return isDetection;
	  }

	  /**
	   * Sets a value for isDetection.
	   */
	  public void setIsDetection(int isDetection) {
		  this.isDetection = isDetection;
	  }

	  /**
	    * Gets the assessmentId.
	   */
	  public int getAssessmentId() {
	      return assessmentId;
	  }

	  /**
	    * Sets a value for assessmentId.
	   */
	  public void setAssessmentId(int assessmentId) {
	      this.assessmentId = assessmentId;
	  }
	
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		final int prime = 31;
		// Seeds with the superclass hash, then folds each field in with multiplier 31, and
		// overflow wraps as int arithmetic does; with a super hash of 0, a null stereotype, id 7
		// and detection 1 this gives 0, then 7, then 7*31+1 = 218.
		int result = super.hashCode();
		result = prime * result
				+ (getStereoType() == null ? 0 : getStereoType().hashCode());
		result = prime * result
		+ getAssessmentId();
		result = prime * result
		+ getIsDetection();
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
	    // Needs an exact class match, so an instance of a subclass never equals this type, even
	    // with equal fields.
	    if (getClass() != obj.getClass())
	      return false;
	    FraudAssessmentMetaDataBO other = (FraudAssessmentMetaDataBO) obj;

	    // Two null stereotypes count as equal; a null and a non-null one do not.
	    if (getStereoType() == null) {
	      if (other.getStereoType() != null)
	        return false;
	    } else if (!getStereoType().equals(other.getStereoType()))
	      return false;
	    
	    if (getAssessmentId() != other.getAssessmentId()) {
	    	return false;
	    }	    
	    

	    if (getIsDetection() != other.getIsDetection()) {
	    	return false;
	    }	    	    
	    return true;
	  }	  
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "FraudAssessmentMetaDataBO [assessmentId=" + getAssessmentId() + ", stereotype="
				+ getStereoType() +", isDetection=" + getIsDetection() 
				+ "]";
	}

}
