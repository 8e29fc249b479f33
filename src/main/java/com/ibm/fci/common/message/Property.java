package com.ibm.fci.common.message;

/**
 * A typed value passed to and from the rules service: its type (stereotype), form (string,
 * integer, ...) and value.
 */
public class Property {

	private String type;
	private String form;
	private String value;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getForm() {
		return form;
	}

	public void setForm(String form) {
		this.form = form;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "Property [type=" + type + ", form=" + form + ", value=" + value + "]";
	}
}
