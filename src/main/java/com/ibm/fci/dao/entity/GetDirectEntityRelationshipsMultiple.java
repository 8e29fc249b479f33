/*
 * Models the request for the entity resolver's direct relationships and handles the SOAP exchange
 * around it. A caller sets entityID, builds the SOAP 1.1 request with prepareSOAPMessage and picks
 * the port from a WebServicesClient with getPortQName. The reply then goes to parseResults, which
 * maps each related entity id to a local party id. toXMLString and toString only render the object
 * as text.
 */
package com.ibm.fci.dao.entity;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.WebServicesClient;
import com.ibm.fci.dao.utils.DAOException;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

/**
 * <p>
 * Request for the entity resolver's direct entity relationships, holding an entity ID and an optional depth.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "entityID", "depth" })
@XmlRootElement(name = "getDirectEntityRelationshipsMultiple")
public class GetDirectEntityRelationshipsMultiple {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\n" + "Example Insight Suite PID 5900-A0H\n\n"
            + "Example Insight Suite, Private PID 5737-E41\n\n" + "(C) Copyright Example Corp. 2017  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\n"
            + "disclosure restricted by GSA ADP Schedule Contract with\n" + "Example Corp.\n\n";

    // Service name, namespace and WSDL path are published as constants; none of the methods in
    // this class read them.
    public static final String SERVICENAME = "EntityResolver";

    public static final String TARGETNAMESPACE = "http://rr.eas.example/EntityResolver/";

    public static final String WSDL = "/easws/resources/wsdl/EntityResolver.wsdl";

    private static final String CLS = GetDirectEntityRelationshipsMultiple.class.getName();

    private static CFMLogger _logger = CFMLogger.getLogger(GetDirectEntityRelationshipsMultiple.class.getName());

    // JAXB marks entityID as required and depth as optional; propOrder places entityID before
    // depth in marshalled output.
    @XmlElement(name = "entityID", required = true)
    protected String entityID;
    @XmlElement(name = "depth", required = false)
    protected String depth;

    /**
     * Gets the value of the entityID property.
     */
    public String getEntityID() {
        return entityID;
    }

    /**
     * Sets the value of the entityID property.
     */
    public void setEntityID(String entityID) {
        this.entityID = entityID;
    }

    public String getDepth() {
        return depth;
    }

    public void setDepth(String depth) {
        this.depth = depth;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getSimpleName()).append("[").append("entityID=").append(this.getEntityID()).append(", depth=").append(this.getDepth()).append("]");
        return sb.toString();
    }

    // Marshals this object as a formatted UTF-8 fragment with no XML declaration, building a new
    // JAXBContext on each call. Any failure, including a JAXB setup error, is logged as a warning
    // and yields an empty string instead of an exception.
    public String toXMLString() {
        String methodName = "toXMLString";
        try {
            StringWriter sw = new StringWriter();
            JAXBContext jaxbc = JAXBContext.newInstance(this.getClass());
            Marshaller m = jaxbc.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            m.setProperty(Marshaller.JAXB_ENCODING, "utf-8");
            m.marshal(this, sw);
            return sw.toString();
        } catch (Exception e) {
            CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() }, e);
            cfe.log(_logger, Level.WARNING, CLS, methodName);
        }
        return "";
    }

    // Scans all ports and keeps the last one whose local part equals RelatingPort ignoring case,
    // so "relatingport" also matches; returns null when none match.
    public javax.xml.namespace.QName getPortQName(WebServicesClient wsclient) {
        javax.xml.namespace.QName portQName = null;
        javax.xml.namespace.QName[] portQNames = wsclient.getPortsQName();

        portQNames[0].getNamespaceURI();
        String name;
        for (int i = 0; i < portQNames.length; ++i) {
            name = portQNames[i].getLocalPart();
            if (name.equalsIgnoreCase("RelatingPort")) {
                portQName = portQNames[i];
            }
        }
        return portQName;
    }

    // Builds a SOAP 1.1 request whose body holds getDirectEntityRelationships, then
    // entityIdentifier, then entityID carrying this object's entityID; depth is not written into
    // the message. The element names are unqualified, and the ser prefix is only declared on the
    // envelope.
    public SOAPMessage prepareSOAPMessage() throws SOAPException {
        SOAPMessage soapRequest = MessageFactory.newInstance("SOAP 1.1 Protocol").createMessage();
        MimeHeaders headers = soapRequest.getMimeHeaders();
        headers.addHeader("Content-type", "text/xml;charset=utf-8");
        headers.addHeader("Accept", "text/xml");
        SOAPPart soapPart = soapRequest.getSOAPPart();
        SOAPEnvelope envelope = soapPart.getEnvelope();
        envelope.addNamespaceDeclaration("ser", "http://services/");
        QName apiQName = new QName("getDirectEntityRelationships");
        SOAPElement apiElement = soapRequest.getSOAPBody().addChildElement(apiQName);
        QName eIdName = new QName("entityIdentifier");
        SOAPElement identifierid = apiElement.addChildElement(eIdName);
        QName idname = new QName("entityID");
        SOAPElement entityid = identifierid.addChildElement(idname);
        entityid.addTextNode(this.entityID);
        return soapRequest;
    }

    // Walks the response body. For each body element named getDirectEntityRelationshipsResponse
    // (in any case), each relationshipPath child and each toEntityID inside it, the text is
    // converted to a Long and mapped to a local party id. Non-element nodes are skipped, ids keep
    // document order and duplicates are kept. A non-numeric id throws NumberFormatException.
    public List<Long> parseResults(SOAPMessage soapResponse) throws SOAPException, NumberFormatException, DAOException {
        List<Long> partyIds = new ArrayList<Long>();
        Iterator iterator = soapResponse.getSOAPBody().getChildElements();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (!(next instanceof SOAPBodyElement)) {
                continue;
            }
            SOAPBodyElement bodyElement = (SOAPBodyElement) next;
            String val = bodyElement.getLocalName();
            if (val.equalsIgnoreCase("getDirectEntityRelationshipsResponse")) {
                Iterator childiter = bodyElement.getChildElements(new QName("relationshipPath"));
                while (childiter.hasNext()) {
                    SOAPElement childelement = (SOAPElement) childiter.next();
                    Iterator entityidIter = childelement.getChildElements(new QName("toEntityID"));
                    while (entityidIter.hasNext()) {
                        SOAPElement entityidElement = (SOAPElement) entityidIter.next();
                        String entityId = entityidElement.getValue();
                        // Each id goes through ImplicitRelatedEntityDAO.getLocalPartyId; a
                        // DAOException from it propagates and ends the parse.
                        partyIds.add(ImplicitRelatedEntityDAO.getLocalPartyId(Long.valueOf(entityId)));
                    }
                }
            }
        }
        return partyIds;
    }
}
