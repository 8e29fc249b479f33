/*
 * Jackson-mapped code table made of a table name (bound to JSON "name"), a modifiable flag and a
 * list of detail entries. The details list is created lazily, so both the getter and
 * addCodeTableDetail work on a non-null list even after the setter has stored null.
 */
package com.ibm.fci.dao.types.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;

import java.util.ArrayList;
import java.util.List;

public class TypeCodePOJO {
    public static final String COPYRIGHT = "\n\n" +
                                            "Licensed Materials - Property of Examplesoft\n\n" +
                                            "Examplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
                                            "Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
                                            "(C) Copyright Examplesoft 2017, 2018  All Rights Reserved\n\n" +
                                            "US Government Users Restricted Rights - Use, duplication or\n" +
                                            "disclosure restricted by GSA ADP Schedule Contract with\n" +
                                            "Examplesoft.\n\n";
	private String tableName;
	private boolean modifiable;
	private List<GenericTypePOJO> details;

	/**
	 * The JSON property is "name", not the bean name, so JSON from outside must use that key.
	 */
	@JsonProperty("name")
	public String getCodeTableName() {
		return tableName;
	}

	@JsonProperty("name")
	public void setCodeTableName(String inputTableName) {
		this.tableName = inputTableName;
	}

	/**
	 * Creating the list on demand lets callers add to the returned list directly; that list is the
	 * object's own field, not a copy.
	 */
	@JsonProperty("details")
	public List<GenericTypePOJO> getCodeTableDetails() {
		if (details == null) {
			details = new ArrayList<GenericTypePOJO>();
		}
		return details;
	}

	/**
	 * Stores the given list as is, with no copy, so later changes to the caller's list show up
	 * here.
	 */
	@JsonProperty("details")
	public void setCodeTableDetails(List<GenericTypePOJO> inputDetails) {
		this.details = inputDetails;
	}

	@JsonIgnore
	public void addCodeTableDetail(GenericTypePOJO inData) {
		if (details == null) {
			details = new ArrayList<GenericTypePOJO>();
		}
		details.add(inData);
	}

	/**
	 * Unannotated, so Jackson uses the default bean name derived from isModifiable.
	 */
	public boolean isModifiable() {
		return modifiable;
	}

	public void setModifiable(boolean modifiable) {
		this.modifiable = modifiable;
	}
}
