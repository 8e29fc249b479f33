package com.ibm.fci.dao.common.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type holding a list of object references.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "objectReferences"})
public class ObjectReferences {

	public static final String COPYRIGHT = 
			"\n" +
			"\n" +
			"Licensed Materials - Property of IBM\n" +
			"\n" +
			"IBM Financial Crimes Insight with Watson PID 5900-A0H\n" +
			"\n" +
			"IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n" +
			"\n" +
			"(C) Copyright IBM Corp. 2017  All Rights Reserved\n" +
			"\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with\n" +
			"IBM Corp.\n" +
			"\n";
	@XmlElement(name = "ObjectReference", required = true)
	private List<TypedObjectReference> objectReferences;

	/**
	 * Gets the value of the objectReferences property.
	 * 
	 * <p>
	 * Returns null until a list has been set or an item has been added.
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link TypedObjectReference }
	 * 
	 * 
	 */
	public List<TypedObjectReference> getObjectReferences(){
		return this.objectReferences;
	}
	// Keeps the caller's list itself, so later adds go into that same list. Passing null makes the
	// next add start a fresh one.
	public void setObjectReferences(List<TypedObjectReference> value) {
		this.objectReferences = value;
	}
	
	// Lazily creates the list so callers can add without setting one first. The getter does not do
	// this and still returns null when nothing was added.
	public void add(TypedObjectReference tor){
		if(objectReferences==null){
			objectReferences = new ArrayList<TypedObjectReference>();
		}
		this.objectReferences.add(tor);
	}

}
