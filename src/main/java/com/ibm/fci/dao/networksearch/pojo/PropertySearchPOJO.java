package com.ibm.fci.dao.networksearch.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One field condition of a search node: the field (or property type) name, the match style
 * (SearchStyle) and the values, any of which may match.
 */
public class PropertySearchPOJO {

	private String name;

	private String style;

	private List<String> values;

	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("style")
	public String getStyle() {
		return style;
	}

	@JsonProperty("style")
	public void setStyle(String style) {
		this.style = style;
	}

	@JsonProperty("values")
	public List<String> getValues() {
		if (values == null) {
			values = new ArrayList<String>();
		}
		return values;
	}

	@JsonProperty("values")
	public void setValues(List<String> values) {
		this.values = values;
	}
}
