package com.ibm.fci.export;

import java.util.Arrays;

/**
 * A named group of property values (a logical_group property).
 */
public class GroupValue {
	public String name;
	public PropertyValue[] values;

	@Override
	public String toString() {
		return "GroupValue [name=" + name + ", values=" + Arrays.toString(values) + "]";
	}
}
