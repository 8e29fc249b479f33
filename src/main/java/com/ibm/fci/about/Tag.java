package com.ibm.fci.about;

import com.ibm.fci.rest.DataImpl;

import java.util.Map;

/**
 * One software tag file of the tag folder: its id (the file name without its extension), the name of its
 * root element (e.g. SoftwareIdentity) and the content of that element: its attributes and child elements
 * by name (a list when a name repeats) and its text under "text".
 */
public class Tag extends DataImpl {

	private static final long serialVersionUID = 1L;

	public String id;
	public String type;
	public Map<String, Object> content;

	public Tag() {
		super();
	}

	@Override
	public String toString() {
		return "Tag:" + id + "," + type + "," + content;
	}
}
