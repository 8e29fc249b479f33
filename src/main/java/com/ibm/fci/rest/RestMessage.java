package com.ibm.fci.rest;

import java.io.Serializable;

/**
 * One message of a REST error answer: its id (e.g. COVUI0012E), its text and its text in the
 * caller's language. ISSException and the REST exceptions carry a list of these.
 */
public class RestMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	public String messageId;
	public String messageText;
	public String i18nMessageText;

	public RestMessage() {
	}

	@Override
	public String toString() {
		return messageId + ": " + i18nMessageText;
	}
}
