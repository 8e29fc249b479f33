package com.ibm.fci.sysprop;

import com.ibm.fci.json.JSONUtils;
import com.ibm.fci.rest.DataImpl;

import java.io.IOException;

/**
 * One system property: a CF.* setting (its key is the stereotype, e.g. CF.REST.APPSERVER.URL) with
 * its value, as stored in CFCONFIG.SYSTEM_PROPS.
 */
public class Sysprop extends DataImpl {

	private static final long serialVersionUID = 1L;

	public Integer id;
	public String name;
	public String description;
	public String value;
	public String stereotype;
	/** Time of the last change, set by the database. */
	public String timestamp;

	public Sysprop() {
		super();
	}

	public static Sysprop toObject(String json) throws IOException {
		return JSONUtils.objectMapper.readValue(json, Sysprop.class);
	}

	@Override
	public String toString() {
		return "Sysprop:" + id + "," + stereotype + "," + name + "," + value;
	}
}
