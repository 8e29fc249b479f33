/*
 * REST resource under /subscribe that stores subscription records through SubscribeDAO and starts,
 * stops and reports on running subscriptions through a SubscribeBeanInterface bean. That bean is
 * looked up again through JNDI on every control call. On create, the JSON body is parsed by
 * Jackson into a SubscribePOJO. verifyWithSideEffectsThrowIfError then checks it, resolves its
 * alert and event stereotypes to type ids and fills defaults, and the result is inserted and
 * echoed back. The control endpoints share one order: get the bean (503 if absent), confirm the id
 * exists in the DB (404), call the bean, then map its CFReason to 409, 404 or 200. Delete reuses
 * stopSubscribeById to stop a subscription the bean reports as running before removing the record.
 */
package com.ibm.fci.subscribe.rest.resources;

import static com.ibm.fci.CFReason.*;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.SubscribeBeanInterface;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.pojo.SubscribeAlertPOJO;
import com.ibm.fci.dao.config.pojo.SubscribePOJO;
import com.ibm.fci.dao.subscribe.SubscribeDAO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;
import com.ibm.fci.rest.annotations.InputClass;

import io.swagger.annotations.Api;

import java.util.List;
import java.util.logging.Level;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(hidden = true)
@Path("/subscribe")
public class SubscribeResource extends AbstractResource  {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Corp\n\nAcme Compliance Suite PID 5900-A0H\n\nAcme Compliance Suite, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";
	/**
	 * The logger is keyed by package name, while CLS is passed as the source class to every log
	 * and throwException call, so messages from this class can be told apart.
	 */
	private static final String PKG = SubscribeResource.class.getPackage().getName();
	private static final String CLS = SubscribeResource.class.getName();
	private static final CFMLogger logger = CFMLogger.getLogger(PKG);
	
	/**
	 * JNDI name of the subscriber bean. It is used for the lookup and is also the argument of
	 * every SUB_ERROR_SUB_RESOURCE_NOT_FOUND message, so a 503 reports exactly which name failed.
	 */
	private static String ejbLookupName = "java:module/SubscribeObjectsConsumer!com.ibm.fci.common.util.SubscribeBeanInterface";
	
	/**
	 * Only the three "already" reasons count as conflicts. Start and stop use this to answer 409
	 * instead of 404; for example, starting a subscription whose bean returns
	 * SUB_INFO_409_ALREADY_STARTED yields 409 Conflict.
	 */
	private boolean is409code(CFReason cfr) {
		return cfr == SUB_INFO_409_ALREADY_STARTED || cfr == SUB_INFO_409_ALREADY_EXITED || cfr == SUB_INFO_409_ALREADY_STOPPED;
	}
	
	/**
	 * Nothing is cached: each call builds a new InitialContext, looks up the name and narrows the
	 * stub to the interface. Any failure is printed to stdout and null is returned, and every
	 * caller checks for null and answers 503.
	 */
	private SubscribeBeanInterface  getSubscribeBeanInterface() {
		SubscribeBeanInterface subscribeBeanInstance = null;
		try {
			InitialContext ctx = new InitialContext();
			Object obj = ctx.lookup(ejbLookupName);
			subscribeBeanInstance =(SubscribeBeanInterface) PortableRemoteObject.narrow(obj, SubscribeBeanInterface.class);
		} catch (Exception e1) {
			System.out.println("Can't get Remote interface to SubscribeBeanInterface. Error: "+e1.toString());
		}
		return subscribeBeanInstance;
	}

	/**
	 * The record is read only to test whether it exists. methodName is passed through so that DAO
	 * failures are logged and reported under the calling endpoint's name, with status 500 and the
	 * id as the argument.
	 */
	private boolean isSubProvisioned(String methodName, Long sub_id) {
		SubscribePOJO sub = null;
		try {
			sub = SubscribeDAO.getBySubscribeId(sub_id);
		} catch (DAOException e) {
			SUB_ERROR_DAO_EX.log(new Object[] {sub_id}, e, logger, CLS, methodName);
			throwException(CLS, methodName, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					SUB_ERROR_DAO_EX, new Object[] {sub_id});
		} catch (DAOInputException e) {
			SUB_ERROR_DAO_INPUT_EX.log(new Object[] {sub_id}, e, logger, CLS, methodName);
			throwException(CLS, methodName, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					SUB_ERROR_DAO_INPUT_EX, new Object[] {sub_id});
		}

		// A null from getBySubscribeId means no row with that id.
		boolean b_ret =  (sub != null);
		logger.finest("Subscriber id="+sub_id+" exists in DB="+b_ret);
		return b_ret;
	}
	
	/**
	 * Validates a subscription and also mutates it. It fills alert_type_id and
	 * resulting_event_type_id on each alert from the lookup tables, and fills defaults for missing
	 * fields. Callers must therefore persist the object only after this returns, or the resolved
	 * ids and defaults are lost.
	 */
	private void verifyWithSideEffectsThrowIfError(SubscribePOJO sub)
	{
		final String method = "verifyWithSideEffectsThrowIfError";
		// A null body, as when the JSON text is "null", is reported as 400 with SUB_ERROR_FATAL.
		if( sub == null) {
			throwException(CLS, method, Response.Status.BAD_REQUEST.getStatusCode(),
					SUB_ERROR_FATAL, new Object[]{"null SubscriberPOJO"});
		}
		
		// The target must be non-null and non-empty; both null and "" give 400
		// SUB_ERROR_MISSING_CLASSNAME.
		if(sub.getSubscribe_target() == null || sub.getSubscribe_target().length() < 1) {
			throwException(CLS, method, Response.Status.BAD_REQUEST.getStatusCode(),
					SUB_ERROR_MISSING_CLASSNAME, new Object[]{""});
			
		}
		
		// Both lookup tables are loaded once, before the loop, so each alert is matched in memory
		// instead of costing a DAO call per alert.
		if(sub.getSubscribe_alerts().size() > 0) {
			// One generic message serves both the alert and the event failure. The specific bad
			// value appears only in the FINE log below.
			String err_msg = "unknown. One of the event or alert stereotype values is invalid";
			try {
				List<GenericTypePOJO> alert_list = GenericTypeDAO.getAll(StereotypeLookupType.ALERT_TYPE);
				List<GenericTypePOJO> event_list = GenericTypeDAO.getAll(StereotypeLookupType.EVENT_TYPE);
				for(SubscribeAlertPOJO al: sub.getSubscribe_alerts()) {
					// test alert
					String alert_stereotype = al.getAlert_stereotype();
					// Linear scan where the first equal stereotype wins. A null stereotype never
					// matches, so an alert without one is rejected.
					boolean bfound_alert = false;
					for(GenericTypePOJO gen: alert_list) {
						if(alert_stereotype != null && alert_stereotype.equals(gen.getStereotype())) {
							bfound_alert = true;
							// Copies the lookup row's id onto the alert; this is the side effect
							// the method name refers to.
							al.setAlert_type_id(gen.getId());
							break;
						}
					}
					// Rejection happens at the first unmatched alert, so alerts earlier in the
					// list have already had their ids set on the object.
					if(!bfound_alert) {
						// The guard keeps the full stereotype list from being built into a string
						// unless FINE logging is on.
						if(logger.isLoggable(Level.FINE))
							logger.fine("Alert stereotype \"" + alert_stereotype + "\" was not found in system alert list:" + makeStringListOfStereotypeValues(alert_list));
						throwException(CLS, method, Response.Status.BAD_REQUEST.getStatusCode(),
								SUB_ERROR_NO_MAPPING_FOUND, new Object[]{err_msg});
					}
					// test event
					String resevent_stereotype = al.getResulting_event_stereotype();
					// The resulting event is checked the same way as the alert, but against the
					// event-type table, setting resulting_event_type_id on a match.
					boolean bfound_resevent = false;
					for(GenericTypePOJO gen: event_list) {
						if(resevent_stereotype != null && resevent_stereotype.equals(gen.getStereotype())) {
							bfound_resevent = true;
							al.setResulting_event_type_id( gen.getId() );
							break;
						}
					}
					if(!bfound_resevent) {
						if(logger.isLoggable(Level.FINE))
							logger.fine("Event stereotype \"" + resevent_stereotype + "\" was not found in system event list:" + makeStringListOfStereotypeValues(event_list));
						throwException(CLS, method, Response.Status.BAD_REQUEST.getStatusCode(),
								SUB_ERROR_NO_MAPPING_FOUND, new Object[]{err_msg});
					}
				}
			} catch (DAOException e) {
				// A DAO failure while loading either lookup table is answered with status 400 and
				// reason INTERNAL_SERVER_ERROR, without the DAO detail.
				throwException(CLS, method, Response.Status.BAD_REQUEST.getStatusCode(),
						INTERNAL_SERVER_ERROR);
			}
		}
		
		// Defaults keep the stored record free of nulls. For example, {"subscribe_target":"X"}
		// leaves here with audit 1 and an empty description, init string and name.
		if(sub.getAudit() == null) {
			sub.setAudit(1);
		}
		
		if(sub.getDescription() == null) {
			sub.setDescription("");
		}
		if(sub.getInit_string() == null) {
			sub.setInit_string("");
		}
		if(sub.getName() == null) {
			sub.setName("");
		}
	}
	

    // Subscription

    /**
     * POST /subscribe
     * 
     * @param jsonData
     *            The input data
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @InputClass("SubscribePOJO")
    public String postSubscribe(String jsonData) {
        final String methodName = "postSubscribe";
        
        // The guard avoids formatting the raw request body into a log record unless FINER is
        // enabled.
        if (logger.isLoggable(Level.FINER)) {
        	logger.entering(CLS, "postSubscribe", jsonData);
        }
        
        String resp = "";
        try {
			ObjectMapper mapper = new ObjectMapper();
			// Malformed JSON raises JsonParseException; well-formed JSON that does not fit
			// SubscribePOJO raises JsonMappingException. Both are answered as 400 JSON_ERROR
			// below.
			SubscribePOJO  lu = mapper.readValue(jsonData, SubscribePOJO .class);
			
		    // verify subscriber
			verifyWithSideEffectsThrowIfError(lu);
			// Insert runs only after verification has set the type ids and defaults. The object
			// insert returns, not the request object, is what gets serialized back.
			lu = SubscribeDAO.insert(lu);
			resp = mapper.writeValueAsString(lu);
        } catch (JsonParseException e) {
			// The parser's message is both logged and returned as the error argument, so the
			// client sees where the JSON failed.
			JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, logger, CLS, "postSubscribe");
			throwException(CLS, "postSubscribe", Response.Status.BAD_REQUEST.getStatusCode(),
					JSON_ERROR, new Object[]{e.getLocalizedMessage()});
		} catch (JsonMappingException e) {
			JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, logger, CLS, "postSubscribe");
			throwException(CLS, "postSubscribe", Response.Status.BAD_REQUEST.getStatusCode(),
					JSON_ERROR, new Object[]{e.getLocalizedMessage()});
		} catch (DAOInputException e) {
			// DAO exceptions carry their own CFReason and arguments, and these are forwarded
			// unchanged with status 400.
			throwException(CLS, "postSubscribe", Response.Status.BAD_REQUEST.getStatusCode(),
					e.getReason(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, "postSubscribe", Response.Status.BAD_REQUEST.getStatusCode(),
					e.getReason(), e.getArgs());
		} catch(RestException e) {
			// A RestException raised inside the try, with its status already chosen, is rethrown
			// as is so the catch-all below does not replace it with 500.
			throw e;
		}
		catch (Exception e) {
			// Any other failure is logged with its stack trace and answered as a bare 500 that
			// carries no detail.
			UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, "postSubscribe");
			throwException(CLS, "postSubscribe", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					INTERNAL_SERVER_ERROR);
		}
        
        if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "postSubscribe", resp);
		}
        return resp;
    }

    /**
     * PUT /subscribe
     * 
     * @param jsonData
     *            The input data
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @InputClass("SubscribePOJO")
    public String putSubscribe(String jsonData) {
        final String methodName = "putSubscribe";

        if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "putSubscribe", jsonData);
		}
        String resp = "";
        try {
			ObjectMapper mapper = new ObjectMapper();
			// Unlike POST, verification below runs only when the alert list is non-empty. A PUT
			// without alerts therefore reaches update with no target check and no defaults filled.
			SubscribePOJO lu = mapper.readValue(jsonData, SubscribePOJO .class);
			
		    // verify subscriber
			if(lu.getSubscribe_alerts().size() > 0) // verify only if there are alerts
				verifyWithSideEffectsThrowIfError(lu);
			// update signals failure by returning null rather than throwing; the branch below
			// handles that case.
			SubscribePOJO lu2 = SubscribeDAO.update(lu);
			if(lu2 == null) {
			    // update failed: delete the subscription, 404 if that fails too
			    if(SubscribeDAO.delete(lu.getSubscribe_id()) == false)
	    			throwException(CLS, methodName, Response.Status.NOT_FOUND.getStatusCode(),
	    					SUB_ERROR_404_SUB_ID_NOT_FOUND, new String[] {"" +  lu.getSubscribe_id()});
			}
			// The request object as verified is serialized, not lu2. When update returned null and
			// the delete succeeded, the response still echoes the input.
			resp = mapper.writeValueAsString(lu);
        } catch (JsonParseException e) {
			JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, logger, CLS, "putSubscribe");
			throwException(CLS, "putSubscribe", Response.Status.BAD_REQUEST.getStatusCode(), JSON_ERROR,
					new Object[]{e.getLocalizedMessage()});
		} catch (JsonMappingException e) {
			JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, logger, CLS, "putSubscribe");
			throwException(CLS, "putSubscribe", Response.Status.BAD_REQUEST.getStatusCode(), JSON_ERROR,
					new Object[]{e.getLocalizedMessage()});
		} catch (DAOInputException e) {
			throwException(CLS, "putSubscribe", Response.Status.BAD_REQUEST.getStatusCode(),
					e.getReason(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, "putSubscribe", Response.Status.BAD_REQUEST.getStatusCode(),
					e.getReason(), e.getArgs());
		} catch(RestException e) {
			throw e;
		}
		catch (Exception e) {
			UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, "putSubscribe");
			throwException(CLS, "putSubscribe", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					INTERNAL_SERVER_ERROR);
		}

        if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "putSubscribe", resp);
		}
        return resp;
    }

    /**
     * GET /subscribe
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String getAllSubscribe() {
        final String methodName = "getAllSubscribe";

        if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "getAllSubscribe");
		}
        String result = "";

        try {
			ObjectMapper mapper = new ObjectMapper();
			// Every stored subscription is read and serialized as one JSON array; with no rows
			// Jackson writes "[]".
			List<SubscribePOJO> elements =  SubscribeDAO.getAllSubscriptions();
			ObjectWriter writer = mapper.writer();
			// JSON errors here can only come from serialization, yet they are still reported as
			// 400 JSON_ERROR by the handlers below.
			result = writer.writeValueAsString(elements);
		} catch (JsonParseException e) {
			JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, logger, CLS, "getAllSubscribe");
			throwException(CLS, "getAllSubscribe", Response.Status.BAD_REQUEST.getStatusCode(),
					JSON_ERROR, new Object[]{e.getLocalizedMessage()});
		} catch (JsonMappingException e) {
			JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, logger, CLS, "getAllSubscribe");
			throwException(CLS, "getAllSubscribe", Response.Status.BAD_REQUEST.getStatusCode(),
					JSON_ERROR, new Object[]{e.getLocalizedMessage()});
		} catch (DAOInputException e) {
			throwException(CLS, "getAllSubscribe", Response.Status.BAD_REQUEST.getStatusCode(),
					e.getReason(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, "getAllSubscribe", Response.Status.BAD_REQUEST.getStatusCode(),
					e.getReason(), e.getArgs());
		} catch(RestException e) {
			throw e;
		}
		catch (Exception e) {
			UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, "getAllSubscribe");
			throwException(CLS, "getAllSubscribe", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					INTERNAL_SERVER_ERROR);
		}
		return result;
    }

    /**
     * GET /subscribe/{id}
     * 
     * @param id
     *            The ID of the input
     */
    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getSubscribeById(@PathParam("id") long id) {
        final String methodName = "getSubscribeById";

        if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "getSubscribeById", id);
		}
        String result = "";
        try {
			ObjectMapper mapper = new ObjectMapper();
			// A missing id gives 404 with the id as a string argument, not an empty body.
			SubscribePOJO element = SubscribeDAO.getBySubscribeId(id);
			if(element == null)
    			throwException(CLS, methodName, Response.Status.NOT_FOUND.getStatusCode(),
    					SUB_ERROR_404_SUB_ID_NOT_FOUND, new String[] {"" +  id});
			ObjectWriter writer = mapper.writer();
			result = writer.writeValueAsString(element);
		} catch (JsonParseException e) {
			JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, logger, CLS, "getSubscribeById");
			throwException(CLS, "getSubscribeById", Response.Status.BAD_REQUEST.getStatusCode(),
					JSON_ERROR, new Object[]{e.getLocalizedMessage()});
		} catch (JsonMappingException e) {
			JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, logger, CLS, "getSubscribeById");
			throwException(CLS, "getSubscribeById", Response.Status.BAD_REQUEST.getStatusCode(),
					JSON_ERROR, new Object[]{e.getLocalizedMessage()});
		} catch (DAOInputException e) {
			throwException(CLS, "getSubscribeById", Response.Status.BAD_REQUEST.getStatusCode(),
					e.getReason(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, "getSubscribeById", Response.Status.BAD_REQUEST.getStatusCode(),
					e.getReason(), e.getArgs());
		} catch(RestException e) {
			throw e;
		}
		catch (Exception e) {
			UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, "getSubscribeById");
			throwException(CLS, "getSubscribeById", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					INTERNAL_SERVER_ERROR);
		}

		return result;
    }

    /**
     * DELETE /subscribe/{id}
     * 
     * @param id
     *            The ID of the subscriber
     */
    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteSubscribeById(@PathParam("id") long id) {
        final String methodName = "deleteSubscribeById";

        if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "deleteSubscribeById", id);
		}
        // The bean is looked up before anything else, so a missing bean answers 503 even for an id
        // that does not exist.
        SubscribeBeanInterface subscribeBeanInstance =  getSubscribeBeanInterface();

        try {
        	// Whether the lookup returned null or the check itself threw, the answer is the same
        	// 503 with the JNDI name as its argument.
        	if(subscribeBeanInstance == null) {
        		Object[] args = new Object[] {ejbLookupName};
				CFReason.SUB_ERROR_SUB_RESOURCE_NOT_FOUND.log(args, logger, CLS, "deleteSubscribeById");
				throwException(CLS, "deleteSubscribeById", Response.Status.SERVICE_UNAVAILABLE.getStatusCode(),
						SUB_ERROR_SUB_RESOURCE_NOT_FOUND, args);
        	}
		} catch (Exception e1) {
			Object[] args = new Object[] {ejbLookupName};
			CFReason.SUB_ERROR_SUB_RESOURCE_NOT_FOUND.log(args, logger, CLS, "deleteSubscribeById");
			throwException(CLS, "deleteSubscribeById", Response.Status.SERVICE_UNAVAILABLE.getStatusCode(),
					SUB_ERROR_SUB_RESOURCE_NOT_FOUND, args);
		}

        try {
        	// A missing id answers 404 before the bean is asked about the subscription.
        	if(!isSubProvisioned("deleteSubscribeById", id)) {
				logger.fine("No subscriber id="+id+" found in DB.");
        		throwException(CLS, "deleteSubscribeById", Response.Status.NOT_FOUND.getStatusCode(),
        				SUB_ERROR_404_SUB_ID_NOT_FOUND, new Object[] {id});
        	}

			// Stereotype "0" from the bean is taken to mean the subscription may still be running.
			// stopSubscribeById is then called as a plain method, so it repeats the bean lookup
			// and the DB check. Any RestException it raises, such as a 409, passes through the
			// handler below and ends the request before the record is deleted.
			GenericTypePOJO status = subscribeBeanInstance.getStatus(id);
			if(status != null && "0".equals(status.getStereotype())) { // if the system think its still running, try and stop it. we know its in the DB.
				stopSubscribeById(id);// the returned response is not used
			}
			
			// delete returns false when no row was removed, which is answered as 404.
			if(SubscribeDAO.delete(id) == false) 
    			throwException(CLS, methodName, Response.Status.NOT_FOUND.getStatusCode(),
    					SUB_ERROR_404_SUB_ID_NOT_FOUND, new String[] {"" +  id});
			
		} catch(DAOInputException e) {
			throwException(CLS, "deleteSubscribeById", Response.Status.BAD_REQUEST.getStatusCode(),
					e.getReason(), e.getArgs());
		} catch(DAOException e) {
			throwException(CLS, "deleteSubscribeById", Response.Status.BAD_REQUEST.getStatusCode(),
					e.getReason(), e.getArgs());
		} catch(RestException e) {
			throw e;
		}
		catch (Exception e) {
			UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, "deleteSubscribeById");
			throwException(CLS, "deleteSubscribeById", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					INTERNAL_SERVER_ERROR);
		}
		// Success returns 200 with an empty body rather than the deleted record.
		return Response.ok().build();
    }
    
    /**
     * DELETE /subscribe/control/{id}
     * 
     * @param id
     *            The ID of the subscriber
     */
    @DELETE
    @Path("/control/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response stopSubscribeById(@PathParam("id") Long id) {
        // This endpoint has no DAO catch clauses because isSubProvisioned reports DAO failures
        // itself, as 500.
        final String methodName = "stopSubscribeById";

        if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "stopSubscribeById", id);
		}
    	
    	// stop/kill this guy
        SubscribeBeanInterface subscribeBeanInstance =  getSubscribeBeanInterface();
        
        try {
        	if(subscribeBeanInstance == null) {
        		Object[] args = new Object[] {ejbLookupName};
				CFReason.SUB_ERROR_SUB_RESOURCE_NOT_FOUND.log(args, logger, CLS, "stopSubscribeById");
				throwException(CLS, "stopSubscribeById", Response.Status.SERVICE_UNAVAILABLE.getStatusCode(),
						SUB_ERROR_SUB_RESOURCE_NOT_FOUND, args);
        	}
		} catch (Exception e1) {
			Object[] args = new Object[] {ejbLookupName};
			CFReason.SUB_ERROR_SUB_RESOURCE_NOT_FOUND.log(args, logger, CLS, "stopSubscribeById");
			throwException(CLS, "stopSubscribeById", Response.Status.SERVICE_UNAVAILABLE.getStatusCode(),
					SUB_ERROR_SUB_RESOURCE_NOT_FOUND, args);
		}

        try {
        	// The DB check comes first, so an unknown id answers 404 before the bean is asked to
        	// stop anything.
        	if(!isSubProvisioned("stopSubscribeById", id)) {
				logger.fine("No subscriber id="+id+" found in DB.");
        		throwException(CLS, "stopSubscribeById", Response.Status.NOT_FOUND.getStatusCode(),
        				SUB_ERROR_404_SUB_ID_NOT_FOUND, new Object[]{id});
        	}
        	// The bean's CFReason decides the answer. SUB_OK gives 200, the three "already"
        	// reasons give 409, and any other reason gives 404 carrying that reason; for example,
        	// stopping an already stopped subscription yields 409 with
        	// SUB_INFO_409_ALREADY_STOPPED.
        	CFReason cfr = subscribeBeanInstance.stopSubscriber(id);
        	if(is409code(cfr)) {
        		throwException(CLS, "stopSubscribeById", Response.Status.CONFLICT.getStatusCode(), cfr, new Object[]{id});
        	}
        	else if(cfr != SUB_OK) {
        		throwException(CLS, "stopSubscribeById", Response.Status.NOT_FOUND.getStatusCode(), cfr, new Object[]{id});
        	}
		} catch(RestException e) {
			throw e;
		}
		catch (Exception e) {
			UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, "stopSubscribeById");
			throwException(CLS, "stopSubscribeById", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					INTERNAL_SERVER_ERROR);
		}
		return Response.ok().build();
    }

    /**
     * POST /subscribe/control/{id}
     * 
     * @param id
     *            The ID of the input
     */
    @POST
    @Path("/control/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response startSubscribeById(@PathParam("id") Long id) {
        final String methodName = "startSubscribeById";
        if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "startSubscribeById", id);
		}

        SubscribeBeanInterface subscribeBeanInstance =  getSubscribeBeanInterface();
        // start this guy
                
        try {
        	if(subscribeBeanInstance == null) {
        		Object[] args = new Object[] {ejbLookupName};
				CFReason.SUB_ERROR_SUB_RESOURCE_NOT_FOUND.log(args, logger, CLS, "startSubscribeById");
				throwException(CLS, "startSubscribeById", Response.Status.SERVICE_UNAVAILABLE.getStatusCode(),
						SUB_ERROR_SUB_RESOURCE_NOT_FOUND, args);
			}
		} catch(Exception e) {
			Object[] args = new Object[] {ejbLookupName};
			CFReason.SUB_ERROR_SUB_RESOURCE_NOT_FOUND.log(args, logger, CLS, "startSubscribeById");
			throwException(CLS, "startSubscribeById", Response.Status.SERVICE_UNAVAILABLE.getStatusCode(),
					SUB_ERROR_SUB_RESOURCE_NOT_FOUND, args);
		}
        
        try {
        	// As with stop, the DB check comes first, so an unknown id answers 404 before the bean
        	// is asked to start anything.
        	if(!isSubProvisioned("startSubscribeById", id)) {
				logger.fine("No subscriber id="+id+" found in DB.");
        		throwException(CLS, "startSubscribeById", Response.Status.NOT_FOUND.getStatusCode(),
        				SUB_ERROR_404_SUB_ID_NOT_FOUND, new Object[] {id});
        	}
        	
        	// Start maps the bean's CFReason the same way stop does: SUB_OK gives 200, the
        	// "already" reasons give 409, and anything else gives 404.
        	CFReason cfr = subscribeBeanInstance.startSubscriber(id);
        	if(is409code(cfr)) {
        		throwException(CLS, "startSubscribeById", Response.Status.CONFLICT.getStatusCode(), cfr, new Object[]{id});
        	}
        	else if(SUB_OK != cfr) {
        		throwException(CLS, "startSubscribeById", Response.Status.NOT_FOUND.getStatusCode(), cfr, new Object[]{id});						
			}
		} catch(RestException e) {
			throw e;
		}
		catch (Exception e) {
			UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, "startSubscribeById");
			throwException(CLS, "startSubscribeById", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					INTERNAL_SERVER_ERROR);
		}

		return Response.ok().build();
    }

    /**
     * GET /subscribe/status/{id}
     * 
     * @param id
     *            The ID of the input
     */
    @GET
    @Path("/status/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getStatusById(@PathParam("id") Long id) {
        final String methodName = "getStatusById";
        if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "getStatusById", id);
		}

        String result = "";
		
		// Unlike start and stop, status asks the bean first and consults the DB only when the bean
		// has no status for the id.
		SubscribeBeanInterface subscribeBeanInstance =  getSubscribeBeanInterface();
        
        try {
        	if(subscribeBeanInstance == null) {
        		Object[] args = new Object[] {ejbLookupName};
				CFReason.SUB_ERROR_SUB_RESOURCE_NOT_FOUND.log(args, logger, CLS, "getStatusById");
				throwException(CLS, "getStatusById", Response.Status.SERVICE_UNAVAILABLE.getStatusCode(),
						SUB_ERROR_SUB_RESOURCE_NOT_FOUND, args);
			}
		} catch(Exception e) {
			Object[] args = new Object[] {ejbLookupName};
			CFReason.SUB_ERROR_SUB_RESOURCE_NOT_FOUND.log(args, logger, CLS, "getStatusById");
			throwException(CLS, "getStatusById", Response.Status.SERVICE_UNAVAILABLE.getStatusCode(),
					SUB_ERROR_SUB_RESOURCE_NOT_FOUND, args);
		}
        
        try {
			// A non-null status from the bean is returned as is, serialized as a GenericTypePOJO.
			GenericTypePOJO status = subscribeBeanInstance.getStatus(id);
			if(status != null) {
    			ObjectMapper mapper = new ObjectMapper();
    			ObjectWriter writer = mapper.writer();
    			result = writer.writeValueAsString(status);
			}
			else {
				// try db: if we find it
				SubscribePOJO sub = null;
				try {
					// In this fallback, DAO failures are answered as 404 with the id, whereas
					// isSubProvisioned reports them as 500.
					sub = SubscribeDAO.getBySubscribeId(id);
				} catch (DAOException e) {
					throwException(CLS, "getStatusById", Response.Status.NOT_FOUND.getStatusCode(),
		    				SUB_ERROR_DAO_EX, new String[] {"id=" + id});
				} catch (DAOInputException e) {
					throwException(CLS, "getStatusById", Response.Status.NOT_FOUND.getStatusCode(),
		    				SUB_ERROR_DAO_INPUT_EX, new String[] {"id=" + id});
				}
				// A record that exists but has no bean status gets a synthetic status. For id 7
				// with target "T", it has id 7, description "not running", stereotype "0" and name
				// "T".
				if (sub != null) { //then construct "fake"  status
					GenericTypePOJO genType = new GenericTypePOJO();
					genType.setId(id);
					genType.setDescription("not running");
					genType.setStereotype("0");
					genType.setName(sub.getSubscribe_target());
	    			ObjectMapper mapper = new ObjectMapper();
	    			ObjectWriter writer = mapper.writer();
	    			result = writer.writeValueAsString(genType);
				}
				else {
					// Neither the bean nor the DB knows the id, so the answer is 404.
					logger.fine("No subscriber id="+id+" found in DB.");
	        		throwException(CLS, "getStatusById", Response.Status.NOT_FOUND.getStatusCode(),
	        				SUB_ERROR_404_SUB_ID_NOT_FOUND, new Object[] {id});
				}
			}
		} catch(RestException e) {
			throw e;
		}
		catch (Exception e) {
			UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, "getStatusById");
			throwException(CLS, "getStatusById", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					INTERNAL_SERVER_ERROR);
		}
		return result;
    }
    
    /**
     * Formats the stereotypes for the FINE log as a bracketed, comma-separated list. Stereotypes
     * "A" and "B" give "[A,B]", a null or empty list gives "[]", and a null stereotype is appended
     * as the text "null".
     */
    private String makeStringListOfStereotypeValues(List<GenericTypePOJO> pojo_list) {
    	StringBuffer sb = new StringBuffer("[");
    	if(pojo_list != null) {
    		// The flag puts commas only between entries, never before the first one.
    		boolean bfirst = true;
            for( GenericTypePOJO gp : pojo_list) {
            	if(!bfirst)
            		sb.append(",");
            	sb.append(gp.getStereotype());
            	bfirst = false;
            }
    	}
    	
    	sb.append("]");
    	return sb.toString();
    }
}
