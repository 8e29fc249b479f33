package com.ibm.fci.dao.common.pojo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Common base of the fact objects (party, account, event, transaction, physical object, group,
 * street address) that can be carried as an object in messages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CFObject")
public abstract class CFObject {
}
