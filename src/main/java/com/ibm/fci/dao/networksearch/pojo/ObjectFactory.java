package com.ibm.fci.dao.networksearch.pojo;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory methods for the XML types of this package.
 */
@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public NetworkSearchResultsPOJO createNetworkSearchResultsPOJO() {
		return new NetworkSearchResultsPOJO();
	}
}
