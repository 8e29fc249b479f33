package com.ibm.fci.dao.folio.pojo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Common base of the folio objects an action can be applied to (folio, basket, related object,
 * relationship). It carries no state of its own.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ActionPropertyBag {

	protected ActionPropertyBag() {
	}
}
