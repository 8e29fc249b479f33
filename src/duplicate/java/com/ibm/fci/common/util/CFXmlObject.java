/*
 * Converts between XML text and Java objects with JAXB, using one JAXBContext that getJAXBContext
 * builds lazily over a fixed set of model packages. Single objects go out through marshal(Object)
 * and come back through unmarshal. Lists are wrapped in a GenericList under a root name the caller
 * picks, by marshal(List, String), and are read back by unmarshalToList. Both readers parse
 * through the shared xmlInputFactory and veh, which the static block sets up before any method can
 * run.
 */
package com.ibm.fci.common.util;

import com.ibm.fci.dao.common.pojo.GenericList;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

public class CFXmlObject {
	
	public static final String COPYRIGHT =
	    "\n\n" //$NON-NLS-1$
	  + "Licensed Materials - Property of Example Vendor\n\n" //$NON-NLS-1$
	  + "Example Vendor Financial Crimes Insight with Watson PID 5900-A0H\n\n" //$NON-NLS-1$
	  + "Example Vendor Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" //$NON-NLS-1$
	  + "(C) Copyright Example Vendor Inc. 2017  All Rights Reserved\n\n" //$NON-NLS-1$
	  + "US Government Users Restricted Rights - Use, duplication or\n" //$NON-NLS-1$
	  + "disclosure restricted by GSA ADP Schedule Contract with\n" //$NON-NLS-1$
	  + "Example Vendor Inc.\n\n"; //$NON-NLS-1$
	
	private static JAXBContext jaxbContext;
	private static XMLInputFactory xmlInputFactory;
	private static ValidationEventHandler veh;
	
	static {
		xmlInputFactory = XMLInputFactory.newFactory();
		// External entities are not resolved, so a DOCTYPE that points at outside resources is not
		// fetched while parsing.
		xmlInputFactory.setProperty( "javax.xml.stream.isSupportingExternalEntities", //$NON-NLS-1$ 
		              Boolean.valueOf(false)); 
		// Leave entity references unexpanded
		xmlInputFactory.setProperty( "javax.xml.stream.isReplacingEntityReferences", //$NON-NLS-1$ 
		              Boolean.valueOf(false));
		
		// Returning true lets unmarshalling go on, so only WARNING events are tolerated. An ERROR
		// or FATAL_ERROR event returns false, and the unmarshal call then fails with an exception.
		veh = new ValidationEventHandler() {
			public boolean handleEvent(ValidationEvent event) {
				return event.getSeverity() == ValidationEvent.WARNING;
			}
		};
	}
	
	public static String marshal(Object o) throws JAXBException {
		StringWriter sw = new StringWriter(400);
		
		// A new Marshaller is made on each call because marshallers are not thread-safe; only the
		// cached context is shared.
		Marshaller m = getJAXBContext().createMarshaller();
		m.marshal(o, sw);

		return sw.toString();
	}
	
	public static <T> T unmarshal(String text, Class<T> clazz) throws JAXBException {
		try {
			Unmarshaller u = getJAXBContext().createUnmarshaller();
			XMLStreamReader xsr = xmlInputFactory.createXMLStreamReader( new StreamSource( new StringReader( text ) ) );
			u.setEventHandler(veh);
			// The cast to T is unchecked, and the object returned is whatever class the context
			// maps the root element to. A type mismatch therefore shows up as a ClassCastException
			// where the caller uses the value.
			return (T) u.unmarshal( xsr );
		}
		catch (XMLStreamException xml) {
			// Stream-setup failures are rewrapped so that callers only handle JAXBException.
			throw new JAXBException(xml);
		}
	}

	public static <T> List<T> unmarshalToList(String text, Class<T> clazz) throws JAXBException {
		try {
			Unmarshaller u = getJAXBContext().createUnmarshaller();
			XMLStreamReader xsr = xmlInputFactory.createXMLStreamReader( new StreamSource( new StringReader( text ) ) );
			u.setEventHandler(veh);
			// Unmarshalling against the declared type GenericList binds the root element whatever
			// its name. Text written by marshal(List, String) under any name therefore reads back
			// here.
			GenericList<T> wrapper = (GenericList<T>) u.unmarshal(xsr, GenericList.class).getValue();
			return wrapper.getObjects();
		}
		catch (XMLStreamException xml) {
			throw new JAXBException(xml);
		}
	}
	
	public static String marshal(List<?> list, String name) throws JAXBException {
		StringWriter sw = new StringWriter(16384);
		
		QName qName = new QName(name);
		GenericList wrappedList = new GenericList(list);
		JAXBElement<GenericList> element = new JAXBElement<GenericList>(qName, GenericList.class, wrappedList);
		
		Marshaller m = getJAXBContext().createMarshaller();
		m.marshal(element, sw);
		
		return sw.toString();
	}
	
	/**
	 * Synchronized, so callers arriving at the same time on first use build the context only once.
	 * If newInstance throws, jaxbContext stays null and the next call tries again.
	 */
	public synchronized static JAXBContext getJAXBContext() throws JAXBException {
		if (jaxbContext == null) {
			jaxbContext = JAXBContext.newInstance( 
					 "com.ibm.fci.analysis.message" //$NON-NLS-1$
					+":com.ibm.fci.dao.common.pojo"  //$NON-NLS-1$
					+":com.ibm.fci.dao.party.pojo"  //$NON-NLS-1$
					+":com.ibm.fci.dao.account.pojo"  //$NON-NLS-1$
					+":com.ibm.fci.dao.group.pojo"  //$NON-NLS-1$
					+":com.ibm.fci.dao.object.pojo"  //$NON-NLS-1$
					+":com.ibm.fci.dao.event.pojo"  //$NON-NLS-1$
					+":com.ibm.fci.dao.transaction.pojo"  //$NON-NLS-1$
					+":com.ibm.fci.dao.networksearch.pojo"  //$NON-NLS-1$
					+":com.ibm.fci.dao.entitysearch.pojo"  //$NON-NLS-1$
					+":com.ibm.fci.dao.relation.pojo"  //$NON-NLS-1$
					+":com.ibm.fci.dao.folio.pojo"  //$NON-NLS-1$
					+":com.ibm.fci.dao.data_import.pojo" //$NON-NLS-1$
					+":com.ibm.fci.dao.entity.pojo" //$NON-NLS-1$
					+":com.ibm.fci.dao.watchlist.pojo" //$NON-NLS-1$
					+":com.ibm.fci.dao.referenceFact.pojo" //$NON-NLS-1$
					);
		}
		return jaxbContext;
	}
}
