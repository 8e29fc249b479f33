/*
 * Holds one resource-count record (object type, subtype, record count and data source) and builds
 * it from JSON text with the shared Jackson mapper in JSONUtils. toList parses a JSON array with
 * the JSON4J JSONArray parser, turns each element back into text and hands it to toObject, so
 * single-object and list conversion share one mapping path. equals and hashCode check the DataImpl
 * parent first and then use all four fields, so equal objects always hash alike.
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
 * Jackson leaves out null fields when writing this object, which can only be the three strings;
 * rec_count is a primitive and is always written.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class BaseDataResourceBO extends DataImpl {
	  private static final long serialVersionUID = 1L;
	  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nExample Product PID 0000-000\n\nExample Product, Private PID 0000-000\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
	  public String objectType;
	  public String objectSubType;
	  /**
	   * Because this is a primitive it reads as 0 when the JSON lacks it or when the default
	   * constructor is used.
	   */
	  public int rec_count;
	  public String datasource;
	  
	  /**
	   * Default constructor - do nothing
	   */
	  public BaseDataResourceBO() {
		  super();
	  }
	  /**
	   * Constructor which sets all the relevant data.
	   * 
	   */
	  public BaseDataResourceBO(String objectType, String objectSubType, int rec_count, String datasource){
		  // Fields are filled through the setters, so any logic later added to a setter also
		  // applies here.
		  setObjectType(objectType);
		  setObjectSubType(objectSubType);
		  setRecCount(rec_count);
		  setDatasource(datasource);
	  }
	  
	  /**
	   * Jackson object mapper - this takes a JSON and maps it onto the
	   * type of class it is invoked by.
	   * 
	   * @param jsonInput that needs to be mapped
	   * @return the object that is being mapped
	   * @throws IOException 
	   */
	  public static BaseDataResourceBO toObject(String jsonInput) throws IOException {
	    // Null, empty or whitespace-only input such as "   " returns null instead of failing to
	    // parse; any other text goes to Jackson, which throws IOException on malformed JSON.
	    if (jsonInput != null && jsonInput.trim().length() != 0)
	      return JSONUtils.objectMapper.readValue(jsonInput, BaseDataResourceBO.class);
	    
	    return null;
	  }

	  /**
	   * Jackson object mapper - this takes a JSON into the associated List
	   * type of Jackson object in serialised form
	   * 
	   * @param jsonInput that needs to be mapped.. effectively just array of JSONs
	   * @return the list of mapped objects
	   * @throws IOException if conversion does not happen
	   */
	  public static List<BaseDataResourceBO> toList(String jsonInput) throws IOException {
	    List<BaseDataResourceBO> myList = new ArrayList<BaseDataResourceBO>();
	    // Null input yields an empty list rather than null; "[]" also yields an empty list.
	    if (jsonInput != null) {
	      JSONArray jsonArray = JSONArray.parse(jsonInput);
	      for (Object obj : jsonArray) {
	        // Each array element must be a JSON object; a number or string element makes this cast
	        // throw ClassCastException.
	        JSONObject element = (JSONObject) obj;
	        // The element is turned back into text so that toObject's Jackson mapping is reused;
	        // list order matches array order.
	        myList.add(toObject(element.serialize()));
	      }
	    }
	    return myList;
	  }

	  public String getObjectType() {
		return objectType;
	  }
	
	  public void setObjectType(String objectType) {
		this.objectType = objectType;
	  }

	  public String getObjectSubType() {
		    return objectSubType;
	  }
	
	  public void setObjectSubType(String objectSubType) {
		this.objectSubType = objectSubType;
	  }
	
	  public int getRecCount() {
		    return rec_count;
	  }
	
	  public void setRecCount(int rec_count) {
		this.rec_count = rec_count;
	  }

	  public String getDatasource() {
		    return datasource;
	  }
	
	  public void setDatasource(String datasource) {
		this.datasource = datasource;
	  }
	
	  @Override  
	  public int hashCode() {  
	    final int prime = 31;  
	    // Seeding with the parent hash lets fields held in DataImpl count too.
	    int result = super.hashCode();  
	    // Each step multiplies by 31 and adds a field hash, and a null string adds 0: with parent
	    // hash 1, all strings null and rec_count 5 the steps give 31, 961, 29796 and then 923676.
	    // int overflow wraps around without error.
	    result = prime * result + ((getObjectType() == null) ? 0 : getObjectType().hashCode()); 
	    result = prime * result + ((getObjectSubType() == null) ? 0 : getObjectSubType().hashCode()); 
	    result = prime * result + getRecCount(); 
	    result = prime * result + ((getDatasource() == null) ? 0 : getDatasource().hashCode()); 
	    return result;  
	  }  
	  
	  @Override  
	  public boolean equals(Object obj) {  
	    if (this == obj)  
	      return true;  
	    // Parent equality must hold first, so any state in DataImpl takes part in the comparison.
	    if (!super.equals(obj))  
	      return false;  
	    // An exact class match means a subclass instance never equals a plain BaseDataResourceBO,
	    // which keeps equals symmetric.
	    if (getClass() != obj.getClass())  
	      return false;  
	    BaseDataResourceBO other = (BaseDataResourceBO) obj;  
	    // Two nulls count as equal here, but null against a non-null value does not.
	    if (getObjectType() == null) {  
	      if (other.getObjectType() != null)  
	        return false;  
	    } else if (!getObjectType().equals(other.getObjectType()))  
	      return false; 
	    if (getObjectSubType() == null) {  
		      if (other.getObjectSubType() != null)  
		        return false;  
		} else if (!getObjectSubType().equals(other.getObjectSubType()))  
		      return false;  
	    if (getRecCount() != other.getRecCount())  
	      return false;  
	    if (getDatasource() == null) {  
		      if (other.getDatasource() != null)  
		        return false;  
		} else if (!getDatasource().equals(other.getDatasource()))  
		      return false;  
	    return true;  
	  }  
	
	  @Override  
	  public String toString() {  
	    return "DeploymentBO [objectType=" + getObjectType() + ", objectSubType=" + getObjectSubType() + ", rec_count=" + getRecCount() + ", datasource=" + getDatasource()+"]";  
	  }  
}
