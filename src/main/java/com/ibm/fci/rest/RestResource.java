package com.ibm.fci.rest;

import com.ibm.fci.exceptions.ISSException;
import com.ibm.fci.logger.CommonLogger;
import com.ibm.fci.logger.ISSLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.UserTransaction;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Base of the REST resources of the platform services: JSON mapping, the no-cache setting of their
 * answers, the error answers and the administrator check.
 */
public abstract class RestResource {

	/** The role of the administrators. */
	public static final String ADMIN_ROLE = "admin";

	private static final ISSLogger logger = CommonLogger.singleton();

	/** Writes and reads the JSON bodies. */
	protected ObjectMapper jsonMapper = new ObjectMapper();

	/** Cache setting of every answer: the bodies depend on the caller. */
	protected CacheControl noCache = new CacheControl();

	public RestResource() {
		noCache.setNoCache(true);
		noCache.setNoStore(true);
	}

	/**
	 * Logs the exception and answers the status with the exception's messages (RestMessage list,
	 * JSON); for an exception without messages, one message with its text.
	 */
	protected Response handleException(ISSLogger logger, String methodName, Exception e, int status) {
		List<RestMessage> messages = new ArrayList<RestMessage>();
		if (e != null) {
			logger.exception(this, methodName, e);
			for (Throwable t = e; t != null && messages.isEmpty(); t = t.getCause()) {
				if (t instanceof ISSException) {
					messages.addAll(((ISSException) t).getMessages());
				}
			}
			if (messages.isEmpty()) {
				RestMessage message = new RestMessage();
				message.messageText = e.toString();
				message.i18nMessageText = message.messageText;
				messages.add(message);
			}
		}
		try {
			return Response.status(status).entity(jsonMapper.writeValueAsString(messages))
					.type(MediaType.APPLICATION_JSON_TYPE).cacheControl(noCache).build();
		} catch (IOException ioe) {
			logger.exception(this, methodName, ioe);
			return Response.status(status).cacheControl(noCache).build();
		}
	}

	/**
	 * Whether the caller has the administrator role.
	 */
	protected boolean isAdminUser(SecurityContext sc) {
		return sc != null && sc.isUserInRole(ADMIN_ROLE);
	}

	/**
	 * Rolls back the transaction if one was begun; ut may be null.
	 */
	protected void rollback(UserTransaction ut) {
		if (ut != null) {
			try {
				if (ut.getStatus() != Status.STATUS_NO_TRANSACTION) {
					ut.rollback();
				}
			} catch (Exception e) {
				logger.exception(this, "rollback", e);
			}
		}
	}
}
