package com.ibm.fci.dao.folio.pojo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The assessed value of a folio, a fraud assessment value stereotype.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Value")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class Value extends GenericType {
}
