package com.ibm.fci.rest;

/**
 * Base of the data objects. Subclasses compare their own fields after super.equals, so two
 * objects of the same class are equal here.
 */
public abstract class DataImpl implements IData {

	private static final long serialVersionUID = 1L;

	public DataImpl() {
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && getClass() == obj.getClass();
	}
}
