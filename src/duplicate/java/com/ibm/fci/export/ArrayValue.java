package com.ibm.fci.export;

import java.util.Arrays;

/**
 * A named grid of PropertyValue rows.
 */
public class ArrayValue {
	public String name;
	public PropertyValue[][] values;
	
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
	public void setValues(PropertyValue [][] values) {
		this.values = values;
	}
	
	@Override
	public String toString() {
		// Arrays.toString prints only the outer level, so each inner row shows as an array
		// identity, not its contents.
		return "ArrayValue [name=" + name + ", values=" + Arrays.toString(values) + "]";
	}
	
}
