package com.ibm.fci.dao.common.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper for a list of JAXB objects, each written as its own root element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GenericList")
public class GenericList<T> {

	@XmlAnyElement(lax = true)
	private List<T> objects;

	public GenericList() {
		this.objects = new ArrayList<T>();
	}

	@SuppressWarnings("unchecked")
	public GenericList(List<?> objects) {
		this.objects = (List<T>) objects;
	}

	public List<T> getObjects() {
		return objects;
	}
}
