package com.ibm.fci.dao.folio.pojo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The form of a property type's values (string, integer, boolean, datetime ...), a row of
 * CFFACT.PROPERTY_FORM.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "PropertyForm")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class PropertyForm extends GenericType {
}
