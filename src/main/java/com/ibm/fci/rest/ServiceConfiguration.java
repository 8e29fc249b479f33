package com.ibm.fci.rest;

import java.util.HashMap;

/**
 * Options of one service call, taken from the request headers (e.g. "IBM-I18n-Collections").
 */
public class ServiceConfiguration extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public ServiceConfiguration() {
		super();
	}
}
