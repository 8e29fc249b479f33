package com.ibm.fci.rest;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The body of an error answer of the REST services (RestUtil.toError), in JSON or XML.
 */
@XmlRootElement(name = "error")
public class Error {

	/** The HTTP status code. */
	public int code;
	/** The reason code, e.g. COVCF0007E. */
	public String reason;
	/** The reason's text in the caller's language, with its arguments filled in. */
	public String message;

	public Error() {
	}

	public Error(int code, String reason, String message) {
		this.code = code;
		this.reason = reason;
		this.message = message;
	}
}
