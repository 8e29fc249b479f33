package com.ibm.fci.analysis.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Reference, by the analytic's own id, to one of the result objects of the same message; for
 * example &lt;focalObject id="p1"/&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XmlReference")
public class XmlReference {

	@XmlAttribute(required = true)
	protected String id;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}
}
