/*
 * Exercises the subscriber REST resources by calling their methods directly, then parsing the JSON
 * strings they return with one shared Jackson mapper. Before any test, init builds the shared test
 * environment, makes remote narrowing a plain cast, and binds the single host object under the
 * module name the resources look up. Each test posts a subscriber built by subscriber() and drives
 * it through the resource calls in order. The status() helper turns a refused call into its HTTP
 * code.
 */
package com.ibm.fci.subscribe.rest.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.dao.config.pojo.SubscribeAlertPOJO;
import com.ibm.fci.dao.config.pojo.SubscribePOJO;
import com.ibm.fci.subscribe.consumer.SubscribeObjectsConsumer;
import com.ibm.fci.test.TestEnv;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.rmi.Remote;
import java.util.List;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;

import javax.ws.rs.WebApplicationException;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Subscribers and their alerts are created, changed, listed and deleted; the subscriber
 * host (bound as the host names it) starts and stops them and reports their status; bad input
 * and unknown ids are refused.
 */
public class SubscribeResourceTest {

	/**
	 * Shared by every test; it only reads and writes the JSON bodies the resources take and
	 * return.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * One host for the whole class, so the object the resources find by lookup is the same one
	 * whose getStatus the lifecycle test serializes.
	 */
	private static final SubscribeObjectsConsumer host = new SubscribeObjectsConsumer();

	/** The host's PortableRemoteObject delegate (yoko-rmi-impl) is not on the test classpath: narrowing a local bean is a cast. */
	public static class LocalNarrow implements PortableRemoteObjectDelegate {
		/**
		 * Returns the object cast to the requested type, so a wrong type fails with
		 * ClassCastException; each of the other four methods throws UnsupportedOperationException.
		 */
		public Object narrow(Object from, Class to) {
			return to.cast(from);
		}

		public void exportObject(Remote obj) {
			throw new UnsupportedOperationException();
		}

		public Remote toStub(Remote obj) {
			throw new UnsupportedOperationException();
		}

		public void unexportObject(Remote obj) {
			throw new UnsupportedOperationException();
		}

		public void connect(Remote target, Remote source) {
			throw new UnsupportedOperationException();
		}
	}

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
		// PortableRemoteObject reads this property once, when it first initializes its delegate,
		// so it has to be set before any code in the JVM first narrows an object.
		System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", LocalNarrow.class.getName());
		// TestEnv's context throws NameNotFoundException for any name not bound, so without this
		// binding the resources' lookup of the host fails.
		TestEnv.bind("java:module/SubscribeObjectsConsumer!com.ibm.fci.common.util.SubscribeBeanInterface", host);
	}

	/**
	 * Splices target and alert into the JSON without escaping, so neither value may contain a
	 * quote or backslash; subscriber("", "isii_alert") gives "subscribe_target":"".
	 */
	static String subscriber(String target, String alert) {
		return "{\"name\":\"pubsub\",\"subscribe_target\":\"" + target + "\",\"init_string\":\"EventStereotype:isii_alert\",\"auto_start\":true,"
				+ "\"subscribe_alerts\":[{\"alert_stereotype\":\"" + alert + "\",\"resulting_event_stereotype\":\"isii_alert\"}]}";
	}

	/**
	 * Gives 200 when the call returns, otherwise the response status of the
	 * WebApplicationException; any other exception propagates. Unlike TestEnv.status, a call that
	 * succeeds does not fail the test.
	 */
	static int status(Runnable call) {
		try {
			call.run();
			return 200;
		} catch (WebApplicationException e) {
			return e.getResponse().getStatus();
		}
	}

	@Test
	public void subscriberLifecycle() throws Exception {
		SubscribeResource resource = new SubscribeResource();
		// The body returned by the post is the stored subscriber, carrying the id the store
		// assigned.
		SubscribePOJO sub = mapper.readValue(resource.postSubscribe(subscriber("com.ibm.fci.subscribe.ISII.ISIIAlertSubscriber", "isii_alert")),
				SubscribePOJO.class);
		long id = sub.getSubscribe_id();
		sub.setDescription("changed");
		// The whole read-back object is sent, id included, so the update targets the same row.
		resource.putSubscribe(mapper.writeValueAsString(sub));
		SubscribePOJO read = mapper.readValue(resource.getSubscribeById(id), SubscribePOJO.class);
		assertEquals("changed", read.getDescription());
		assertEquals("isii_alert", read.getSubscribe_alerts().get(0).getAlert_stereotype());
		assertTrue(resource.getAllSubscribe().contains("\"subscribe_id\":" + id));

		// Through the REST control: start, status, start again, stop
		assertEquals(200, resource.startSubscribeById(id).getStatus());
		assertTrue(resource.getStatusById(id).contains("\"description\":\"started\""));
		// the host hands the status over its remote view, as a copy
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(host.getStatus(id));
		// Starting a subscriber that is already running is a conflict.
		assertEquals(409, status(() -> resource.startSubscribeById(id)));
		assertEquals(200, resource.stopSubscribeById(id).getStatus());

		// The alerts of the subscriber, and their removal
		SubscribeAlertResource alerts = new SubscribeAlertResource();
		// The anonymous TypeReference keeps the element type, so Jackson builds SubscribeAlertPOJO
		// objects rather than maps.
		List<SubscribeAlertPOJO> list = mapper.readValue(alerts.getSubscribeById(id), new TypeReference<List<SubscribeAlertPOJO>>() { });
		assertEquals("isii_alert", list.get(0).getResulting_event_stereotype());
		assertTrue(alerts.getAllSubscribeAlert().contains("\"subscribe_id\":" + id));
		assertEquals(200, alerts.deleteSubscribeAlertBySubscribeById(id).getStatus());
		// The first delete removed every alert of this subscriber, so the second finds none.
		assertEquals(404, status(() -> alerts.deleteSubscribeAlertBySubscribeById(id)));

		assertEquals(200, resource.deleteSubscribeById(id).getStatus());
		assertEquals(404, status(() -> resource.getSubscribeById(id)));
		// The deleted id is unknown now to both the read and the start.
		assertEquals(404, status(() -> resource.startSubscribeById(id)));
	}

	@Test
	public void deletingARunningSubscriberStopsIt() throws Exception {
		SubscribeResource resource = new SubscribeResource();
		long id = mapper.readValue(resource.postSubscribe(subscriber("com.ibm.fci.subscribe.ISII.ISIIAlertSubscriber", "isii_alert")),
				SubscribePOJO.class).getSubscribe_id();
		// The start status is not checked; the test needs only a subscriber that is running when
		// it is deleted.
		resource.startSubscribeById(id);
		resource.deleteSubscribeById(id);
		// the host no longer runs it: its status comes from nowhere
		assertEquals(404, status(() -> resource.getStatusById(id)));
	}

	@Test
	public void badSubscribersAreRefused() throws Exception {
		SubscribeResource resource = new SubscribeResource();
		// An empty target and an unknown alert stereotype are both refused when posted, before
		// anything is stored.
		assertEquals(400, status(() -> resource.postSubscribe(subscriber("", "isii_alert"))));
		assertEquals(400, status(() -> resource.postSubscribe(subscriber("com.ibm.fci.subscribe.ISII.ISIIAlertSubscriber", "no_such_alert"))));
		// a class that is no subscriber cannot be started
		long id = mapper.readValue(resource.postSubscribe(subscriber("java.lang.String", "isii_alert")), SubscribePOJO.class).getSubscribe_id();
		assertEquals(404, status(() -> resource.startSubscribeById(id)));
		// Removes the stored row, since the in-memory database outlives each test.
		resource.deleteSubscribeById(id);
	}
}
