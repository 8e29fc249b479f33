/*
 * Holds the folios referring to one object, each written as a FolioReference element.
 */
package com.ibm.fci.dao.common.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The folios that refer to one fact object.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "folioReference" })
public class FolioReferences {

	@XmlElement(name = "FolioReference")
	private List<FolioReference> folioReference;

	public List<FolioReference> getFolioReference() {
		return folioReference;
	}

	public void setFolioReference(List<FolioReference> value) {
		this.folioReference = value;
	}

	// Creates the list on the first add. getFolioReference returns null until a reference is added
	// or a list is set.
	public void addFolioReference(FolioReference value) {
		if (folioReference == null) {
			folioReference = new ArrayList<FolioReference>();
		}
		folioReference.add(value);
	}
}
