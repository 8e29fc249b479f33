package com.ibm.fci.analysis.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * An object an analytic sends with its results. The id is the analytic's own, used by the
 * XmlReferences of the results; the style says how the text value is stored: xml (the XML of a
 * fact object of the given type, such as party or transaction), custom (handed to the data handler
 * of the deployment) or logicalObject (JSON of the logical object type named by type).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnalyticObject")
public class AnalyticObject {

	@XmlAttribute(required = true)
	protected String id;
	@XmlAttribute(required = true)
	protected Style style;
	@XmlAttribute(required = true)
	protected String type;
	@XmlValue
	protected String value;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public Style getStyle() {
		return style;
	}

	public void setStyle(Style value) {
		this.style = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
