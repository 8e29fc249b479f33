package com.ibm.fci.batch.spss.pojo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Registry read by JAXB for this package. SPSSJob has no root element annotation, so it can be
 * marshalled as a root only when wrapped by createSPSSJob(SPSSJob).
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _SPSSJob_QNAME = new QName("", "SPSSJob");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package:
	 * com.ibm.fci.batch.spss.pojo
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link SPSSJob }
	 * 
	 */
	public SPSSJob createSPSSJob() {
		return new SPSSJob();
	}

	/**
	 * Create an instance of {@link SPSSJobParam }
	 * 
	 */
	public SPSSJobParam createSPSSJobParam() {
		return new SPSSJobParam();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link SPSSJob }
	 * {@code >}
	 * 
	 * @param value
	 * @return JAXBElement representation
	 */
	@XmlElementDecl(namespace = "", name = "SPSSJob")
	public JAXBElement<SPSSJob> createSPSSJob(SPSSJob value) {
		// Builds the element SPSSJob with no namespace and global scope.
		return new JAXBElement<SPSSJob>(_SPSSJob_QNAME, SPSSJob.class, null,
				value);
	}

}
