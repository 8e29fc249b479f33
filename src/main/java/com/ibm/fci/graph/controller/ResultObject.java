package com.ibm.fci.graph.controller;

import java.util.HashMap;
import java.util.Map;

/**
 * The results the algorithms computed for one vertex, by property name (e.g. "pr", "alerts1_num").
 */
public class ResultObject {
	private long vertexId;
	private Map<String, Object> propertyMap = new HashMap<>();

	public void setVertexId(long vertexId) {
		this.vertexId = vertexId;
	}

	public Map<String, Object> getPropertyMap() {
		return propertyMap;
	}
}
