/*
 * Describes one code table for JSON, with its name under "name", its rows as GenericTypePOJO
 * objects under "details", and modifiable as a plain bean property. Both getCodeTableDetails and
 * addCodeTableDetail create an empty ArrayList when details is null, so reading or adding never
 * meets a null list.
 */
package com.ibm.fci.dao.types.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;

import java.util.ArrayList;
import java.util.List;

public class TypeCodePOJO  {
	public static final String COPYRIGHT =
    	      "\n\nLicensed Materials - Property of Example Corp\n\n" + "Example Risk Suite PID 5900-A0H\n\n"
    	           + "Example Risk Suite, Private PID 5737-E41\n\n"
    	           + "(C) Copyright Example Corp. 2017  All Rights Reserved\n\n" + "US Government Users Restricted Rights - Use, duplication or\n"
    	           + "disclosure restricted by GSA ADP Schedule Contract with\n" + "Example Corp.\n\n";
	private String tableName;
	private boolean modifiable;
	private List<GenericTypePOJO> details;

	@JsonProperty(value="name")
	public String getCodeTableName() {
		return tableName;
	}

	@JsonProperty(value="name")
	public void setCodeTableName(String inputTableName) {
		this.tableName = inputTableName;
	}

	@JsonProperty(value="details")
	public List<GenericTypePOJO> getCodeTableDetails() {
		// After setCodeTableDetails(null), this writes "details": [] instead of null.
		if (details == null){
    		details = new ArrayList<GenericTypePOJO>();
    	}
		return details;
	}

	@JsonProperty(value="details")
	public void setCodeTableDetails(List<GenericTypePOJO> inputDetails) {
		// The caller's list is stored itself, and later adds go into it; an unmodifiable list
		// makes addCodeTableDetail throw.
		this.details = inputDetails;
	}

	@JsonIgnore
	public void addCodeTableDetail(GenericTypePOJO inData) {
		if (details == null) {
			details = new ArrayList<GenericTypePOJO>();
			}
		// inData is appended as given, including null and duplicates.
		details.add(inData);

	}
	
    public boolean isModifiable() {
		return modifiable;
	}

	public void setModifiable(boolean modifiable) {
		this.modifiable = modifiable;
	}

}
