/*
 * Qualifies the start tags that JAXB writes without a namespace, choosing the namespace by the
 * element's local name alone, and forwards every other call unchanged to the wrapped writer. A
 * declared name gets a prefix of the form ns1, ns2 and so on, taken in the order in which
 * namespaces are first seen, plus a namespace declaration written on each such element. One
 * instance keeps its prefix map for its whole life, so it should wrap one document.
 */
package com.ibm.fci.ws;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A wrapper for XMLStreamWriter, the counterpart of RulesMessageStreamReader. JAXB writes the
 * RulesMessagePayloadBase elements without namespaces; this writer puts every element whose name
 * the decision service's WSDL declares into the target namespace of the schema that declares it
 * (the map of WebServicesClient.getQNameForElementType). Other elements and all other events pass
 * through unchanged. It is used by RulesMessageHandler to build the request.
 */
public class RulesMessageStreamWriter implements XMLStreamWriter {

	/**
	 * Underlying writer that receives all output, including the end tags for elements that this
	 * class opened with a prefix.
	 */
	private XMLStreamWriter w;
	/**
	 * Local name to qualified name; null means no element is qualified and the wrapper passes
	 * everything through.
	 */
	private HashMap<String, QName> names;
	/**
	 * Namespace URI to its assigned prefix; it only grows, so a namespace keeps the same prefix
	 * throughout the document.
	 */
	private Map<String, String> prefixes = new HashMap<String, String>();

	/**
	 * @param sw XMLStreamWriter that receives the qualified events
	 * @param names element names of the WSDL types with their qualified names
	 */
	public RulesMessageStreamWriter(XMLStreamWriter sw, HashMap<String, QName> names) {
		w = sw;
		this.names = names;
	}

	/**
	 * Writes the start of a declared element in its namespace; false when the name is not declared.
	 */
	private boolean start(String localName, boolean empty) throws XMLStreamException {
		// Only the local name is looked up, so whatever namespace or prefix the caller passed is
		// ignored for a declared name.
		QName qn = names == null ? null : names.get(localName);
		// A name that is missing, or that maps to an empty namespace, returns false so the caller
		// writes the element as it was given.
		if (qn == null || qn.getNamespaceURI() == null || qn.getNamespaceURI().isEmpty()) {
			return false;
		}
		String ns = qn.getNamespaceURI();
		String prefix = prefixes.get(ns);
		if (prefix == null) {
			// The prefix number is the map size plus one. For example, the first namespace gets
			// ns1 and a second, different one gets ns2, while a repeated namespace reuses its
			// entry.
			prefix = "ns" + (prefixes.size() + 1);
			prefixes.put(ns, prefix);
		}
		if (empty) {
			w.writeEmptyElement(prefix, localName, ns);
		} else {
			w.writeStartElement(prefix, localName, ns);
		}
		// The declaration is written on every qualified element, even when an ancestor already
		// declared the same prefix. StAX accepts it right after either a start or an empty
		// element.
		w.writeNamespace(prefix, ns);
		return true;
	}

	@Override
	public void writeStartElement(String localName) throws XMLStreamException {
		if (!start(localName, false)) {
			w.writeStartElement(localName);
		}
	}

	@Override
	public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
		if (!start(localName, false)) {
			w.writeStartElement(namespaceURI, localName);
		}
	}

	@Override
	public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		if (!start(localName, false)) {
			w.writeStartElement(prefix, localName, namespaceURI);
		}
	}

	@Override
	public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
		if (!start(localName, true)) {
			w.writeEmptyElement(namespaceURI, localName);
		}
	}

	@Override
	public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		if (!start(localName, true)) {
			w.writeEmptyElement(prefix, localName, namespaceURI);
		}
	}

	@Override
	public void writeEmptyElement(String localName) throws XMLStreamException {
		if (!start(localName, true)) {
			w.writeEmptyElement(localName);
		}
	}

	@Override
	public void writeEndElement() throws XMLStreamException {
		// No lookup is needed here, because the wrapped writer tracks open elements and closes the
		// last one, whether prefixed or not.
		w.writeEndElement();
	}

	@Override
	public void writeEndDocument() throws XMLStreamException {
		w.writeEndDocument();
	}

	@Override
	public void close() throws XMLStreamException {
		w.close();
	}

	@Override
	public void flush() throws XMLStreamException {
		w.flush();
	}

	@Override
	public void writeAttribute(String localName, String value) throws XMLStreamException {
		w.writeAttribute(localName, value);
	}

	@Override
	public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
		w.writeAttribute(prefix, namespaceURI, localName, value);
	}

	@Override
	public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
		w.writeAttribute(namespaceURI, localName, value);
	}

	@Override
	public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
		// Declarations that JAXB itself writes are forwarded as they are, next to the ones that
		// start adds.
		w.writeNamespace(prefix, namespaceURI);
	}

	@Override
	public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
		w.writeDefaultNamespace(namespaceURI);
	}

	@Override
	public void writeComment(String data) throws XMLStreamException {
		w.writeComment(data);
	}

	@Override
	public void writeProcessingInstruction(String target) throws XMLStreamException {
		w.writeProcessingInstruction(target);
	}

	@Override
	public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
		w.writeProcessingInstruction(target, data);
	}

	@Override
	public void writeCData(String data) throws XMLStreamException {
		w.writeCData(data);
	}

	@Override
	public void writeDTD(String dtd) throws XMLStreamException {
		w.writeDTD(dtd);
	}

	@Override
	public void writeEntityRef(String name) throws XMLStreamException {
		w.writeEntityRef(name);
	}

	@Override
	public void writeStartDocument() throws XMLStreamException {
		w.writeStartDocument();
	}

	@Override
	public void writeStartDocument(String version) throws XMLStreamException {
		w.writeStartDocument(version);
	}

	@Override
	public void writeStartDocument(String encoding, String version) throws XMLStreamException {
		w.writeStartDocument(encoding, version);
	}

	@Override
	public void writeCharacters(String text) throws XMLStreamException {
		w.writeCharacters(text);
	}

	@Override
	public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
		w.writeCharacters(text, start, len);
	}

	@Override
	public String getPrefix(String uri) throws XMLStreamException {
		return w.getPrefix(uri);
	}

	@Override
	public void setPrefix(String prefix, String uri) throws XMLStreamException {
		w.setPrefix(prefix, uri);
	}

	@Override
	public void setDefaultNamespace(String uri) throws XMLStreamException {
		w.setDefaultNamespace(uri);
	}

	@Override
	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
		w.setNamespaceContext(context);
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		return w.getNamespaceContext();
	}

	@Override
	public Object getProperty(String name) throws IllegalArgumentException {
		return w.getProperty(name);
	}
}
