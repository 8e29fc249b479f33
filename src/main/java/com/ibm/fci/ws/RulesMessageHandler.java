package com.ibm.fci.ws;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.message.Property;
import com.ibm.fci.common.util.WebServicesClient;
import com.ibm.fci.tuple.param.TupleList;
import com.ibm.fci.tuple.tupleschema.TupleListType;
import com.ibm.fci.tuple.tupleschema.TupleType;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Handles RulesMessagePayloadBase and TupleList[Type] in Property.
 *
 */
public class RulesMessageHandler {

  /**
   * The handlers in this class share one logger and the three XML factories below.
   */
  public final static String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nSample Product PID 5900-A0H\n\nSample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n"; //$NON-NLS-1$

  private static CFMLogger logger = CFMLogger.getLogger(RulesMessageHandler.class.getPackage().getName());
  private final static String clsName = RulesMessageHandler.class.getName();
  /**
   * Only getResponse uses this factory. It sets namespace awareness before each document is built.
   */
  private static DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
  private static XMLOutputFactory xmlOutFactory = XMLOutputFactory.newInstance();
  private static XMLInputFactory xmlInFactory = XMLInputFactory.newInstance();

  /**
   * List of handlers.
   * This list keeps a RulesMessageHandler per ruleset context.
   */
  protected static HashMap<String, RulesMessageHandler> handlerList = new HashMap<String, RulesMessageHandler>();

  /**
   * These three fields are set only by the constructor. One handler keeps the same WSDL and port
   * for its whole life.
   */
  private URL wsdlLocation = null;
  private WebServicesClient wsc = null;
  private QName portQName = null;
  
  /**
   * 
   * Constructs RulesMessageHandler from WSDL URL.
   * @param wsdlURL WSDL URL 
   * @throws CFException
   */
  protected RulesMessageHandler(URL wsdlURL) throws CFException {

    final String methodName = "<constructor>";

    wsdlLocation = wsdlURL;
    
    // Retrieve port at construction time.
    try {
      
      wsc = new WebServicesClient(wsdlLocation);
      // The port is resolved once here, so no later call to getResponse looks it up again. A WSDL
      // with no ports fails construction.
      QName portQNames[] = wsc.getPortsQName();
      if (portQNames==null || portQNames.length==0) {
        throw new CFException(CFReason.ODM_RULE_EXECUTION_ERROR, new String[]{wsdlLocation.getPath(), wsdlLocation.getHost(), "No port is defined in WSDL."});
      }
      // With several ports, the first one is used, and the warning is logged only at FINE.
      if (portQNames.length>1) {
        if (logger.isLoggable(Level.FINE)) {
          CFReason.ODM_RULE_EXECUTION_WARNING.log(new String[]{wsdlLocation.getPath(), wsdlLocation.getHost(), "More than one port is defined in WSDL. The first port is used."}, logger, Level.FINE, clsName, methodName);
        }
      }
      portQName = portQNames[0];
      if (logger.isLoggable(Level.FINER)) {          
        CFReason.ODM_RULE_EXECUTION_INFO.log(new String[]{wsdlLocation.getPath(), wsdlLocation.getHost(), "Port="+portQName}, logger, Level.FINER, clsName, methodName);
      }
      
    } catch (CFException cfe) {
      throw cfe.log(logger, clsName, methodName);
    } finally {
      logger.exiting(clsName, methodName);
    }
    
  }

  /**
   * Merges Rules result response into property list.
   * 
   * Merging is performed by the following steps.
   * <ol>
   *   <li>Get WSDL URL from provided rule engine URL and ruleset context
   *   <li>Find the RulesMessageHandler by the ruleset context
   *   <ul>
   *     <li>If the handler is not found there, create a new one and register it
   *   </ul>
   *   <li>Convert property list into a RulesMessagePayloadBase request
   *   <li>Invoke the rules web service and retrieve result response
   *   <li>Update the property list with the response
   * </ol>
   * 
   * @param resUrl Rule engine URL property
   * @param rulesetCtx Ruleset context
   * @param props Property list
   * @throws CFException
   */
  public static void mergeResponseToProps(String resUrl, String rulesetCtx, List<Property> props) throws CFException {
    
    final String methodName = "mergeResponseToProps";
    
    if (resUrl==null) {
      throw new CFException(CFReason.MISSING_ARG, new String[]{"resUrl"}).log(logger, Level.SEVERE, clsName, methodName); //$NON-NLS-1$
    }    
    if (rulesetCtx==null) {
      throw new CFException(CFReason.MISSING_ARG, new String[]{"rulesetCtx"}).log(logger, Level.SEVERE, clsName, methodName); //$NON-NLS-1$
    }    
    if (props==null) {
      throw new CFException(CFReason.MISSING_ARG, new String[]{"props"}).log(logger, Level.SEVERE, clsName, methodName); //$NON-NLS-1$
    }    

    logger.entering(clsName, methodName, new Object[]{resUrl, rulesetCtx, props});

    // The URL is built on every call, but only the first call for a ruleset context uses it. The
    // cache key is rulesetCtx alone, so a later call with the same context and a different resUrl
    // reuses the WSDL of the first handler.
    URL wsdlUrl = getWebServiceURL(resUrl, rulesetCtx);

    // Find a matching service handler by getting it from handlerList using
    // rulesetCtx as key. If not found, create a new handler and set it
    // to the rulesetCtx key.
    RulesMessageHandler handler = null;
    // The handler is built while the lock is held, so two callers can never create two handlers
    // for one context. If the constructor throws, nothing is stored, and the next call tries
    // again.
    synchronized(handlerList) {
      handler = handlerList.get(rulesetCtx);
      if (handler==null) {
        handler = new RulesMessageHandler(wsdlUrl);
        handlerList.put(rulesetCtx, handler);
      }
    }
    
    if (logger.isLoggable(Level.FINER)) {
      CFReason.ODM_RULE_EXECUTION_INFO.log(new String[]{wsdlUrl.getPath(), wsdlUrl.getHost(), "Property count="+props.size()}, logger, Level.FINER, clsName, methodName);      
    }
    
    // Create request from property list 
    RulesMessagePayloadBase req = handler.createRequestFromProps(props);

    // Invoke Rules WS operation and retrieve response
    RulesMessagePayloadBase resp = handler.getResponse(req);
    
    // Add response to property list
    handler.addResponseToProps(resp, props);
    
    logger.exiting(clsName, methodName);
    
  }
  
  /**
   * Creates WSDL URL from rule engine URL and ruleset context.
   * @param resUrl Rule engine URL property
   * @param rulesetCtx Ruleset context
   * @return WSDL URL
   * @throws CFException
   */
  protected static URL getWebServiceURL(String resUrl, String rulesetCtx) throws CFException {

    final String methodName = "getWebServiceURL";
    
    if (resUrl==null) {
      throw new CFException(CFReason.MISSING_ARG, new String[]{"resUrl"}).log(logger, Level.SEVERE, clsName, methodName); //$NON-NLS-1$
    }    
    if (rulesetCtx==null) {
      throw new CFException(CFReason.MISSING_ARG, new String[]{"rulesetCtx"}).log(logger, Level.SEVERE, clsName, methodName); //$NON-NLS-1$
    }    

    logger.entering(clsName, methodName, new Object[]{resUrl, rulesetCtx});

    // Get WSDL URL from resUrl
    // Drop "/res" part and add "/DecisionService/ws/{rulesetcontext}"
    String resUrlBase = resUrl;
    int resLoc = resUrl.indexOf("/res"); //$NON-NLS-1$
    if (resLoc>0) {
      resUrlBase = resUrl.substring(0, resLoc);
    }
    final String DECISION_SERVICE = "/DecisionService/ws"; //$NON-NLS-1$
    URI uri = UriBuilder.fromPath("{arg1}/{arg2}/{arg3}").buildFromEncoded(resUrlBase, DECISION_SERVICE, rulesetCtx).normalize(); //$NON-NLS-1$
    String wsdlString = uri.toString();
    
    // Remove trailing slash
    if (wsdlString.endsWith("/")) {
        wsdlString = wsdlString.substring(0, wsdlString.length() - 1);
    }
    
    // Add ?WSDL param
    wsdlString += "?WSDL"; //$NON-NLS-1$
    
    // A malformed result is reported together with the built string, so the log shows the exact
    // URL that was tried.
    try {
      return new URL(wsdlString);
    } catch (MalformedURLException e) {
      String msg = String.format("URL=%s", wsdlString); //$NON-NLS-1$
      throw new CFException(CFReason.ODM_RULE_EXECUTION_ERROR, new String[]{rulesetCtx, resUrl, msg}).log(logger, Level.SEVERE, clsName, methodName);
    } finally {
      logger.exiting(clsName, methodName);      
    }
    
  }
  
  /**
   * Converts property list into a RulesMessagePayloadBase request.
   * @param props Property list
   * @return RulesMessagePayloadBase request
   * @throws CFException
   */
  protected RulesMessagePayloadBase createRequestFromProps(List<Property> props) throws CFException {

    final String methodName = "createRequestFromProps";
    
    if (props==null) {
      throw new CFException(CFReason.MISSING_ARG, new String[]{"props"}).log(logger, Level.SEVERE, clsName, methodName); //$NON-NLS-1$
    }
    
    logger.entering(clsName, methodName, new Object[]{props.hashCode()});
    
    RulesMessagePayloadBase req = new RulesMessagePayloadBase();
    // The decision ID is the hash code of the list. addResponseToProps checks it again, so the
    // list must not change between building the request and merging the response.
    req.setDecisionID(String.valueOf(props.hashCode()));
    TupleListType tlt = new TupleListType();
    
    // An empty list is rejected. A list whose entries are all skipped below still sends a request
    // with an empty tuple list.
    if (props.isEmpty()) {
      throw new CFException(CFReason.ODM_RULE_EXECUTION_ERROR, new String[]{wsdlLocation.getPath(), wsdlLocation.getHost(), "Property list is empty."}).log(logger, Level.SEVERE, clsName, methodName);      
    }
    
    // Convert props to tuple list and add to request
    // Property types, values and forms are trimmed.
    // If property type, value or form is empty or blank or null, skip it for tuple list.
    
    Iterator<Property> iter = props.iterator();
    
    while (iter.hasNext()) {
      Property prop = iter.next();
      String propType = prop.getType();
      String propValue = prop.getValue();
      String propForm = prop.getForm();
      // A property is skipped if its type, value or form is null or blank. The trimmed values go
      // only into the tuple, and the Property itself is left as it was.
      if (propType==null || propValue==null || propForm==null) continue;
      propType = propType.trim();
      propValue = propValue.trim();
      propForm = propForm.trim();
      if (propType.isEmpty() || propValue.isEmpty() || propForm.isEmpty()) continue;
      TupleType tt = new TupleType();
      // Type maps to TTag, form to TType and value to TValue. addResponseToProps uses the reverse
      // mapping.
      tt.setTTag(propType);
      tt.setTType(propForm);
      tt.setTValue(propValue);
      tlt.getTList().add(tt);
    }
    
    TupleList tl = new TupleList();
    tl.setTupleList(tlt);
    req.setTupleList(tl);
    
    // The request XML is serialized on every call, even when FINEST logging is off.
    String requestMsg = String.format("Request: %s", req.toXMLString());
    if (logger.isLoggable(Level.FINEST)) {
      CFReason.ODM_RULE_EXECUTION_INFO.log(new String[]{wsdlLocation.getPath(), wsdlLocation.getHost(), requestMsg}, logger, Level.FINEST, clsName, methodName);
    }
    
    logger.exiting(clsName, methodName);
     
    return req;
    
  }
  
  /**
   * Invokes the rules web service operation.
   * @param request RulesMessagePayloadBase request for the operation
   * @return RulesMessagePayloadBase response of the operation
   * @throws CFException
   */
  protected RulesMessagePayloadBase getResponse(RulesMessagePayloadBase request) throws CFException {

    final String methodName = "getResponse";
    // This local name hides the static one and holds the runtime class name, so a subclass logs
    // under its own name.
    final String clsName = getClass().getName();
    
    if (request==null) {
      throw new CFException(CFReason.MISSING_ARG, new String[]{"request"}).log(logger, Level.SEVERE, clsName, methodName); //$NON-NLS-1$
    }

    logger.entering(clsName, methodName, new Object[]{request.toString()});
    
    RulesMessagePayloadBase response=null;
    
    try {
      
      QName requestQN = wsc.getRequestQNameforPort();
      
      // Create JAXB context of the generated JAXB artifacts
      JAXBContext jaxbc = JAXBContext.newInstance(RulesMessagePayloadBase.class);    
      
      // Create JAXBElement request object
      JAXBElement<RulesMessagePayloadBase> jaxbRequest = new JAXBElement<RulesMessagePayloadBase>(requestQN, RulesMessagePayloadBase.class, request);
      
      // Marshal the request into a DOM through an XMLStreamWriter that is wrapped
      // by a RulesMessageStreamWriter, then add the DOM to the body of a new SOAPMessage.
      DocumentBuilder docBuilder;
      synchronized (domFactory) {
        domFactory.setNamespaceAware(true);
        docBuilder = domFactory.newDocumentBuilder();
      }
      // The request is marshalled into a new empty DOM document, which then becomes the SOAP body
      // content.
      DOMResult domResult = new DOMResult(docBuilder.newDocument());
      XMLStreamWriter internalWriter = xmlOutFactory.createXMLStreamWriter(domResult);
      // The wrapper receives the element-type QName from the WSDL client, so the marshalled output
      // is written through that name rather than only through the JAXB defaults.
      RulesMessageStreamWriter customWriter = new RulesMessageStreamWriter(internalWriter, wsc.getQNameForElementType());
      Marshaller m = jaxbc.createMarshaller();
      m.marshal(jaxbRequest, customWriter);
      Document domRequest = (Document)domResult.getNode();
      SOAPMessage soapRequest = MessageFactory.newInstance().createMessage();
      // The whole marshalled document becomes the content of the SOAP body.
      soapRequest.getSOAPBody().addDocument(domRequest);

      // Invoke Web Services            
      SOAPMessage soapResponse = wsc.invoke(portQName, soapRequest);
      
      // Process the SOAP Response

      // Unmarshal the JAXB object from the SOAP body without namespaces:
      // (1) get SOAP body, (2) get first element as a DOM,
      // (3) create a DOMSource object to represent the DOM,
      // (4) create a XMLStreamReader from it, (5) wrap the reader by a
      // RulesMessageStreamReader object which drops namespaces, and
      // (6) finally pass the object to JAXB for unmarshaling to response.
      SOAPBody soapBody = soapResponse.getSOAPBody();
      // The payload is taken to be the first child element of the SOAP body.
      Node domResponse = soapBody.getFirstChild();
      while (domResponse!=null && domResponse.getNodeType()!=Node.ELEMENT_NODE) {
        domResponse = domResponse.getNextSibling();
      }
      DOMSource domSource = new DOMSource(domResponse);
      XMLStreamReader internalReader = xmlInFactory.createXMLStreamReader(domSource);
      RulesMessageStreamReader customReader = new RulesMessageStreamReader(internalReader);
      Unmarshaller u = jaxbc.createUnmarshaller();
      // Unmarshalling by declared type binds the element to RulesMessagePayloadBase whatever the
      // element's name is.
      JAXBElement<RulesMessagePayloadBase> jaxbResponse = u.unmarshal(customReader, RulesMessagePayloadBase.class);

      // Process response object and print it out
      response = jaxbResponse.getValue();

      String responseMsg = String.format("Response: %s", response.toXMLString());
      if (logger.isLoggable(Level.FINEST)) {
        CFReason.ODM_RULE_EXECUTION_INFO.log(new String[]{wsdlLocation.getPath(), wsdlLocation.getHost(), responseMsg}, logger, Level.FINEST, clsName, methodName);
      }
      
    } catch (Exception e) {
      // Every failure here, whether JAXB, StAX, SOAP or transport, is wrapped as
      // ODM_RULE_EXECUTION_ERROR with the original exception attached. The message text may be
      // null.
      throw new CFException(CFReason.ODM_RULE_EXECUTION_ERROR, new String[]{wsdlLocation.getPath(), wsdlLocation.getHost(), e.getMessage()}, e).log(logger, Level.SEVERE, clsName, methodName);
      
    } finally {
      logger.exiting(clsName, methodName);
    }

    return response;
    
  }
  
  /**
   * Adds or updates response to property list.
   * @param resp Response whose tuples are updated in or added to the property list
   * @param props Property list that was used for the request
   * @throws CFException
   */
  protected void addResponseToProps(RulesMessagePayloadBase resp, List<Property> props) throws CFException {
    final String methodName = "addResponseToProps";
    
    if (resp==null) {
      throw new CFException(CFReason.MISSING_ARG, new String[]{"resp"}).log(logger, Level.SEVERE, clsName, methodName); //$NON-NLS-1$
    }
    if (props==null) {
      throw new CFException(CFReason.MISSING_ARG, new String[]{"props"}).log(logger, Level.SEVERE, clsName, methodName); //$NON-NLS-1$
    }

    logger.entering(clsName, methodName, new Object[]{resp.toString(), props});
    
    if (props.isEmpty()) {
      throw new CFException(CFReason.ODM_RULE_EXECUTION_ERROR, new String[]{wsdlLocation.getPath(), wsdlLocation.getHost(), "Property list is empty."}).log(logger, Level.SEVERE, clsName, methodName);      
    }
    
    String decisionId = resp.getDecisionID();
    String hashCode = String.valueOf(props.hashCode());
    
    // The response is accepted only if it carries the hash code of this list. This is the same
    // value that createRequestFromProps set as the decision ID.
    if (decisionId.compareTo(hashCode)!=0) {
      throw new CFException(CFReason.ODM_RULE_EXECUTION_ERROR, new String[]{wsdlLocation.getPath(), wsdlLocation.getHost(), "Decision ID mismatch."}).log(logger, Level.SEVERE, clsName, methodName);            
    }
    
    TupleList tl = resp.getTupleList();
    if (tl==null) {
      throw new CFException(CFReason.ODM_RULE_EXECUTION_ERROR, new String[]{wsdlLocation.getPath(), wsdlLocation.getHost(), "Tuple list from response is null."}).log(logger, Level.SEVERE, clsName, methodName);                  
    }
    
    TupleListType tlt = tl.getTupleList();
    
    if (tlt==null) {
      throw new CFException(CFReason.ODM_RULE_EXECUTION_ERROR, new String[]{wsdlLocation.getPath(), wsdlLocation.getHost(), "Tuple list type from response is null."}).log(logger, Level.SEVERE, clsName, methodName);                  
    }
    
    List<TupleType> tlist = tlt.getTList();
    
    if (tlist==null) {
      throw new CFException(CFReason.ODM_RULE_EXECUTION_ERROR, new String[]{wsdlLocation.getPath(), wsdlLocation.getHost(), "List of Tuple type from response is null."}).log(logger, Level.SEVERE, clsName, methodName);                        
    }
    
    // Create hash map for property list for fast search
    Map<String, Property> propsMap = new HashMap<String, Property>();
    Iterator<Property> iter = props.iterator();
    while (iter.hasNext()) {
      Property prop = iter.next();
      propsMap.put(prop.getType(), prop);
    }
    
    // Add or update response to property list
    Iterator<TupleType> titer = tlist.iterator();
    while (titer.hasNext()) {
      TupleType tt = titer.next();
      String tupleTag = tt.getTTag();
      String msg="";
      // Only the value of an existing property is replaced, and its form is kept.
      if (propsMap.containsKey(tupleTag)) {
        msg = String.format("Updating property: %s=%s", tupleTag, tt.getTValue());
        Property prop = propsMap.get(tupleTag);
        prop.setValue(tt.getTValue());
      } else {
        msg = String.format("Adding property: %s=%s", tupleTag, tt.getTValue());
        Property prop = new Property();
        prop.setType(tt.getTTag());
        prop.setForm(tt.getTType());
        prop.setValue(tt.getTValue());
        // New properties are added to the caller's list and to the map. If a later tuple has the
        // same tag, it updates the property instead of adding it again.
        props.add(prop);
        propsMap.put(tupleTag, prop);
      }
      if (logger.isLoggable(Level.FINEST)) {
        CFReason.ODM_RULE_EXECUTION_INFO.log(new String[]{wsdlLocation.getPath(), wsdlLocation.getHost(), msg}, logger, Level.FINEST, clsName, methodName);
      }  
    }
    
    logger.exiting(clsName, methodName);
    
  }
  
  
}
