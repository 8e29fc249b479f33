package com.ibm.fci.subscribe;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.dao.event.pojo.Event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;

/**
 * Base class that has to be extended by each subscriber.
 */
public abstract class AbstractSubscriber implements Callable<Boolean>, IListener {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Vendor 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Vendor.\n\n";

    private static final String CLS = AbstractSubscriber.class.getName();
    private static final String PKG = AbstractSubscriber.class.getPackage().getName();

    private static final CFMLogger logger = CFMLogger.getLogger(PKG);

    /**
     * Sentinel returned by getSubscriberId when no subscribe configuration is attached.
     */
    public static final long INVALID_ID = -1;

    /**
     * the callback method used to release the subscriber instance
     */
    public abstract void release();

    /*
     * The listener the notifications are delegated to.
     */
    private IListener ilistenerInstance = null;

    /**
     * Set this before any notification or stereotype-map call. Every delegating method below
     * dereferences the listener directly and throws NullPointerException while it is unset.
     */
    public void setIListener(IListener listener){
		ilistenerInstance = listener;
	}

    @Override
    public boolean processNotification(Event e, String external_alert_stereotype){
		return ilistenerInstance.processNotification(e, external_alert_stereotype);
	}

    @Override
    public boolean processNotification(Event e){
        return ilistenerInstance.processNotification(e);
    }

    @Override
    public boolean processNotification(List<Event> events) {
        return ilistenerInstance.processNotification(events);
    }

    @Override
    public Map<String,String> getExternalAlertStereotypeToAppStereotypeMap() {
        return ilistenerInstance.getExternalAlertStereotypeToAppStereotypeMap();
    }

    /**
     * parameter wrapper
     */
    private SubscriberParams paramWrapper;

   

    /**
     * @return the paramWrapper
     */
    public SubscriberParams getParamWrapper() {
        return paramWrapper;
    }

    /**
     * @return the initialization string of the subscribe POJO
     */
    public String getInitializationString() {
        // Empty rather than null when the params or its POJO is missing. A POJO holding a null
        // init string still yields null.
        String initString = "";

        if (getParamWrapper() != null && getParamWrapper().getSubscribePOJO() != null) {
            initString = getParamWrapper().getSubscribePOJO().getInit_string();
        }
        return initString;
    }

    /**
     * @return Event populated with metadata for the purpose of the Subscriber,
     * or null when no mapping exists for the alert stereotype.
     * This call will map the alert stereotype to a type based on the configured mapping.
     */
    public Event createEventAndMapAlertId(String eventName, String payload, String alert_stereotype) {
        final String method = "createEventAndMapAlertId";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, method, new Object[] { eventName, payload, alert_stereotype });
        }

        Event event = new Event();
        event.setPayload(StringUtils.b64Encode(payload));
        event.setTimestamp(StringUtils.convertToISOFormat(System.currentTimeMillis()));
        event.setName(eventName);
        // Throws NullPointerException if no listener is set or the listener returns a null map.
        // The payload and timestamp are already set by now, so an unmapped event is built and then
        // discarded.
        String cf_event_type = getExternalAlertStereotypeToAppStereotypeMap().get(alert_stereotype);
        if (cf_event_type == null) {
            CFReason.SUB_ERROR_NO_MAPPING_FOUND.log(new Object[] { alert_stereotype }, logger, CLS, method);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Event name=" + eventName + " will NOT be sent. No match for alert_stereotype="
                        + alert_stereotype + " found. Either set Event type directly or configure with a valid "
                        + "mapping.");
            }
            // Callers must check for null. An event with no mapped type is dropped rather than
            // sent untyped.
            return null;
        }


        event.setType(cf_event_type);

        return event;
    }

    /**
     * Fetches the key for this SubscribePOJO
     * @return the subscribe id associated with this subscriber
     */
    public long getSubscriberId() {
        // Stays INVALID_ID (-1) when the params or its POJO is missing, so callers can tell an
        // unconfigured subscriber from a real id.
        long subscriberId = INVALID_ID;

        if (getParamWrapper() != null && getParamWrapper().getSubscribePOJO() != null) {
            subscriberId = getParamWrapper().getSubscribePOJO().getSubscribe_id();
        }
        return subscriberId;
    }

    /**
     * set the paramWrapper object
     * @param paramWrapper the paramWrapper object to set
     */
    public void setParamWrapper(SubscriberParams paramWrapper) {
        this.paramWrapper = paramWrapper;
    }

    /**
     * default constructor
     */
    public AbstractSubscriber() {
    }

    /**
     * Constructor with the parameters
     * @param params the subscriber parameters
     */
    public AbstractSubscriber(SubscriberParams params) {
        this.paramWrapper = params;
    }
}
