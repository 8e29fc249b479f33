package com.ibm.fci.dao.folio.pojo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The type of an object related to a folio (party, account, event ...), a row of
 * CFFACT.OBJECT_TYPE.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "ObjectType")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class ObjectType extends GenericType {
}
