package com.ibm.fci.export;

import java.util.Arrays;

/**
 * One instance of a logic object: its key name and value, and its properties.
 */
public class LogicObjInstance {
	public String keyName;
	public String keyValue;
	public Property[] properties;

	public Property[] getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return "LogicObjInstance [keyName=" + keyName + ", keyValue=" + keyValue + ", properties=" + Arrays.toString(properties) + "]";
	}
}
