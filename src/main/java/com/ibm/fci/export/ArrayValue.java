package com.ibm.fci.export;

import java.util.Arrays;

public class ArrayValue {
	public String name;
	/**
	 * An array of arrays; the inner arrays may differ in length and any of them may be null.
	 */
	public PropertyValue values[][];
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the values
	 */
	public PropertyValue[][] getValues() {
		return values;
	}

	/**
	 * @param values the values to set
	 */
	public void setValues(PropertyValue[][] values) {
		this.values = values;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Arrays.toString formats only the outer level, so each inner array prints as default
		// array text rather than its elements.
		return "ArrayValue [name=" + name + ", values=" + Arrays.toString(values) + "]";
	}
}
