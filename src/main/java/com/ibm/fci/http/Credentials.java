/*
 * Holds a user id and password for REST calls. At construction it encodes "userId:password" as
 * UTF-8 Base64 for a Basic Authorization header.
 */
package com.ibm.fci.http;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import javax.xml.bind.DatatypeConverter;

/**
 * REST API credentials
 *
 */
public class Credentials implements Serializable {

	private static final long serialVersionUID = 1L;
	public String userId;
	public String password;
	private String base64Credentials;

	public Credentials( String userId, String password ) throws UnsupportedEncodingException {
		this.userId = userId;
		this.password = password;
		// Computed once here, so assigning userId or password later does not change this value.
		this.base64Credentials = base64Encode( userId, password);
	}

	public static String base64Encode( String s ) throws UnsupportedEncodingException {
		return DatatypeConverter.printBase64Binary( s.getBytes( "UTF-8" ));
	}

	/**
	 * For userId "u" and password "p", encodes the string "u:p". A colon in the user id is not
	 * escaped.
	 */
	public static String base64Encode( String userId, String password ) throws UnsupportedEncodingException {
		return base64Encode( userId + ":" + password);
	}

	public String getBase64Credentials() {
		return base64Credentials;
	}

	@Override
	public String toString() {
		// Secrets are masked so they do not end up in logs
		return String.format( "Credentials [userId=%s, password=****, base64Credentials=****]", userId );
	}
}
