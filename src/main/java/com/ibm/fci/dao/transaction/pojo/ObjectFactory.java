package com.ibm.fci.dao.transaction.pojo;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory methods for the XML root types of this package.
 */
@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public Transaction createTransaction() {
		return new Transaction();
	}
}
