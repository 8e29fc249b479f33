package com.ibm.fci.export;

/**
 * One labelled value of an export with its optional styles. Two property values with the same
 * label are equal, so the CSV export joins their values into one column.
 */
public class PropertyValue {
	public String label;
	public String value;
	public String stereotype;
	public String labelStyle;
	public String valueStyle;
	public boolean expandable;

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PropertyValue)) {
			return false;
		}
		String other = ((PropertyValue) obj).label;
		return label == null ? other == null : label.equals(other);
	}

	@Override
	public int hashCode() {
		return label == null ? 0 : label.hashCode();
	}

	@Override
	public String toString() {
		return "PropertyValue [label=" + label + ", value=" + value + ", stereotype=" + stereotype + ", expandable=" + expandable + "]";
	}
}
