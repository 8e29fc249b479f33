package com.ibm.fci.graph.algorithm;

import java.util.HashMap;
import java.util.Map;

public class Config {
	private Map<String, String> configParams;

	/**
	 * @return the configParams
	 */
	public Map<String, String> getConfigParams() {
		// Creates an empty map on first access, so callers can read or put without a null check.
		if (configParams == null) {
			configParams = new HashMap<>();
		}
		return configParams;
	}

	/**
	 * @param configParams the configParams to set
	 */
	public void setConfigParams(Map<String, String> configParams) {
		this.configParams = configParams;
	}
}
