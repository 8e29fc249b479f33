package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The type of a property: a stereotyped lookup value with the form of its values (the stereotype of
 * a property form, e.g. "string").
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "PropertyType")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class PropertyType extends GenericType {

	@XmlElement(name = "Form")
	private String form;

	@JsonProperty("form")
	public String getForm() {
		return form;
	}

	@JsonProperty("form")
	public void setForm(String form) {
		this.form = form;
	}
}
