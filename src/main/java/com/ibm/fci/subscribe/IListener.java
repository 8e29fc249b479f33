package com.ibm.fci.subscribe;

import com.ibm.fci.dao.event.pojo.Event;

import java.util.List;
import java.util.Map;

/**
 * Base interface for all listeners used by a Subscriber.
 */
public interface IListener {

	/**
	 * AbstractSubscriber forwards all four methods to an implementation unchanged. Its
	 * createEventAndMapAlertId uses the external stereotype as a key into the map returned here,
	 * and a missing key means the event is not sent.
	 */
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Vendor 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Vendor.\n\n";

	/**
	 * Processes the provided event in application specific way
	 * @param event that needs to be processed
	 * @param external_alert_stereotype alert stereotype as it is described/stored in the external system
	 * @return true when the processing was successful,
	 * false otherwise
	 */
	public boolean processNotification(Event event, String external_alert_stereotype);

	/**
	 * Processes the provided event in application specific way
	 * @param event to be processed
	 * @return true when the processing was successful,
	 *         false otherwise
	 */
	public boolean processNotification(Event event);

	/**
	 * Processes the provided list of events in application specific way
	 * @param events that need to be processed
	 * @return true when the processing was successful,
	 *         false otherwise
	 */
	public boolean processNotification(List<Event> events);

	/**
	 * Fetches the map of Alert Stereotype names as stored in the external system
	 * to Alert Stereotype names as configured in the application.
	 * @return the map of Alert Stereotype names in external system to Alert Stereotype Names as configured in the application.
	 */
	public Map<String, String> getExternalAlertStereotypeToAppStereotypeMap();
}
