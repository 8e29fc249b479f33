package com.ibm.fci.dao.generic;

/**
 * Checks on input values.
 */
public class Utilities {

	/**
	 * True when the value contains a NUL character, which no stored name may hold.
	 */
	public static boolean isNullByte(String value) {
		return value != null && value.indexOf('\u0000') >= 0;
	}
}
