/*
 * Converts objects and lists to XML strings and back through one JAXBContext, built lazily over a
 * fixed list of packages and shared by all calls, while each call creates its own Marshaller or
 * Unmarshaller. Parsing goes through a static StAX factory with external entities and entity
 * replacement off, and a handler that lets warnings pass. Lists travel wrapped in GenericList.
 */
package com.ibm.fci.common.util;

import com.ibm.fci.dao.common.pojo.GenericList;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

public class CFXmlObject {

	public static final String COPYRIGHT = "\n" + //
            "\n" + //
            "Licensed Materials - Property of IBM\n" + //
            "\n" + //
            "IBM Financial Crimes Insight with Watson PID 5900-A0H\n" + //
            "\n" + //
            "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n" + //
            "\n" + //
            "(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n" + //
            "\n" + //
            "US Government Users Restricted Rights - Use, duplication or\n" + //
            "disclosure restricted by GSA ADP Schedule Contract with\n" + //
            "IBM Corp.\n" + //
            "\n";

	/**
	 * Created by the first getJAXBContext call and kept for the life of the class.
	 */
	private static JAXBContext jaxbContext;
	private static XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
	private static ValidationEventHandler veh;

	// Configure the XMLInputFactory to harden against XML External Entity
	// Injection attacks
	static {
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		// Both properties are set in this static block, before any method can parse, so every
		// reader the factory makes inherits them.
		xmlInputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
		veh = new ValidationEventHandler()
		{
			@Override
			public boolean handleEvent(ValidationEvent event)
			{
				// Returning true tells the unmarshaller to go on; false aborts it with an
				// exception.
				if (event.getSeverity() == ValidationEvent.WARNING)
				{
					// Disregard warnings raised by the reporter
					return true;
				} else
				{
					// All other events (errors, fatals errors) should fail
					return false;
				}
			}
		};
	}

	public static String marshal(Object o) throws JAXBException
	{
		StringWriter writer = new StringWriter(400);
		// The object must be of a type the context knows, from the listed packages or a
		// JAXBElement, or marshal throws JAXBException.
		getJAXBContext().createMarshaller().marshal(o, writer);
		return writer.toString();
	}

	@SuppressWarnings("unchecked")
	public static <T> T unmarshal(String text, Class<T> clazz) throws JAXBException
	{
		try
		{
			Unmarshaller unmarshaller = getJAXBContext().createUnmarshaller();
			XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new StreamSource(new StringReader(text)));
			unmarshaller.setEventHandler(veh);
			// Returns whatever the root element binds to under the context; clazz does not select
			// the type, and the unchecked cast means a mismatch shows up as ClassCastException at
			// the caller.
			return (T) unmarshaller.unmarshal(reader);
		}
		catch (XMLStreamException xml)
		{
			throw new JAXBException(xml);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> unmarshalToList(String text, Class<T> clazz) throws JAXBException
	{
		try
		{
			Unmarshaller unmarshaller = getJAXBContext().createUnmarshaller();
			XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new StreamSource(new StringReader(text)));
			unmarshaller.setEventHandler(veh);
			// Binding by declared type maps the root to GenericList whatever its element name, so
			// XML written by marshal(List, String) reads back under any wrapper name.
			JAXBElement<GenericList> element = unmarshaller.unmarshal(reader, GenericList.class);
			GenericList<T> wrapper = element.getValue();
			return wrapper.getObjects();
		}
		catch (XMLStreamException xml)
		{
			throw new JAXBException(xml);
		}
	}

	public static String marshal(List<?> list, String name) throws JAXBException
	{
		StringWriter writer = new StringWriter(16384);
		// The name becomes the root element's local name with no namespace; for example "parties"
		// yields a <parties> root around the items.
		QName qName = new QName(name);
		GenericList wrappedList = new GenericList(list);
		@SuppressWarnings("unchecked")
		// Getting warnings about not handling Type parameter correctly, disabling
		// warnings
		JAXBElement<GenericList> element = new JAXBElement(qName, GenericList.class, wrappedList);
		getJAXBContext().createMarshaller().marshal(element, writer);
		return writer.toString();
	}

	public static synchronized JAXBContext getJAXBContext() throws JAXBException
	{
		if (jaxbContext == null)
		{
			// If building throws, jaxbContext stays null and the next call tries again; each
			// listed package must hold an ObjectFactory or jaxb.index for JAXB to load it.
			jaxbContext = JAXBContext.newInstance(
					"com.ibm.fci.analysis.message:" +
							"com.ibm.fci.dao.common.pojo:" +
							"com.ibm.fci.dao.party.pojo:" +
							"com.ibm.fci.dao.account.pojo:" +
							"com.ibm.fci.dao.group.pojo:" +
							"com.ibm.fci.dao.object.pojo:" +
							"com.ibm.fci.dao.event.pojo:" +
							"com.ibm.fci.dao.transaction.pojo:" +
							"com.ibm.fci.dao.networksearch.pojo:" +
							"com.ibm.fci.dao.entitysearch.pojo:" +
							"com.ibm.fci.dao.relation.pojo:" +
							"com.ibm.fci.dao.folio.pojo:" +
							"com.ibm.fci.dao.data_import.pojo:" +
							"com.ibm.fci.dao.entity.pojo:" +
							"com.ibm.fci.dao.watchlist.pojo:" +
							"com.ibm.fci.dao.referenceFact.pojo");
		}
		return jaxbContext;
	}
}
