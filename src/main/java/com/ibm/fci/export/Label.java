package com.ibm.fci.export;

/**
 * A named display text of an export (for example toc_label or no_value_label).
 */
public class Label {
	public String name;
	public String value;

	@Override
	public String toString() {
		return "Label [name=" + name + ", value=" + value + "]";
	}
}
