/*
 * Carries an entity search request made of a type, a global search string and a list of property
 * search criteria, mapped to the JSON keys "type", "globalsearch" and "propertysearch". Each
 * getter replaces a null field with an empty string or a new ArrayList and stores it, so callers
 * need no null checks. Setters accept null, and the next get turns it back into the default.
 * toString reads the fields directly.
 */
package com.ibm.fci.dao.entitysearch.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.fci.dao.networksearch.pojo.PropertySearchPOJO;

import java.util.ArrayList;
import java.util.List;

public class SearchNode {

	/**
	 * This variable contains the copyright.
	 */
	public static final String COPYRIGHT =

			("\n\nLicensed Materials - Property of Examplesoft\n\nExamplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n"
					+ "Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
					+ "(C) Copyright Examplesoft Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - "
					+ "Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExamplesoft Corp.\n\n");

	private String type;
	private String globalSearch;
	private List<PropertySearchPOJO> propertySearch;
	
	@JsonProperty("type")
	public String getType()
	{
		if(type == null){
			type = "";
		}
		return type;
	}
	
	@JsonProperty("type")
	public void setType(String type) 
	{
		this.type = type;
	}
	
	@JsonProperty("globalsearch")
	public String getGlobalSearch()
	{
		if(globalSearch == null){
			globalSearch = "";
		}
		return globalSearch;
	}
	
	@JsonProperty("globalsearch")
	public void setGlobalSearch(String globalSearch)
	{
		this.globalSearch = globalSearch;
	}
	
	@JsonProperty("propertysearch")
	public List<PropertySearchPOJO> getPropertySearch()
	{
		if(propertySearch == null){
			// The new list is kept in the field, so items added to the returned list stay in this
			// node; after setPropertySearch(null) the next call creates a fresh empty list.
			propertySearch = new ArrayList<PropertySearchPOJO>();
		}
		return propertySearch;
	}
	
	@JsonProperty("propertysearch")
	public void setPropertySearch(List<PropertySearchPOJO> propertySearch)
	{
		this.propertySearch = propertySearch;
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append("SearchNode ");
		sb.append("{");
		// Reads the fields directly, not through the getters, so no defaults are filled in; a new
		// node prints "SearchNode {type:null,globalSearch:null}", and the property list is left
		// out.
		sb.append("type:" + type + ",");
		sb.append("globalSearch:" + globalSearch);
		sb.append("}");
		return sb.toString();
		
	}
}
