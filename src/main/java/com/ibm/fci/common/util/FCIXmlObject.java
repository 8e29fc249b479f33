/*
 * Turns objects and GenericList-wrapped lists into XML strings and back, using one JAXBContext
 * limited to two packages and built lazily under a class lock. Each call makes its own Marshaller
 * or Unmarshaller, while the context, the StAX factory and the validation handler are static and
 * shared. Parsing runs with external entities and entity replacement off, and any error or fatal
 * error stops it.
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

public class FCIXmlObject {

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

	private static JAXBContext jaxbContext;
	private static XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
	private static ValidationEventHandler veh;

	// Configure the XMLInputFactory to harden against XML External Entity
	// Injection attacks
	static {
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		xmlInputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
		veh = new ValidationEventHandler()
		{
			@Override
			public boolean handleEvent(ValidationEvent event)
			{
				// Only warnings return true and let unmarshalling continue; errors and fatal
				// errors return false, which makes the unmarshaller throw.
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
		// 400 is only a starting capacity; the writer grows for larger output.
		StringWriter writer = new StringWriter(400);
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
			// No check against clazz: the root element's bound object is returned and a wrong type
			// fails later at the caller with ClassCastException.
			return (T) unmarshaller.unmarshal(reader);
		}
		catch (XMLStreamException xml)
		{
			// Wrapping keeps JAXBException the only checked exception callers see.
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
			// The root is read as GenericList regardless of its element name.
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
		QName qName = new QName(name);
		GenericList wrappedList = new GenericList(list);
		@SuppressWarnings("unchecked")
		// Getting warnings about not handling Type parameter correctly, disabling
		// warnings
		JAXBElement<GenericList> element = new JAXBElement(qName, GenericList.class, wrappedList);
		getJAXBContext().createMarshaller().marshal(element, writer);
		return writer.toString();
	}

	/**
	 * synchronized makes the lazy build run once; later calls still take the lock just to return
	 * the field.
	 */
	public static synchronized JAXBContext getJAXBContext() throws JAXBException
	{
		if (jaxbContext == null)
		{
			// Only types reachable from these two packages can be marshalled or unmarshalled here;
			// a failed build leaves the field null for a retry on the next call.
			jaxbContext = JAXBContext.newInstance("com.ibm.fci.dao.common.pojo:com.ibm.fci.pojo");
		}
		return jaxbContext;
	}
}
