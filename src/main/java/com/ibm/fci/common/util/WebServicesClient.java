/*
 * Builds a SOAP client from a WSDL document and calls its ports in JAXB payload form or as whole
 * SOAP messages. Each constructor runs parseWSDLDefinition first, which reads the WSDL into
 * wsdlDefinition and settles serviceQName. It also fills typesTargetNS from the schema section.
 * Only then is the JAX-WS Service created, so that it uses the chosen service name.
 * getRequestQNameforPort then reads wsdlDefinition together with typesTargetNS. The two invoke
 * methods build a new Dispatch on wsdlService for each call and log the serialized request and
 * response at FINE.
 */
package com.ibm.fci.common.util;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.bind.JAXBContext;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPFaultException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * WebServicesClient represents a client for invoking Web services with either JAXB object or SOAP message format. 
 * Both 'Message' with PAYLOAD or MESSAGE mode can be exchanged with the Web service provider.
 * 
 */
public class WebServicesClient {
	// Identify this source code file.
	public static final String COPYRIGHT =
			"\n\n" +
					"Licensed Materials - Property of Exemplar\n" +
					"\n" +
					"Exemplar Financial Crimes Insight with Watson PID 5900-A0H\n" +
					"\n" +
					"Exemplar Financial Crimes Insight with Watson, Private PID 5737-E41\n" +
					"\n" +
					"(C) Copyright Exemplar Ltd. 2017, 2018  All Rights Reserved\n" +
					"\n" +
					"US Government Users Restricted Rights - Use, duplication or\n" +
					"disclosure restricted by GSA ADP Schedule Contract with\n" +
					"Exemplar Ltd.\n\n";

	/**
	 * Used as the logger name and as the source class in every log call.
	 */
	private static final String CLS = WebServicesClient.class.getName();
	// Properties for logging
	private static CFMLogger logger = CFMLogger.getLogger(CLS);

	/**
	 * Created at the end of each constructor; every Dispatch in the invoke methods comes from it.
	 */
	private Service wsdlService = null;
	/**
	 * Parsed WSDL, kept for the port, binding and operation lookups in getRequestQNameforPort.
	 */
	private Definition wsdlDefinition = null;
	/**
	 * Set only by parseWSDLDefinition, after it has checked that the WSDL defines this service.
	 */
	private QName serviceQName = null;
	
	/**
	 * Maps an unqualified schema name to its qualified name, e.g. "getQuote" in a schema with
	 * targetNamespace "urn:q" maps to {urn:q}getQuote; a name repeated in a later schema
	 * overwrites the earlier entry.
	 */
	private HashMap<String, QName> typesTargetNS = new HashMap<String, QName>();

	/**
	 * With no service name given, the first service the WSDL's services map yields is used, and a
	 * warning is logged if there are several.
	 */
	public WebServicesClient(URL wsdlURL) throws CFException {
		final String METHOD = "<constructor>"; //$NON-NLS-1$
		logger.entering(CLS, METHOD, new Object[] { wsdlURL });

		parseWSDLDefinition(wsdlURL.toExternalForm(), null);

		wsdlService = Service.create(wsdlURL, serviceQName);

		logger.exiting(CLS, METHOD);
	}
	
	public WebServicesClient(URL wsdlURL, QName serviceQName) throws CFException {
		final String METHOD = "<constructor>"; //$NON-NLS-1$
		logger.entering(CLS, METHOD, new Object[] { wsdlURL, serviceQName });

		parseWSDLDefinition(wsdlURL.toExternalForm(), serviceQName);

		wsdlService = Service.create(wsdlURL, this.serviceQName);

		logger.exiting(CLS, METHOD);
	}

	public WebServicesClient(String wsdlLocation, String targetNamespace, String serviceName) throws CFException {
		final String METHOD = "<constructor>"; //$NON-NLS-1$
		logger.entering(CLS, METHOD, new Object[] { wsdlLocation, targetNamespace, serviceName });

		// The location is parsed as a URL before the WSDL is read, so a malformed location fails
		// with CFException and nothing is fetched.
		URL wsdlURL = null;
		try {
			wsdlURL = new URL(wsdlLocation);
		} catch (MalformedURLException e) {
			throw new CFException(CFReason.UNKNOWN_ERROR, new String[] { e.getLocalizedMessage() }, e).log(logger,
					Level.SEVERE, CLS, METHOD);
		}

		parseWSDLDefinition(wsdlLocation, new QName(targetNamespace, serviceName));
		
		// Reads the field set by parseWSDLDefinition from targetNamespace and serviceName.
		wsdlService = Service.create(wsdlURL, serviceQName);

		logger.exiting(CLS, METHOD);
	}
	
	/**
	 * Reads the WSDL, picks the service and fills the type map, in that order, because the type
	 * extraction reads wsdlDefinition.
	 */
	private void parseWSDLDefinition(String wsdlLocation, QName serviceQName) throws CFException {
		final String METHOD = "parseWSDLDefinition"; //$NON-NLS-1$
		logger.entering(CLS, METHOD, new Object[] { wsdlLocation, serviceQName });

		try {
			final WSDLFactory wsdlFactory = WSDLFactory.newInstance();
			final WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
			wsdlDefinition = wsdlReader.readWSDL(wsdlLocation);
		} catch (WSDLException e) {
			throw new CFException(CFReason.UNKNOWN_ERROR, new String[] { e.getLocalizedMessage() }, e).log(logger,
					Level.SEVERE, CLS, METHOD);
		}

		// Keys are service QNames; an empty map aborts construction.
		Map services = wsdlDefinition.getServices();
		if (services.isEmpty()) {
			throw new CFException(CFReason.UNKNOWN_ERROR, new String[] { "No service is defined in WSDL." }) //$NON-NLS-1$
					.log(logger, Level.SEVERE, CLS, METHOD);
		}

		if (serviceQName == null) {
			// The choice depends only on the iteration order of the definition's services map.
			this.serviceQName = (QName) services.keySet().iterator().next();
			if (services.size() > 1) {
				String msg = String.format(
						"More than one service is defined in WSDL. The first service [%s] is used.", //$NON-NLS-1$
						this.serviceQName);
				CFReason.UNKNOWN_ERROR.log(new String[] { msg }, logger, Level.WARNING, CLS, METHOD);
			}
		} else {
			// An explicit name that the WSDL lacks is an error, not a fallback to the first
			// service.
			if (!services.containsKey(serviceQName)) {
				String msg = String.format("Service [%s] is not defined in WSDL.", serviceQName); //$NON-NLS-1$
				throw new CFException(CFReason.UNKNOWN_ERROR, new String[] { msg }).log(logger, Level.SEVERE, CLS,
						METHOD);
			}
			this.serviceQName = serviceQName;
		}
		

		// Failures here are logged inside the method and do not abort construction; the map may
		// then stay empty.
		extractTypesTargetNamespace();
		
		logger.exiting(CLS, METHOD);
	}

	/**
	 * Walks each XML Schema in the WSDL types section and records every element or complexType
	 * name with that schema's targetNamespace.
	 */
	@SuppressWarnings("unchecked")
	private void extractTypesTargetNamespace() throws CFException {
		final String METHOD = "extractTypesTargetNamespace"; //$NON-NLS-1$
		logger.entering(CLS, METHOD);

		// Selects every name attribute at any depth under the schema element, so nested local
		// elements are picked up as well as top-level ones.
		String query = ".//@name";
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xpath = xPathFactory.newXPath();			
		try {
			Types types = wsdlDefinition.getTypes();
			// The CFExceptions thrown in this try are caught at the end of the method and only
			// logged.
			if(types == null)
				throw new CFException(CFReason.UNKNOWN_ERROR, new String[] { "No type is defined in the WSDL." }); 
			
			List<ExtensibilityElement> exElementList = types.getExtensibilityElements();
			if(exElementList == null || exElementList.size() == 0)
				throw new CFException(CFReason.UNKNOWN_ERROR, new String[] { "No extensibility element is defined in the WSDL." }); 
			
			Iterator<ExtensibilityElement> typesIter = types.getExtensibilityElements().iterator();
			while (typesIter.hasNext()) {
				ExtensibilityElement element = typesIter.next();
				// Only want to extract from the XMLSchema section.
				if (element instanceof Schema) {
					Schema schema = (Schema) element;
					Element schemaElement = schema.getElement();
					String targetNamespace = schemaElement.getAttribute("targetNamespace");

					// Find all name=* attributes, which should all correspond 
					// to the <xsd:element name=*> or <xsd:complexType name=* > definition. 
					// Create the TypeName=>QName objects.							
					try {
						NodeList nodes = (NodeList) xpath.evaluate(query, schemaElement, XPathConstants.NODESET);
						  for (int i = 0; i < nodes.getLength(); i++) {
							  // Get the attribute name and its owner element. Extract the element name and its local type.
						      Attr attr = (Attr) nodes.item(i);
						      Element parent = attr.getOwnerElement();
						      // The local name ignores the prefix, so both xsd:element and
						      // xs:element match the test below.
						      String elementType = parent.getLocalName();
						      String name = parent.getAttribute("name");
						      if(parent == null)
						    	  continue;
						      // Only element and complexType owners count, compared ignoring case;
						      // name attributes on simpleType, attribute or group are skipped.
						      if(elementType.equalsIgnoreCase("element") || elementType.equalsIgnoreCase("complexType")) {
						    	  String msg = String.format("Type=%s, name=%s, targetNamespace=%s",elementType, name, targetNamespace);
						    	  logger.logp(Level.FINE, CLS, METHOD, msg);
						    	  // Assuming each type name and normal element name are unique.
						    	  typesTargetNS.put(name, new QName(targetNamespace, name));
						      }						        
						  }						 
					} catch (XPathExpressionException e) {
						// Rethrown as CFException so that the outer catch logs it like the other
						// failures.
						throw new CFException(CFReason.UNKNOWN_ERROR, new String[] { e.getLocalizedMessage() }, e);
					}					 
				}
			} // end for each XMLSchema				
		}
		catch(CFException cfe) {
			// Logs without rethrowing, so the caller carries on with whatever the map held so far.
			cfe.log(CLS, METHOD);
		}
		finally {
			// Runs on success and on failure, so the log always shows the map as it ended up.
			logger.logp(Level.FINE, CLS, METHOD, "Map of targetNamespace for types: " + typesTargetNS.toString());
			logger.exiting(CLS, METHOD);
		}
	}

	/**
	 * Copies the ports known to the JAX-WS service into an array, which is empty when the service
	 * has no ports.
	 */
	public QName[] getPortsQName() {
		final String METHOD = "getPortsQName"; //$NON-NLS-1$
		logger.entering(CLS, METHOD);

		final Iterator<QName> portsIter = wsdlService.getPorts();
		final LinkedList<QName> portsList = new LinkedList<QName>();
		while (portsIter.hasNext()) {
			portsList.add(portsIter.next());
		}

		logger.logp(Level.FINE, CLS, METHOD, "Ports: " + portsList.toString());
		logger.exiting(CLS, METHOD);

		return portsList.toArray(new QName[0]);
	}

	@SuppressWarnings("unchecked")
	public QName getRequestQNameforPort() {
		final String METHOD = "getRequestQNameforPort"; //$NON-NLS-1$
		logger.entering(CLS, METHOD);

		QName requestQName = null;
		// The port type is taken from the binding of the service's first port, and only the first
		// operation's input name is resolved. The result is null when there is no operation or
		// the name was not collected from the schemas.
		final javax.wsdl.Service wsdlSvc = wsdlDefinition.getService(serviceQName);
		final Port port = (Port) wsdlSvc.getPorts().values().iterator().next();
		final PortType portType = port.getBinding().getPortType();
		Iterator<Operation> opIter = portType.getOperations().iterator();
		if(opIter.hasNext()) {
		    Operation op = opIter.next();
		    // The WSDL input's name attribute is the lookup key, so a QName is found only when
		    // that name equals a recorded element or complexType name.
		    final String inputName = op.getInput().getName();
		    // Find the qualified input name from service definition.
		    requestQName = typesTargetNS.get(inputName);
		}
		final String msg = String.format("Request QName for Port [%s]: %s", portType.getQName(), requestQName);
		logger.logp(Level.FINE, CLS, METHOD, msg);
		
		logger.exiting(CLS, METHOD);
		return requestQName;
	}
	
	/**
	 * Returns the field itself, not a copy, so changes the caller makes also affect later
	 * getRequestQNameforPort results.
	 */
	public HashMap<String, QName> getQNameForElementType() throws XPathExpressionException {
		final String METHOD = "getQNameForElementType";
		logger.entering(CLS, METHOD);
		logger.fine(typesTargetNS.toString());
		logger.exiting(CLS, METHOD);
		return typesTargetNS;
	}
	
	/**
	 * Sends a JAXB object as the SOAP body payload and casts the unmarshalled reply to respClass.
	 */
	@SuppressWarnings("unchecked")
	public <T> T invoke(QName portQName, JAXBContext jctx, Object request, Class<T> respClass) throws CFException {
		final String METHOD = "invoke"; //$NON-NLS-1$
		logger.entering(CLS, METHOD, new Object[] { portQName, jctx, request, respClass.getName() });
		try {			
			final ByteArrayOutputStream osRequest = new ByteArrayOutputStream();
			// Marshalling for the log runs whether or not FINE is enabled, so a request jctx
			// cannot marshal fails here, before anything is sent.
			jctx.createMarshaller().marshal(request, osRequest);
			String requestMsg = String.format("JAXB Request: %s", osRequest.toString());
			logger.logp(Level.FINE, CLS, METHOD, requestMsg);
			
			// PAYLOAD mode: the runtime wraps the marshalled request in an envelope and returns
			// only the body content, unmarshalled through jctx.
			Dispatch<Object> disp =
					wsdlService.createDispatch(portQName, jctx, Service.Mode.PAYLOAD);
			
			Object o = disp.invoke(request);
			// A reply of another type raises ClassCastException, which the catch below wraps.
			final T response = respClass.cast(o);
			
			final ByteArrayOutputStream osResponse = new ByteArrayOutputStream();
			// The response is marshalled again only for logging; a failure here still turns the
			// call into a CFException.
			jctx.createMarshaller().marshal(response, osResponse);
			String responseMsg = String.format("JAXB Response: %s ", osResponse.toString());
			logger.logp(Level.FINE, CLS, METHOD, responseMsg);
						
			return response;			
		} catch (Exception e) {
			throw new CFException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() }, e)
			          .log(logger, CLS, METHOD);
		} finally {
			logger.exiting(CLS, METHOD);
		}	
	}
	
	/**
	 * Sends a complete SOAP envelope built by the caller, headers included, and returns the reply
	 * envelope unchanged.
	 */
	public SOAPMessage invoke(QName portQName, SOAPMessage soapRequest) throws CFException {
		final String METHOD = "invoke"; //$NON-NLS-1$
		logger.entering(CLS, METHOD, new Object[] { portQName, soapRequest });
		try {			
			final ByteArrayOutputStream osRequest = new ByteArrayOutputStream();
			// Writes the whole envelope, headers and attachments included, to the buffer for the
			// FINE log.
			soapRequest.writeTo(osRequest);	
			String requestMsg = String.format("SOAP Request: %s ", osRequest.toString());
			logger.logp(Level.FINE, CLS, METHOD, requestMsg);
						
			// MESSAGE mode: the request goes out as is and the runtime adds no envelope.
			Dispatch<SOAPMessage> disp =
					wsdlService.createDispatch(portQName, SOAPMessage.class, Service.Mode.MESSAGE);
			
			SOAPMessage soapResponse = disp.invoke(soapRequest);
			
			ByteArrayOutputStream osResponse = new ByteArrayOutputStream();
			// A null reply, as from a one-way operation, is returned as null and logged as an
			// empty string.
			if (soapResponse != null) {
				soapResponse.writeTo(osResponse);
			}
			String responseMsg = String.format("SOAP Response: %s ", osResponse.toString());
			logger.logp(Level.FINE, CLS, METHOD, responseMsg);
			
			return soapResponse;			
		}
		catch (Exception e)
		{
			// Built first so that the same exception is thrown whether or not the cause was a SOAP
			// fault.
			final CFException cfe = new CFException(CFReason.UNKNOWN_ERROR,
		            new Object[] { e.getLocalizedMessage() }, e);
			// For a SOAP fault, the fault element's string form is also logged as an error, in
			// addition to the CFException thrown below.
			if(e instanceof SOAPFaultException)
			{
				final SOAPFaultException sfe = (SOAPFaultException)e;
				final String msg = sfe.getFault().toString();
				CFReason.UNKNOWN_ERROR.log(new String[] {msg}, 
						logger, CLS, METHOD);
			}
			throw cfe;
		} finally {
			logger.exiting(CLS, METHOD);
		}	
	}
}
