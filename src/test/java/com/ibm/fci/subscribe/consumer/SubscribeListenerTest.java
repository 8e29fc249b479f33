/*
 * Checks SubscribeListener.processNotification with one alert mapping read from the config and
 * fact tables for stereotype isii_alert. An unknown alert type name or a null event returns false.
 * A mapped type returns true and places an analysis request on /FCI.ANALYSIS.REQUEST that contains
 * the event name and the stereotype. Database and queue access come from
 * AnalysisRequestMessageReceiverTest.
 */
package com.ibm.fci.subscribe.consumer;

import static com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest.count;
import static com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest.find;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest;
import com.ibm.fci.dao.config.pojo.SubscribeAlertPOJO;
import com.ibm.fci.dao.config.pojo.SubscribePOJO;
import com.ibm.fci.dao.event.pojo.Event;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An external alert is saved under the event type its alert type maps to, by an analysis
 * request; an alert type without a mapping, or no event, is not sent.
 */
public class SubscribeListenerTest {

	@BeforeClass
	public static void init() throws Exception {
		// Reuses the analysis receiver test's setup, which provides the database and the queues
		// that count and find use.
		AnalysisRequestMessageReceiverTest.init();
	}

	@Test
	public void mapsTheAlertTypeAndSubmitsTheEvent() throws Exception {
		SubscribeAlertPOJO alert = new SubscribeAlertPOJO();
		// count runs the single-column query and its value serves as the alert type id.
		alert.setAlert_type_id(count("SELECT ALERT_TYPE_ID FROM CFCONFIG.ALERT_TYPE WHERE STEREOTYPE = 'isii_alert'"));
		// The event type id is read the same way; it is the type the event is saved under.
		alert.setResulting_event_type_id(count("SELECT EVENT_TYPE_ID FROM CFFACT.EVENT_TYPE WHERE STEREOTYPE = 'isii_alert'"));
		SubscribePOJO sub = new SubscribePOJO();
		sub.setSubscribe_id(-7L);
		sub.getSubscribe_alerts().add(alert);
		SubscribeListener listener = new SubscribeListener(sub);

		Event event = new Event();
		event.setName("pubsub listener event");
		event.setTimestamp("2026-01-02T03:04:05.000Z");
		// An alert type name with no mapping is refused before anything is sent.
		assertFalse(listener.processNotification(event, "no_such_alert"));
		// A null event is refused even when the alert type is mapped.
		assertFalse(listener.processNotification(null, "isii_alert"));
		assertTrue(listener.processNotification(event, "isii_alert"));
		// The request must contain both the event name and the stereotype, so the message is
		// linked to this event and its mapped type.
		assertNotNull(find("/FCI.ANALYSIS.REQUEST", null, t -> t.contains("pubsub listener event") && t.contains("isii_alert")));
	}
}
