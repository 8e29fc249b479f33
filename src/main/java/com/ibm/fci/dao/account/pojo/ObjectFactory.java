package com.ibm.fci.dao.account.pojo;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory methods for the XML root types of this package.
 */
@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public Account createAccount() {
		return new Account();
	}

	public Card createCard() {
		return new Card();
	}
}
