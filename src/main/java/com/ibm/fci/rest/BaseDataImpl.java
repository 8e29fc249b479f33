package com.ibm.fci.rest;

/**
 * Base of the theme and image data objects.
 */
public abstract class BaseDataImpl extends DataImpl {

	private static final long serialVersionUID = 1L;

	public BaseDataImpl() {
		super();
	}
}
