/*
 * Wraps one object's annotations under the XML root Annotations, with each entry written as its
 * own Annotation element.
 */
package com.ibm.fci.dao.common.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The annotations of one fact object.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "annotation" })
@XmlRootElement(name = "Annotations")
public class Annotations {

	@XmlElement(name = "Annotation")
	private List<Annotation> annotation;

	public List<Annotation> getAnnotation() {
		return annotation;
	}

	public void setAnnotation(List<Annotation> value) {
		this.annotation = value;
	}

	// Creates the list on the first add, so a new instance needs no setAnnotation first.
	// getAnnotation still returns null until then, and a list passed to setAnnotation is the one
	// later adds go into.
	public void addAnnotation(Annotation value) {
		if (annotation == null) {
			annotation = new ArrayList<Annotation>();
		}
		annotation.add(value);
	}
}
