/*
 * Holds one deployment record: who deployed which element, a version as both text and a number,
 * and a deployedTime value. toObject maps JSON text onto it through the shared Jackson mapper in
 * JSONUtils. toList parses an array, reserializes each element and maps it through toObject.
 * equals compares all five fields after the DataImpl parent check, while hashCode leaves out
 * deployedTime; since it uses only fields that equals compares, equal objects still hash alike.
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
 * Jackson omits null fields on write, which can only be userId or versionString; the int and long
 * fields are always written.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class DeploymentBO extends DataImpl {
	  private static final long serialVersionUID = 1L;
	  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nExample Product PID 0000-000\n\nExample Product, Private PID 0000-000\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
	  public String userId;
	  public String versionString;
	  public int version;
	  public int elementId;
	  /**
	   * The full constructor does not set this field, so it stays 0 until setDeployedTime is
	   * called or JSON supplies it.
	   */
	  public long deployedTime;
	  
	  /**
	   * Default constructor - do nothing
	   */
	  public DeploymentBO() {
		  super();
	  }
	  /**
	   * Constructor which sets all the relevant data.
	   * 
	   */
	  public DeploymentBO(String userId, int elementId, String versionString, int version){
		  // Only four fields are filled here; deployedTime keeps its default of 0.
		  setUserId(userId);
		  setElementId(elementId);
		  setVersionString(versionString);
		  setVersion(version);;
	  }
	  
	  /**
	   * Jackson object mapper - this takes a JSON and maps it onto the
	   * type of class it is invoked by.
	   * 
	   * @param jsonInput that needs to be mapped
	   * @return the object that is being mapped
	   * @throws IOException 
	   */
	  public static DeploymentBO toObject(String jsonInput) throws IOException {
	    // Blank or null input returns null rather than an exception; malformed JSON text makes
	    // Jackson throw IOException.
	    if (jsonInput != null && jsonInput.trim().length() != 0)
	      return JSONUtils.objectMapper.readValue(jsonInput, DeploymentBO.class);
	    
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
	  public static List<DeploymentBO> toList(String jsonInput) throws IOException {
	    List<DeploymentBO> myList = new ArrayList<DeploymentBO>();
	    // Null input returns an empty list, not null.
	    if (jsonInput != null) {
	      JSONArray jsonArray = JSONArray.parse(jsonInput);
	      for (Object obj : jsonArray) {
	        // A non-object element in the array fails this cast with ClassCastException.
	        JSONObject element = (JSONObject) obj;
	        // Each element is reserialized so it goes through the same Jackson mapping as a single
	        // record, keeping array order.
	        myList.add(toObject(element.serialize()));
	      }
	    }
	    return myList;
	  }

	  public String getUserId() {
		return userId;
	  }
	
	  public int getElementId() {
		    return elementId;
	  }
	
	  public String getVersionString() {
		return versionString;
	  }
	
	  public int getVersion() {
		return version;
  	  }

	  public void setVersion(int version) {
		this.version = version;
	  }
	
	  public long getDeployedTime() {
		return deployedTime;
	  }
	
	  public void setDeployedTime(long deployedTime) {
		this.deployedTime = deployedTime;
	  }
	
	  public void setUserId(String userId) {
		this.userId = userId;
  	  }
	
  	  public void setVersionString(String versionString) {
		this.versionString = versionString;
	  }

	  public void setElementId(int elementId) {
		this.elementId = elementId;
	  }

	  @Override  
	  public int hashCode() {  
	    final int prime = 31;  
	    // The parent hash seeds the result so that DataImpl state contributes.
	    int result = super.hashCode();  
	    // The hash mixes userId, versionString, version and elementId, multiplying by 31 each
	    // step, and a null string adds 0. For example, parent hash 0, both strings null, version 3
	    // and elementId 4 give 3 and then 97 (31*3+4).
	    result = prime * result + ((getUserId() == null) ? 0 : getUserId().hashCode()); 
	    result = prime * result + ((getVersionString() == null) ? 0 : getVersionString().hashCode()); 
	    result = prime * result + getVersion(); 
	    result = prime * result + getElementId(); 
	    return result;  
	  }  
	
	  @Override  
	  public boolean equals(Object obj) {  
	    if (this == obj)  
	      return true;  
	    // The parent must be equal first, so DataImpl state is part of equality.
	    if (!super.equals(obj))  
	      return false;  
	    // Requiring the exact class keeps equals symmetric when subclasses exist.
	    if (getClass() != obj.getClass())  
	      return false;  
	    DeploymentBO other = (DeploymentBO) obj;  
	    // Strings are compared null-safely: two nulls match, and a single null does not.
	    if (getUserId() == null) {  
	      if (other.getUserId() != null)  
	        return false;  
	    } else if (!getUserId().equals(other.getUserId()))  
	      return false; 
	    if (getVersionString() == null) {  
	      if (other.getVersionString() != null)  
	        return false;  
	    } else if (!getVersionString().equals(other.getVersionString()))  
	      return false;  
	    if (getElementId() != other.getElementId())  
	      return false; 
	    if (getVersion() != other.getVersion())  
	      return false; 
	    // deployedTime takes part in equality but not in hashCode. Equal objects still hash alike,
	    // so the contract holds.
	    if (getDeployedTime() != other.getDeployedTime())  
	      return false; 

	    return true;

	   }  
	
	  @Override  
	  public String toString() {  
	    return "DeploymentBO [userId=" + getUserId() 
	    	+ ", elementId=" + getElementId() 
	    	+ ", versionString=" + getVersionString() 
	    	+ ", version=" + getVersion() 
	    	+ ", deploymentTime=" + getDeployedTime()+"]";  
	  }  
}
