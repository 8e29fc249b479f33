package com.ibm.fci.subscribe.consumer;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ImportPattern;
import com.ibm.fci.ObjectType;
import com.ibm.fci.analysis.message.AnalysisRequest;
import com.ibm.fci.common.message.SubmittedObject;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.pojo.SubscribeAlertPOJO;
import com.ibm.fci.dao.config.pojo.SubscribePOJO;
import com.ibm.fci.dao.event.pojo.Event;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.handlers.AnalysisRequestHandler;
import com.ibm.fci.handlers.HttpAnalysisResponse;
import com.ibm.fci.subscribe.IListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * SubscribeListener
 *
 */
public class SubscribeListener implements IListener {


	public static final String COPYRIGHT =
			"\n\n" +
					"Licensed Materials - Property of IBM\n\n" +
					"IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
					"IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
					"(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
					"US Government Users Restricted Rights - Use, duplication or\n" +
					"disclosure restricted by GSA ADP Schedule Contract with\n" +
					"IBM Corp.\n\n";

	/*
	 *  Variable required for Logging
	 */
	private static final String PKG = SubscribeListener.class.getPackage().getName();
	private static final String CLS = SubscribeListener.class.getName();
	private static final CFMLogger logger = CFMLogger.getLogger(PKG);

	/**
	 * Internal map to hold event type ids and stereotypes
	 * key = eventtype id, value= eventtype stereotype
	 */
	private Map<Long, String> eventMap = new HashMap<Long, String>();

	/**
	 * Internal map to hold alert type ids and stereotypes
	 * key = alerttype id, value= alerttype stereotype
	 */
	private Map<Long, String> alertMap = new HashMap<Long, String>();

	/**
	 * Internal map to hold configured Alert stereotypes to fci events stereotypes map
	 * key = configured Alert Stereotype, value= fci utils event stereotype.
	 */
	private Map<String, String> alertStereoTypeToEventStereotypeMap = new HashMap<String, String>();

	/**
	 * Stays null when the subscriber has no alerts configured, and the stereotype map then stays
	 * empty.
	 */
	List<SubscribeAlertPOJO> subAlerts = null;
	Long subscriberId = -1L;

	/**
	 * The given subscribe record must not be null. Only its id and alert list are kept.
	 */
	public SubscribeListener(SubscribePOJO sub) {
		this.subscriberId = sub.getSubscribe_id();
		this.subAlerts = sub.getSubscribe_alerts();
	}

	/**
	 * This method creates an internal CFM model (Map) 
	 *    key=Configured  alertstereotype, value=CFM eventstereotype
	 *    
	 * This model will be needed to process an external alert.
	 * 
	 * @return the alert stereotype to event stereotype map
	 */
	public Map<String, String> getExternalAlertStereotypeToAppStereotypeMap() {
		String method = "getExternalAlertStereotypeToAppStereotypeMap";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, method);
		}

		// The map is built lazily and only while it is empty. If nothing could be mapped (no
		// alerts, a failed lookup, or no matching stereotypes), both type lookups run again on
		// every call.
		if (alertStereoTypeToEventStereotypeMap.isEmpty()) {
			//Make sure subscriber has alert configured
			if (subAlerts == null) {
				logger.fine("No alerts configured. Returning empty map");
			} else {

				//Now, let's populate internal maps for event and alert stereotype lookups
				if (populateMap(alertMap, StereotypeLookupType.ALERT_TYPE) &&  populateMap(eventMap, StereotypeLookupType.EVENT_TYPE)) {
					//Iterate over the sub.getAlerts for this subscriber.
					for (SubscribeAlertPOJO subAlert : subAlerts) {
						//Get the event stereotype
						String event_stereotype = eventMap.get(subAlert.getResulting_event_type_id());

						//Get the alert stereotype from the subAlert
						String alert_stereotype = alertMap.get(subAlert.getAlert_type_id());

						//Only put an entry in the map if we have BOTH a configured alert and event stereotype
						if (alert_stereotype == null || event_stereotype == null) {
							// A mapping with a missing alert or event stereotype is logged and
							// skipped, and the other mappings are still added. If two alerts share
							// an alert stereotype, the later one's event stereotype wins.
							String errMsg = "Failure looking up event or alert stereotype. (alert_id=" + subAlert.getAlert_type_id() + ",alert_stereotype=" + alert_stereotype + "),(event_id=" + subAlert.getResulting_event_type_id() + ",event_stereotype=" + event_stereotype +"),";
							CFReason.SUB_ERROR_NO_MAPPING_FOUND.log(new Object[] {errMsg}, logger, CLS, method);
							logger.fine(errMsg);
							continue;
						}
						//OK, lets finally set the map!
						alertStereoTypeToEventStereotypeMap.put(alert_stereotype, event_stereotype);
					}
				} else {
					// Because of the short-circuit, the event type lookup is not attempted when
					// the alert type lookup fails.
					logger.fine("Error occurred populating sub-maps. Returning empty map.");
				}
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, method, alertStereoTypeToEventStereotypeMap);
		}

		return alertStereoTypeToEventStereotypeMap;
	}

	/**
	 * Process a notification
	 * . saves event (and thus creates alert) in CFM
	 * 
	 * @param event
	 * @param alertStereotype
	 * 
	 * @return true if the event was processed successfully
	 */
	@Override
	public boolean processNotification(Event event, String alertStereotype) {

		String method = "processNotification";

		boolean bRet = false;

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "processNotification", event);
		}

		if (event == null) {
			CFReason.SUB_ERROR_NULL_EVENT.log(logger, CLS, "processNotification");
			return bRet;
		}

		if (alertStereotype == null) {
			CFReason.SUB_ERROR_UNKNOWN_EVENT_TYPE.log(new Object[] {event.getName(), "alertStereotype==null"}, logger, CLS, "processNotification");
			return bRet;
		}

		//We need to get the eventStereotype that we will save the alert under
		//We'll do this lookup.. if internal map not already built
		if (alertStereoTypeToEventStereotypeMap.isEmpty() ) {
			// Builds the map if needed. It may still be empty afterwards, which leads to the
			// unknown-type result below.
			getExternalAlertStereotypeToAppStereotypeMap();
		}

		//Update event stereotype
		String eventStereotype = alertStereoTypeToEventStereotypeMap.get(alertStereotype);
		// An alert stereotype with no mapping returns false and leaves the event unchanged.
		if (eventStereotype == null) {
			CFReason.SUB_ERROR_UNKNOWN_EVENT_TYPE.log(new Object[] {event.getName(), "alertStereotype=" + alertStereotype}, logger, CLS, "processNotification");
			return bRet;
		}
		// This changes the caller's event object, before it is saved.
		event.setType(eventStereotype);

		//Call core method to actually create the event/alert
		bRet = processNotification(event);

		return bRet;
	}

	/**
	 * Process a list of events to be imported into CFM.
	 * . saves event (and thus creates alert) in CFM
	 * 
	 * @param eventList list of Events
	 * 
	 * @return true if the events were processed successfully
	 */
	public boolean processNotification(List<Event> eventList) {

		String method = "processNotifications";

		boolean bRet = false;

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "processNotifications", eventList);
		}

		// A null or empty list returns false without sending any request.
		if (eventList == null || eventList.size() == 0) {
			CFReason.SUB_ERROR_NULL_EVENT.log(logger, CLS, "processNotifications");
			return bRet;
		}
		//Convert eventList to SubmittedObject format
		ArrayList<SubmittedObject> subObjList = new ArrayList<SubmittedObject>();
		SubmittedObject submittedObject = null;
		for (Event ev : eventList) { 
			submittedObject = new SubmittedObject();
			submittedObject.setObjectData(ev);
			submittedObject.setObjectType(ObjectType.EVENT);
			subObjList.add(submittedObject);
		}
		AnalysisRequest analysisRequest = new AnalysisRequest();
		// All events go in a single request, so they succeed or fail as one batch.
		analysisRequest.setImportPattern(ImportPattern.INTERACTIVE);
		analysisRequest.getMessageData().addAll(subObjList);
		try {
			HttpAnalysisResponse resp = new AnalysisRequestHandler().run(analysisRequest, 0L);
			if (resp == null) {
				// Only the first event's name is logged, even when the batch holds several events.
				CFReason.SUB_ERROR_FAIL_SEND_EVENT.log(new Object[] { "null_response", eventList.get(0).getName()}, logger, CLS, "processNotifications");
			} else if (resp.getErrorCount() != null && resp.getErrorCount() != 0) {
				// A null error count counts as success. Any non-zero count fails the whole batch.
				CFReason.SUB_ERROR_FAIL_SEND_EVENT.log(new Object[] {resp.getErrorCode(), eventList.get(0).getName()}, logger, CLS, "processNotifications");
			} else {

				//Event gets saved, now go ahead and mark as success
				bRet = true;

			}
		} catch (Exception e) {
			// Any exception is logged and reported as false, and is not rethrown to the caller.
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, "processNotifications");
			logger.logp(Level.FINE, CLS, method, "exception processing event. Exception msg=" + e.getLocalizedMessage() + ", eventObject=", new Object[]{eventList});
		}

		return bRet;
	}

	@Override
	public boolean processNotification(Event event) {
		ArrayList<Event> eventList = new ArrayList<Event>();
		eventList.add(event);
		return processNotification(eventList);
	}

	/**
	 * Helper method to populate the alertMap and eventMap for resulting stereotype lookups
	 * and which are used by the getExternalAlertStereotypeToAppStereotypeMap method.
	 * 
	 * @param aMap
	 * @param aType
	 * @return false if the lookup failed
	 */
	private boolean populateMap(Map<Long, String> aMap, StereotypeLookupType aType) {
		// Entries are added to the given map without clearing it first, so a repeated lookup
		// overwrites keys that are already there. It returns false only on a DAOException.
		String method = "populateMap";

		try {
			List<GenericTypePOJO> pojos = GenericTypeDAO.getAll(aType);

			for (GenericTypePOJO pojo : pojos) {
				aMap.put(pojo.getId(), pojo.getStereotype());
			}
		} catch (DAOException ex) {
			CFReason.SUB_ERROR_DAO_EX.log(new Object[]{""}, ex, logger, CLS, method);
			return false;
		}
		return true;
	}
}
