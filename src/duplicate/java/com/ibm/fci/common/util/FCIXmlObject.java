/*
 * Converts between XML strings and JAXB-bound objects through one shared JAXBContext, which is
 * built lazily from two packages and reused by every method. Unmarshalling reads through a StAX
 * reader from a static factory that the static block sets to neither support external entities nor
 * replace entity references. A shared event handler lets unmarshalling go on past warnings only.
 * Lists are wrapped in GenericList under a caller-chosen root element name when marshalled and are
 * read back through the same wrapper.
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

/**
 * FCIXmlObject marshals Java objects to XML and unmarshals XML to Java objects.
 *
 */
public class FCIXmlObject {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	/**
	 * Stays null until the first getJAXBContext call; if that creation fails it stays null, so the
	 * next call tries again.
	 */
	private static JAXBContext jaxbContext;
	private static XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
	private static ValidationEventHandler veh;

    static {
        // set properties to disable resolution of external entities
		xmlInputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
		// With replacement off, a StAX reader reports entity references as events instead of
		// expanding their text.
		xmlInputFactory.setProperty("javax.xml.stream.isReplacingEntityReferences", false);

        // continue only on warnings
		veh = new ValidationEventHandler() {
            public boolean handleEvent(ValidationEvent event) {
                // Returning false for errors and fatal errors makes the unmarshaller stop and
                // throw; returning true for warnings lets it carry on.
                return (event.getSeverity() == ValidationEvent.WARNING);
            }
        };
    }

    public static String marshal(Object o) throws JAXBException {
        // The 400 is only a starting capacity; the writer grows for larger output.
        StringWriter sw = new StringWriter (400);
        getJAXBContext().createMarshaller().marshal(o,sw);
        return sw.toString();     
	}

    public static <T> T unmarshal(String text, Class<T> clazz) throws JAXBException {
        try {
            Unmarshaller u = getJAXBContext().createUnmarshaller();
            // A new reader is made on each call, but it comes from the shared factory, so the
            // entity settings always apply.
            XMLStreamReader xsr = xmlInputFactory.createXMLStreamReader(new StreamSource(new StringReader(text)));
            u.setEventHandler(veh);
            // The cast is unchecked; the object's type comes from how the root element is bound.
            return (T) u.unmarshal(xsr);
        } catch (XMLStreamException xml) {
            // Reader creation failures are wrapped so that callers only handle JAXBException.
            throw new JAXBException(xml);
        }
    }

    public static <T> List<T> unmarshalToList(String text, Class<T> clazz) throws JAXBException {
        try {
            Unmarshaller u = getJAXBContext().createUnmarshaller();
            XMLStreamReader xsr = xmlInputFactory.createXMLStreamReader(new StreamSource(new StringReader(text)));
            u.setEventHandler(veh);
            // Passing GenericList.class binds the root whatever its element name, so this reads
            // the output of marshal(list, name) for any name; getValue unwraps the JAXBElement.
            GenericList<T> wrapper = (GenericList)u.unmarshal(xsr, GenericList.class).getValue();
            return wrapper.getObjects();
        } catch (XMLStreamException xml) {
            throw new JAXBException(xml);
        }
    }

	public static String marshal(List<?> list, String name) throws JAXBException {
        StringWriter sw = new StringWriter (16384);
        QName qName = new QName(name);
        GenericList wrappedList = new GenericList(list);
        // Wrapping in a JAXBElement lets GenericList be the root under any name, without a
        // root-element annotation on the class.
        JAXBElement<GenericList> element = new JAXBElement<GenericList>(qName, GenericList.class, wrappedList);    
        getJAXBContext().createMarshaller().marshal(element,sw);
        return sw.toString();     
	}

    /**
     * Synchronized so that concurrent first callers build only one context; later calls still take
     * the lock.
     */
    public static synchronized JAXBContext getJAXBContext() throws JAXBException {
		if (jaxbContext == null) {
			jaxbContext = JAXBContext.newInstance("com.ibm.fci.dao.common.pojo:com.ibm.fci.pojo");
        }
        return jaxbContext;
    }
}
