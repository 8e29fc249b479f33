/*
 * Submits one SPSS job to a SOAP process management service and waits for its outcome.
 * executeSPSSJob builds each request as a DOM envelope (envelope, then bodyElement and append),
 * posts it with call, and reads each answer through the namespace-aware XPath helpers evaluate and
 * exists. The submit answer yields an execution id. The loop then asks for that execution's
 * details and sleeps the configured poll interval between calls. It stops when the state is
 * neither queued nor running, when a fault whose text is not CLUSTER_STARTED arrives, or when the
 * timeout passes. Every exception is logged and turned into a false result, so none reaches the
 * caller.
 */
package com.ibm.fci.spss.util;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.batch.spss.pojo.SPSSJob;
import com.ibm.fci.batch.spss.pojo.SPSSJobParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs one SPSS job through the SOAP process management service of the SPSS job server
 * ({@link SPSSInvokeProperties#getSPSSURL()}): submits the job with its parameters
 * (submitJobWithOptions, WS-Security user name token of the J2C alias), then polls its execution
 * (getExecutionDetails) every poll interval until it ends or the timeout passes.
 */
public class SPSSInvokeSOAP {

   private static final String CLS = SPSSInvokeSOAP.class.getName();
   private static final CFMLogger _logger =
      CFMLogger.getLogger(SPSSInvokeSOAP.class.getPackage().getName());

   /**
    * The soapenv prefix in the fault paths below is resolved by the NamespaceResolver that xpath()
    * installs; SOAPENV is used only when building requests.
    */
   private static final String SOAPENV = "soapenv";
   private static final String SOAPENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
   private static final String FAULT_CODE_PATH = "//soapenv:Fault/faultcode";
   private static final String FAULT_STRING_PATH = "//soapenv:Fault/faultstring";

   /** Execution states of a job that has not ended yet. */
   private static final String STATE_QUEUED = "QUEUED";
   private static final String STATE_RUNNING = "RUNNING";

   private final SPSSJob spssJob;

   /** Maximum run time of the job in seconds; 0 waits until the job ends. */
   private long timeout = 0L;

   public SPSSInvokeSOAP(SPSSJob spssJob) {
      this.spssJob = spssJob;
   }

   /**
    * The value is in seconds. Any value of 0 or less disables the limit, because the loop checks
    * it only when it is greater than 0.
    */
   public void setTimeout(long timeout) {
      this.timeout = timeout;
   }

   /**
    * Submits the job and waits for its end.
    *
    * @return true if the job server ran the job successfully, false if it could not be submitted,
    *         failed, or did not end within the timeout
    */
   public boolean executeSPSSJob() {
      final String METHOD_NAME = "executeSPSSJob";
      _logger.entering(CLS, METHOD_NAME, new Object[] { spssJob.getJobPath(), timeout });

      // Stays false on every path that leaves by an exception or by the timeout.
      boolean success = false;
      // The null check sits inside the try, so a missing URL takes the same logging and false
      // result as any other failure.
      URL url = SPSSInvokeProperties.INSTANCE.getSPSSURL();
      try {
         if (url == null) {
            throw new IOException("No valid SPSS process management URL");
         }
         // envelope uses index 0 as the user name and index 1 as the password, so the array needs
         // at least two entries.
         String[] userPass = SPSSInvokeProperties.INSTANCE.getSPSSUserPassToken();
         // Taken before submission, so the timeout also counts the submit call and every poll.
         long start = System.currentTimeMillis();

         Document response = call(url, submitRequest(userPass));
         // A string XPath on a path that matches nothing gives an empty string, so an empty id
         // means the answer carried no result; its fault is then reported.
         String executionId = evaluate(response, SPSSInvokeConstants.EXECUTION_ID_PATH);
         if (executionId.isEmpty()) {
            throw new IOException(faultMessage(response));
         }
         _logger.logp(Level.FINE, CLS, METHOD_NAME, "SPSS job {0} submitted as execution {1}",
            new Object[] { spssJob.getJobPath(), executionId });

         while (true) {
            response = call(url, executionDetailsRequest(userPass, executionId));
            // A null element means the answer holds no execution details. The fault text then
            // decides whether to poll again.
            Element details = (Element) xpath().evaluate(SPSSInvokeConstants.EXECUTION_DETAILS_PATH, response, XPathConstants.NODE);
            if (details != null) {
               // DOM getAttribute returns an empty string for a missing attribute. That value is
               // neither queued nor running, so the loop treats the execution as ended.
               String state = details.getAttribute(SPSSInvokeConstants.EXECUTION_STATE_TAG);
               if (!STATE_QUEUED.equals(state) && !STATE_RUNNING.equals(state)) {
                  // parseBoolean gives true only for "true", ignoring case, so a missing or other
                  // value counts as failure.
                  success = Boolean.parseBoolean(details.getAttribute(SPSSInvokeConstants.EXECUTION_SUCCESS_TAG));
                  if (!success) {
                     CFReason.SPSS_JOB_FAILURE.log(new Object[] { spssJob.getJobPath(), "execution " + executionId + " ended in state " + state },
                        _logger, CLS, METHOD_NAME);
                  }
                  break;
               }
            } else if (!SPSSInvokeConstants.CLUSTER_STARTED.equals(evaluate(response, FAULT_STRING_PATH))) {
               // Only "execution object not found yet" is waited out; any other fault ends the job.
               throw new IOException(faultMessage(response));
            }

            // With a timeout of 300, the loop stops at the first check after 300000 ms have passed
            // since start. Since the check comes before the sleep, the loop can run up to one poll
            // interval plus one call past the limit.
            if (timeout > 0L && System.currentTimeMillis() - start >= timeout * 1000L) {
               CFReason.SPSS_JOB_TIMEOUT.log(new Object[] { spssJob.getJobPath(), timeout }, _logger, CLS, METHOD_NAME);
               break;
            }
            // An interrupt during the sleep throws InterruptedException, which the catch below
            // handles.
            Thread.sleep(SPSSInvokeProperties.INSTANCE.getSPSSPollInterval());
         }
      } catch (Exception ex) {
         // The catch swallows the exception, so the interrupt flag is set again for the calling
         // thread to see.
         if (ex instanceof InterruptedException) {
            Thread.currentThread().interrupt();
         }
         CFReason.SPSS_JOB_FAILURE.log(new Object[] { spssJob.getJobPath(), ex.getLocalizedMessage() }, ex, _logger, CLS, METHOD_NAME);
      }

      _logger.exiting(CLS, METHOD_NAME, success);
      return success;
   }

   /**
    * The reason a response carries no result: the kind of SOAP fault and its text.
    */
   private String faultMessage(Document response) throws Exception {
      // The checks run in order. NOT_AUTHENTICATED is tested by fault code, then the two exception
      // elements anywhere in the answer, then SERVER by code. Any other code stays as the reason.
      // For example, a SERVER fault that contains an OBJECT_NOT_FOUND_EXCEPTION element reads "job
      // not found: <faultstring>".
      String faultCode = evaluate(response, FAULT_CODE_PATH);
      String reason = faultCode;
      if (SPSSInvokeConstants.NOT_AUTHENTICATED.equals(faultCode)) {
         reason = "not authenticated";
      } else if (exists(response, "//" + SPSSInvokeConstants.OBJECT_NOT_FOUND_EXCEPTION)) {
         reason = "job not found";
      } else if (exists(response, "//" + SPSSInvokeConstants.SCHEDULING_EXCEPTION)) {
         reason = "job could not be scheduled";
      } else if (SPSSInvokeConstants.SERVER.equals(faultCode)) {
         reason = "server error";
      }
      return reason + ": " + evaluate(response, FAULT_STRING_PATH);
   }

   private Document submitRequest(String[] userPass) throws Exception {
      Document doc = envelope(userPass);
      Element submit = bodyElement(doc, SPSSInvokeConstants.SUBMIT_JOB_WITH_OPTIONS_TAG);
      // Children are added in the order of the append calls: first the job location, then the
      // options holding the parameter values and the notification flag.
      append(doc, submit, SPSSInvokeConstants.REM_NS, SPSSInvokeConstants.REM, SPSSInvokeConstants.JOB_LOCATION_URI_TAG, spssJob.getJobPath());
      Element options = append(doc, submit, SPSSInvokeConstants.REM_NS, SPSSInvokeConstants.REM, SPSSInvokeConstants.JOB_OPTIONS_TAG, null);
      Element values = append(doc, options, SPSSInvokeConstants.PRMS_NS, SPSSInvokeConstants.PRMS, SPSSInvokeConstants.PARAMETER_VALUES_TAG, null);
      // One parameterValue element per job parameter, in list order, with name and value as
      // attributes; an empty list leaves parameterValues empty.
      for (SPSSJobParam param : spssJob.getJobParams()) {
         Element value = append(doc, values, SPSSInvokeConstants.PRMS_NS, SPSSInvokeConstants.PRMS, SPSSInvokeConstants.PARAMETER_VALUE_TAG, null);
         value.setAttribute(SPSSInvokeConstants.NAME_ATTRIBUTE_TAG, param.getParamKey());
         value.setAttribute(SPSSInvokeConstants.VALUE_ATTRIBUTE_TAG, param.getParamValue());
      }
      append(doc, options, SPSSInvokeConstants.PRMS_NS, SPSSInvokeConstants.PRMS, SPSSInvokeConstants.NOTIFICATION_ENABLED_TAG, SPSSInvokeConstants.ENABLED);
      return doc;
   }

   private Document executionDetailsRequest(String[] userPass, String executionId) throws Exception {
      Document doc = envelope(userPass);
      Element details = bodyElement(doc, SPSSInvokeConstants.GET_EXECUTION_DETAILS_TAG);
      append(doc, details, SPSSInvokeConstants.REM_NS, SPSSInvokeConstants.REM, SPSSInvokeConstants.EXECUTION_ID_TAG, executionId);
      // Sends the execution id and the fixed delivery type.
      append(doc, details, SPSSInvokeConstants.REM_NS, SPSSInvokeConstants.REM, SPSSInvokeConstants.DELIVERY_TYPE_TAG, SPSSInvokeConstants.DELIVERY_TYPE);
      return doc;
   }

   /**
    * A SOAP envelope whose header carries the user name token.
    */
   private Document envelope(String[] userPass) throws Exception {
      Document doc = newDocumentBuilderFactory().newDocumentBuilder().newDocument();
      Element envelope = doc.createElementNS(SOAPENV_NS, SOAPENV + ":Envelope");
      doc.appendChild(envelope);
      // The WS-Security header goes in before the Body, so the envelope's children come out as
      // Header and then Body.
      Element header = append(doc, envelope, SOAPENV_NS, SOAPENV, "Header", null);
      Element security = append(doc, header, SPSSInvokeConstants.WSSE_NS, SPSSInvokeConstants.WSSE, SPSSInvokeConstants.SECURITY_TAG, null);
      Element token = append(doc, security, SPSSInvokeConstants.WSSE_NS, SPSSInvokeConstants.WSSE, SPSSInvokeConstants.USERNAME_TOKEN_TAG, null);
      append(doc, token, SPSSInvokeConstants.WSSE_NS, SPSSInvokeConstants.WSSE, SPSSInvokeConstants.USERNAME_TAG, userPass[0]);
      append(doc, token, SPSSInvokeConstants.WSSE_NS, SPSSInvokeConstants.WSSE, SPSSInvokeConstants.PASSWORD_TAG, userPass[1]);
      append(doc, envelope, SOAPENV_NS, SOAPENV, "Body", null);
      return doc;
   }

   private Element bodyElement(Document doc, String operation) {
      // Depends on envelope having added the Body element; without it item(0) is null and append
      // fails on it.
      Element body = (Element) doc.getDocumentElement().getElementsByTagNameNS(SOAPENV_NS, "Body").item(0);
      return append(doc, body, SPSSInvokeConstants.REM_NS, SPSSInvokeConstants.REM, operation, null);
   }

   /**
    * Each element is added after the parent's existing children, so the order of calls decides the
    * document order. A null text leaves the element empty.
    */
   private Element append(Document doc, Element parent, String ns, String prefix, String name, String text) {
      Element element = doc.createElementNS(ns, prefix + ":" + name);
      if (text != null) {
         element.setTextContent(text);
      }
      parent.appendChild(element);
      return element;
   }

   /**
    * Posts a SOAP request and reads the answer, a fault (HTTP 500) included.
    */
   private Document call(URL url, Document request) throws Exception {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      // The default identity transformer serialises the DOM; for the XML output method its default
      // encoding is UTF-8, which matches the Content-Type header below.
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(request), new StreamResult(body));

      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      try {
         connection.setRequestMethod("POST");
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
         // Sends the SOAPAction header with an empty quoted value.
         connection.setRequestProperty("SOAPAction", "\"\"");
         try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toByteArray());
         }
         int status = connection.getResponseCode();
         // Fault answers usually come with HTTP 500, so for a status of 400 or above the error
         // stream is read so that the fault can be parsed. getErrorStream can return null when
         // there is no body, which gives the IOException below.
         InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
         if (in == null) {
            throw new IOException("HTTP " + status + " from " + url);
         }
         try {
            return newDocumentBuilderFactory().newDocumentBuilder().parse(in);
         } finally {
            in.close();
         }
      } finally {
         // Runs even when writing, reading or parsing throws.
         connection.disconnect();
      }
   }

   private static DocumentBuilderFactory newDocumentBuilderFactory() throws Exception {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Namespace awareness is needed for getElementsByTagNameNS in bodyElement and for the
      // prefixed XPath paths.
      factory.setNamespaceAware(true);
      // Secure processing makes the parser enforce its processing limits on the server's answers.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      return factory;
   }

   private static XPath xpath() {
      // A new XPath is made on every call, so no XPath object is shared between calls or threads.
      XPath xpath = XPathFactory.newInstance().newXPath();
      xpath.setNamespaceContext(new NamespaceResolver());
      return xpath;
   }

   private static String evaluate(Document doc, String path) throws Exception {
      // Trimmed, so surrounding whitespace never counts. A path that matches nothing gives an
      // empty string, not null.
      return xpath().evaluate(path, doc).trim();
   }

   private static boolean exists(Document doc, String path) throws Exception {
      // Looks up the first matching node only to test whether one exists.
      return xpath().evaluate(path, doc, XPathConstants.NODE) != null;
   }
}
