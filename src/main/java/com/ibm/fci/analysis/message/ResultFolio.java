/*
 * Builds a tree of folios: each node has an Id, a required focal object reference and child
 * folios, and JAXB maps all of them to XML.
 */
package com.ibm.fci.analysis.message;

import com.ibm.fci.dao.common.pojo.RemoteObjectRef;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResultFolio", propOrder = { "id", "focalObject", "children" })
public class ResultFolio {
	
	// The element is named "Id" with a capital letter. As a primitive long, it reads as 0 when the
	// element is absent.
	@XmlElement(name = "Id")
	protected long id;
	@XmlElement(required = true)
	protected RemoteObjectRef focalObject;
	protected List<ResultFolio> children;

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param value
	 *            the id to set
	 */
	public void setId(long value) {
		this.id = value;
	}

	/**
	 * @return the focalObject
	 */
	public RemoteObjectRef getFocalObject() {
		return focalObject;
	}

	/**
	 * @param value
	 *            the focalObject to set
	 */
	public void setFocalObject(RemoteObjectRef value) {
		this.focalObject = value;
	}

	/**
	 * @return the children
	 */
	public List<ResultFolio> getChildren() {
		// Returns null, not an empty list, until addChild has been called at least once.
		return children;
	}

	public void addChild( ResultFolio resultFolio ) {
		// The list is created on first add, so a folio with no children marshals without a
		// children element.
		if ( children == null )
			children = new ArrayList<ResultFolio>();
		children.add( resultFolio );
	}

}
