/*
 * Holds one language entry as a plain bean whose label and table are read and written by Jackson
 * under the JSON names "label" and "table". The numeric languageId is ignored in both directions
 * because @JsonIgnore sits on its getter and setter.
 */
package com.ibm.fci.dao.types.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LanguagePOJO {
    public static final String COPYRIGHT =
    	      "\n\nLicensed Materials - Property of Example Corp\n\n" + "Example Risk Suite PID 5900-A0H\n\n"
    	           + "Example Risk Suite, Private PID 5737-E41\n\n"
    	           + "(C) Copyright Example Corp. 2017  All Rights Reserved\n\n" + "US Government Users Restricted Rights - Use, duplication or\n"
    	           + "disclosure restricted by GSA ADP Schedule Contract with\n" + "Example Corp.\n\n";
	private Long languageId;
	private String label;
	private String table;
	
	@JsonProperty(value="label")
	public String getLabel() {
		return label;
	}
	
	@JsonProperty(value="label")
	public void setLabel(String inputLabel) {
		this.label = inputLabel;
	}
	
	@JsonProperty(value="table")
	public String getTable() {
		return table;
	}
	
	@JsonProperty(value="table")
	public void setTable(String inputTable) {
		this.table = inputTable;
	}

	/**
	 * A "languageId" key in JSON is not bound to this field, so it is set only through
	 * setLanguageId.
	 */
	@JsonIgnore
	public Long getLanguageId() {
		return languageId;
	}
	
	@JsonIgnore
	public void setLanguageId(Long langId) {
		this.languageId = langId;
	}
}
