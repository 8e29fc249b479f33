package com.ibm.fci.dao.group.pojo;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory methods for the XML root types of this package.
 */
@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public Group createGroup() {
		return new Group();
	}
}
