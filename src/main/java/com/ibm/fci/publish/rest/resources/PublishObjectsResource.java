/*
 * Exposes a POST endpoint that checks a JSON body against PublishInputObjects and then puts the
 * unchanged text on the /FCI.PUBLISH.REQUEST JMS queue. publishObjects validates the body, picks
 * the status code and logs failures. sendMessage opens its own connection, session and producer
 * for each call, sends one text message and commits. On failure it rolls back, logs and rethrows
 * so publishObjects can map the exception to a status.
 */
package com.ibm.fci.publish.rest.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.JmsUtils;
import com.ibm.fci.common.util.QueueConnectionManager;
import com.ibm.fci.publish.pojo.PublishInputObjects;
import com.ibm.fci.rest.AbstractResource;

import io.swagger.annotations.Api;

import java.io.IOException;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.NamingException;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

/**
 * Resources
 */
@Api(hidden=true)
@Path("/")
public class PublishObjectsResource extends AbstractResource {
	 
	 @Context private SecurityContext sec;
	 @Context private HttpHeaders httpHeaders;
	 
	/**
	 * Passed as the source class name on every log call.
	 */
	private final static String CLS=PublishObjectsResource.class.getName(); 
	private final static String PKG=PublishObjectsResource.class.getPackage().getName();
	private final static CFMLogger _logger=CFMLogger.getLogger(PKG);
	
	public static final String COPYRIGHT="\n" + 
			"\n" + 
			"Licensed Materials - Property of Example Corp\n" + 
			"\n" + 
			"Sample Analytics Suite PID 5900-A0H\n" + 
			"\n" + 
			"Sample Analytics Suite, Private PID 5737-E41\n" + 
			"\n" + 
			"(C) Copyright Example Corp. 2017  All Rights Reserved\n" + 
			"\n" + 
			"US Government Users Restricted Rights - Use, duplication or\n" + 
			"disclosure restricted by GSA ADP Schedule Contract with\n" + 
			"Example Corp.\n" + 
			"\n";

	@POST
	@Path("/publish_objects")
	@Produces("application/json")
	@Consumes ({"application/json"})
	public int publishObjects(String jsonData) {
		final String methodName="publishObjects";
		_logger.entering(CLS, methodName, jsonData);
		// Starts at 500 so the JMS and generic failure paths, which never assign it, report a
		// server error.
		int httpStatus=500;
		javax.jms.Connection connection=null;
		try{
			ObjectMapper om = new ObjectMapper();
			 // The mapped object is discarded; the call only proves the JSON fits
			 // PublishInputObjects, and a failure skips sendMessage so invalid input is never
			 // queued.
			 om.readValue(jsonData, PublishInputObjects.class);
			 
			sendMessage(jsonData);
			
			// Reached only when validation and the send both succeed.
			httpStatus=200;
 		} catch (JsonParseException e) {
			// JsonParseException and JsonMappingException are IOException subclasses, so these
			// catches must come before the IOException one or Java rejects the code.
			httpStatus = 400;
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 400, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
		} catch (JsonMappingException e) {
			httpStatus = 400;
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 400, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
		} catch (IOException e) {
			httpStatus = 500;
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 500, CFReason.JSON_ERROR, new Object[] { 400 });
		} catch (NamingException e) {
			httpStatus = 500;
			// Raised when the queue lookup in sendMessage fails; it is logged with the queue name
			// rather than passed to throwException.
			CFException cfe = new CFException(CFReason.FAILED_TO_lOOKUP_QUEUE_JNDI,new Object[] { "/FCI.PUBLISH.REQUEST" },e);
			cfe.log(_logger, CLS, methodName);
			
		} catch (JMSException e) {
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR,new Object[] { e.getLocalizedMessage() },e);
			cfe.log(_logger, CLS, methodName);
	} catch (Exception e) {
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR,new Object[] { e.getLocalizedMessage() },e);
			cfe.log(_logger, CLS, methodName);
	} finally {
			JmsUtils.close(connection);
		}
		_logger.exiting(CLS, methodName,httpStatus);
		// The code is returned as the response body value rather than set as the HTTP status of
		// the response.
		return httpStatus;
	}

	/**
	 * Each call opens and closes its own connection, so no JMS state is shared between requests.
	 */
	private void sendMessage(String inputData) throws Exception {
		final String methodName = "sendMessage";
		Connection connection = null;
		Session session = null;
		MessageProducer producer = null;
	 
		try {
			 connection = QueueConnectionManager.createConnection();
			 session = QueueConnectionManager.createSession(connection);
			 // The queue lookup can throw NamingException, which publishObjects handles
			 // separately.
			 producer = session.createProducer(QueueConnectionManager.getQueue("/FCI.PUBLISH.REQUEST"));
			TextMessage message = session.createTextMessage(inputData);
			producer.send(message);
			 
			// Commit messages
			 QueueConnectionManager.commitSession(session);
		} catch(Exception e) {
			try {
				// Errors from the rollback are swallowed so that the original exception is the one
				// rethrown.
				QueueConnectionManager.rollbackSession(session);
			} catch (JMSException e1) {
				// do nothing
			}
			// The failure is logged here and rethrown to publishObjects.
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() },e, _logger, CLS, "sendMessage");
			// Rethrown so publishObjects can choose the status code from the exception type.
			throw e;
		} finally {
			// Resources are closed in the reverse order of their creation.
			JmsUtils.close(producer);
			JmsUtils.close(session);
			JmsUtils.close(connection);
		}
	}
 
}
