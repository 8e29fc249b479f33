package com.ibm.fci.dao.entity.pojo;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in this package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create an instance of {@link ResolvedEntity }
	 * 
	 */
	public ResolvedEntity createResolvedEntity() {
		return new ResolvedEntity();
	}

	/**
	 * Create an instance of {@link ResolvedEntities }
	 * 
	 */
	public ResolvedEntities createResolvedEntities() {
		return new ResolvedEntities();
	}

}
