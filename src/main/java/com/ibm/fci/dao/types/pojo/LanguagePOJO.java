/*
 * Jackson-mapped holder for one language entry: label and table are read and written under those
 * JSON names, while languageId is marked @JsonIgnore on both accessors, so it is never written to
 * or filled from JSON and must be set in code.
 */
package com.ibm.fci.dao.types.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LanguagePOJO {
    public static final String COPYRIGHT = "\n\n" +
                                            "Licensed Materials - Property of Examplesoft\n\n" +
                                            "Examplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
                                            "Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
                                            "(C) Copyright Examplesoft 2017, 2018  All Rights Reserved\n\n" +
                                            "US Government Users Restricted Rights - Use, duplication or\n" +
                                            "disclosure restricted by GSA ADP Schedule Contract with\n" +
                                            "Examplesoft.\n\n";
	/**
	 * Only reachable through the ignored accessors, so it stays null after JSON binding until code
	 * sets it.
	 */
	private Long languageId;
	private String label;
	private String table;
	
	/**
	 * A no-argument constructor lets Jackson create the object before it calls the annotated
	 * setters.
	 */
	public LanguagePOJO() {}
	
	@JsonProperty("label")
	public String getLabel() {
		return label;
	}

	@JsonProperty("label")
	public void setLabel(String inputLabel) {
		this.label = inputLabel;
	}

	@JsonProperty("table")
	public String getTable() {
		return table;
	}

	@JsonProperty("table")
	public void setTable(String inputTable) {
		this.table = inputTable;
	}

	@JsonIgnore	
	public Long getLanguageId() {
		return languageId;
	}

	@JsonIgnore
	public void setLanguageId(Long langId) {
		this.languageId = langId;
	}
}
