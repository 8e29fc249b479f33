package com.ibm.fci.dao.entitysearch.pojo;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory methods for the XML types of this package.
 */
@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public EntitySearchResponse createEntitySearchResponse() {
		return new EntitySearchResponse();
	}
}
