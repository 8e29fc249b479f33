/*
 * Converts objects to and from XML strings using one JAXB context built from a fixed model
 * package. Unmarshalling parses through a shared StAX factory configured without external-entity
 * support or entity-reference replacement. The context is created on first use by a synchronized
 * getter and reused by every later call.
 */
package com.ibm.fci.spss.util;

import com.ibm.fci.analysis.message.AnalysisRunParameters;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

/**
 * Marshall/Unmarshall SPSS JAXB objects.
 */
public class SPSSXmlUtils {

	public final static String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
			+ "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
			+ "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
			+ "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	/**
	 * Stays null until the first marshal or unmarshal call.
	 */
	private static JAXBContext jaxbContext;

	private static XMLInputFactory xmlInputFactory = XMLInputFactory
			.newFactory();
	static {
		xmlInputFactory.setProperty(
				XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		xmlInputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
	}

	/**
	 * Context path that JAXB searches for the model classes.
	 */
	private static final String JAXB_MODEL = "com.ibm.fci.spssadaptor.invoke.model";

	public static String marshal(Object o) throws JAXBException {
		// 400 is only the starting capacity; the writer grows for longer documents.
		StringWriter writer = new StringWriter(400);
		getJAXBContext().createMarshaller().marshal(o, writer);
		return writer.toString();
	}

	public static String marshal(AnalysisRunParameters arp)
			throws JAXBException {
		StringWriter writer = new StringWriter(400);
		getJAXBContext().createMarshaller().marshal(arp, writer);
		return writer.toString();
	}

	/**
	 * The class argument is never checked, so a mismatched type fails with ClassCastException
	 * where the caller assigns the result.
	 */
	@SuppressWarnings(value = "unchecked")
	public static <T> T unmarshal(String s, Class<T> clazz)
			throws JAXBException {
		try {
			Unmarshaller m = getJAXBContext().createUnmarshaller();

			// Parse through the configured stream reader so external entities are not resolved
			XMLStreamReader xsr = xmlInputFactory
					.createXMLStreamReader(new StreamSource(new StringReader(s)));
			return (T) m.unmarshal(xsr);
		} catch (XMLStreamException xml) {
			// Stream errors are wrapped so callers only handle JAXBException.
			throw new JAXBException(xml);
		}

	}

	/**
	 * Synchronized so concurrent first calls build only one context.
	 */
	private static synchronized JAXBContext getJAXBContext()
			throws JAXBException {
		if (jaxbContext == null) {
			jaxbContext = JAXBContext.newInstance(JAXB_MODEL);
		}
		return jaxbContext;
	}

}
