/*
 * Holds a list of group links, each written as a GroupReference element.
 */
package com.ibm.fci.dao.common.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of group references.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "groupReference" })
public class GroupReferences {

	@XmlElement(name = "GroupReference")
	private List<GroupReference> groupReference;

	public List<GroupReference> getGroupReference() {
		return groupReference;
	}

	public void setGroupReference(List<GroupReference> value) {
		this.groupReference = value;
	}

	// Creates the list on the first add. getGroupReference returns null until a reference is added
	// or a list is set.
	public void addGroupReference(GroupReference value) {
		if (groupReference == null) {
			groupReference = new ArrayList<GroupReference>();
		}
		groupReference.add(value);
	}
}
