/*
 * Wraps another XMLStreamReader and passes almost every call straight to it, but presents elements
 * as if they had no namespace. getLocalName drops any prefix before a colon, getName rebuilds the
 * QName from the local part alone, and the namespace URI and prefix getters answer with an empty
 * string. RulesMessageHandler.getResponse puts it over a reader on the first element of the SOAP
 * body and hands it to a JAXB Unmarshaller, so element names are matched without namespaces.
 * Attribute names and namespaces pass through unchanged.
 */
package com.ibm.fci.ws;

import com.ibm.fci.CFMLogger;

import java.util.logging.Level;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A wrapper for XMLStreamReader. This StreamReader provides namespace-unaware
 * format for unmarshalling with JAXB. It is used by RulesMessageHandler
 * to handle getResponse().
 *
 */
public class RulesMessageStreamReader implements XMLStreamReader {

  public final static String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nSample Product PID 5900-A0H\n\nSample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n"; //$NON-NLS-1$

  /**
   * Uses the logger of RulesMessageHandler's package, so messages from both classes go to the same
   * logger.
   */
  private static CFMLogger logger = CFMLogger.getLogger(RulesMessageHandler.class.getPackage().getName());
  private final static String CLS = RulesMessageStreamReader.class.getSimpleName();
  /**
   * Read once, when the class loads, from the system property named after the package plus
   * ".debug"; only "on", in any case, turns it on, and it defaults to "off". Changing the property
   * later has no effect.
   */
  private final static boolean debugLogEnabled = "on".equalsIgnoreCase(System.getProperty(RulesMessageHandler.class.getPackage().getName() + ".debug", "off")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  
  /**
   * The reader every method delegates to; it is set once in the constructor and never replaced.
   */
  private XMLStreamReader r = null;

  /**
   * Creates RulesMessageStreamReader object that de-namespaces element and attribute names in XML stream reader.
   * @param sr XMLStreamReader
   * @throws XMLStreamException
   */
  public RulesMessageStreamReader(XMLStreamReader sr) throws XMLStreamException {
    // The reader is stored without a null check, so a null argument fails with a
    // NullPointerException on the first delegated call.
    r = sr;
  }

  /**
   * Closing this wrapper also closes the wrapped reader.
   */
  @Override
  public void close() throws XMLStreamException {
    r.close();
  }

  @Override
  public int getAttributeCount() {
    return r.getAttributeCount();
  }

  @Override
  public String getAttributeLocalName(int index) {
    return r.getAttributeLocalName(index);
  }

  @Override
  public QName getAttributeName(int index) {
    return r.getAttributeName(index);
  }

  @Override
  public String getAttributeNamespace(int index) {
    return r.getAttributeNamespace(index);
  }

  @Override
  public String getAttributePrefix(int index) {
    return r.getAttributePrefix(index);
  }

  @Override
  public String getAttributeType(int index) {
    return r.getAttributeType(index);
  }

  @Override
  public String getAttributeValue(int index) {
    return r.getAttributeValue(index);
  }

  @Override
  public String getAttributeValue(String namespaceURI, String localName) {
    return r.getAttributeValue(namespaceURI, localName);
  }

  @Override
  public String getCharacterEncodingScheme() {
    return r.getCharacterEncodingScheme();
  }

  @Override
  public String getElementText() throws XMLStreamException {
    return r.getElementText();
  }

  @Override
  public String getEncoding() {
    return r.getEncoding();
  }

  @Override
  public int getEventType() {
    return r.getEventType();
  }

  @Override
  public String getLocalName() {

    final String METHOD = "getLocalName"; //$NON-NLS-1$

    // Uses the wrapped reader's local name as the starting point; if that still holds a prefix,
    // the next steps remove it.
    String localName = r.getLocalName();
    // Only the first colon is looked for, so "ns2:tupleList" becomes "tupleList", while a name
    // with no colon is returned as it is.
    int colon = localName.indexOf(':');
    if ( colon >= 0 ) {
        localName = localName.substring(colon + 1);
    }
    
    if (debugLogEnabled) {
      logger.logp(Level.FINEST, CLS, METHOD, "localName = " + localName);
    }

    // Interning returns the shared String instance for this text, so a caller that compares names
    // by identity against literals still finds a match.
    return localName.intern();
    
  }

  @Override
  public Location getLocation() {
    return r.getLocation();
  }

  @Override
  public QName getName() {

    final String METHOD = "getName"; //$NON-NLS-1$

    QName qn = r.getName();
    QName newqn = new QName(qn.getLocalPart());
    if (debugLogEnabled) {
      logger.logp(Level.FINEST, CLS, METHOD, "QName = "+newqn.toString());
    }

    return newqn;

  }

  @Override
  public NamespaceContext getNamespaceContext() {
    return r.getNamespaceContext();
  }

  @Override
  public int getNamespaceCount() {
    return r.getNamespaceCount();
  }

  @Override
  public String getNamespacePrefix(int index) {
    // Every prefix and namespace URI getter returns an empty string, whatever index or prefix is
    // asked for. The wrapped reader is not consulted.
    return "";
  }

  @Override
  public String getNamespaceURI() {
    return "";
  }

  @Override
  public String getNamespaceURI(String prefix) {
    return "";
  }

  @Override
  public String getNamespaceURI(int index) {
    return "";
  }

  @Override
  public String getPIData() {
    return r.getPIData();
  }

  @Override
  public String getPITarget() {
    return r.getPITarget();
  }

  @Override
  public String getPrefix() {
    // An empty prefix keeps each element unqualified, in line with getName.
    return "";
  }

  @Override
  public Object getProperty(String name) throws IllegalArgumentException {
    return r.getProperty(name);
  }

  @Override
  public String getText() {
    return r.getText();
  }

  @Override
  public char[] getTextCharacters() {
    return r.getTextCharacters();
  }

  @Override
  public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException {
    return r.getTextCharacters(sourceStart, target, targetStart, length);
  }

  @Override
  public int getTextLength() {
    return r.getTextLength();
  }

  @Override
  public int getTextStart() {
    return r.getTextStart();
  }

  @Override
  public String getVersion() {
    return r.getVersion();
  }

  @Override
  public boolean hasName() {
    return r.hasName();
  }

  @Override
  public boolean hasNext() throws XMLStreamException {
    return r.hasNext();
  }

  @Override
  public boolean hasText() {
    return r.hasText();
  }

  @Override
  public boolean isAttributeSpecified(int index) {
    return r.isAttributeSpecified(index);
  }

  @Override
  public boolean isCharacters() {
    return r.isCharacters();
  }

  @Override
  public boolean isEndElement() {
    return r.isEndElement();
  }

  @Override
  public boolean isStandalone() {
    return r.isStandalone();
  }

  @Override
  public boolean isStartElement() {
    return r.isStartElement();
  }

  @Override
  public boolean isWhiteSpace() {
    return r.isWhiteSpace();
  }

  @Override
  public int next() throws XMLStreamException {
    return r.next();
  }

  @Override
  public int nextTag() throws XMLStreamException {
    return r.nextTag();
  }

  @Override
  public void require(int type, String namespaceURI, String localName) throws XMLStreamException {
    r.require(type, namespaceURI, localName);
  }

  @Override
  public boolean standaloneSet() {
    return r.standaloneSet();
  }

};
