package com.ibm.fci.dao.folio.pojo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A document reference of a folio related to the folio read; its folioId names the related folio.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "RelatedDocumentReference")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class RelatedDocumentReference extends DocumentReference {
}
