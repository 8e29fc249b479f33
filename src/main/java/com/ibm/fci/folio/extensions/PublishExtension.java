package com.ibm.fci.folio.extensions;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.folio.pojo.Folio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Events about folios and assignments (created, updated, unlocked, re-assigned, opened ...). They
 * are registered under the transaction that causes them and published only when it commits, in the
 * order they were registered; a rolled back transaction drops them. This base implementation
 * publishes an event by writing it to the log; an alternate implementation that sends events to a
 * notification service is installed with ExtensionFactory.setPublishExtension and overrides
 * publish(Event).
 */
public class PublishExtension {

	private static final String CLS = PublishExtension.class.getName();
	protected static final CFMLogger _logger = CFMLogger.getLogger(PublishExtension.class.getPackage().getName());

	private final Map<UUID, List<Event>> registeredEvents = new ConcurrentHashMap<UUID, List<Event>>();

	/**
	 * One registered event: its kind (e.g. "folio.update"), the object it is about and details.
	 */
	public static class Event {
		public final String kind;
		public final Long objectId;
		public final Object[] details;

		Event(String kind, Long objectId, Object... details) {
			this.kind = kind;
			this.objectId = objectId;
			this.details = details;
		}

		@Override
		public String toString() {
			return new StringBuilder("{kind:").append(kind).append(",objectId:").append(objectId).append(",details:")
					.append(java.util.Arrays.toString(details)).append("}").toString();
		}
	}

	private void register(UUID transactionId, Event event) {
		if (transactionId == null) {
			return;
		}
		List<Event> events = registeredEvents.get(transactionId);
		if (events == null) {
			events = new ArrayList<Event>();
			registeredEvents.put(transactionId, events);
		}
		events.add(event);
	}

	public void registerFolioEvent(String eventType, Long folioId, UUID transactionId) {
		register(transactionId, new Event("folio." + eventType, folioId));
	}

	public void registerFolioEvent(String eventType, Long folioId, Folio folio, Folio previousFolio, UUID transactionId) {
		register(transactionId, new Event("folio." + eventType, folioId, folio, previousFolio));
	}

	public void registerFolioRelationshipEvent(String eventType, Long folioId, UUID transactionId) {
		register(transactionId, new Event("folio.relationship." + eventType, folioId));
	}

	/**
	 * A user opened (locked) the folio; previousAssignee is who held it, isAutoAssigned tells whether
	 * opening it assigned it to the user.
	 */
	public void registerGetFolio(Long folioId, String previousAssignee, boolean isAutoAssigned, UUID transactionId) {
		register(transactionId, new Event("folio.get", folioId, previousAssignee, isAutoAssigned));
	}

	public void registerUserAssignment(Long folioId, String previousAssignee, UUID transactionId) {
		register(transactionId, new Event("folio.userAssignment", folioId, previousAssignee));
	}

	public void registerReAssignment(Folio oldFolio, Folio newFolio, String reason, UUID transactionId) {
		register(transactionId, new Event("folio.reAssignment", newFolio.getId(), oldFolio, newFolio, reason));
	}

	public void registerAssignment(String eventType, Long assignmentId, String assignee, UUID transactionId) {
		register(transactionId, new Event("assignment." + eventType, assignmentId, assignee));
	}

	public boolean hasUserBeenReAssigned(Folio oldFolio, Folio newFolio) {
		String oldAssignee = oldFolio == null ? null : oldFolio.getAssignee();
		String newAssignee = newFolio == null ? null : newFolio.getAssignee();
		return oldAssignee == null ? newAssignee != null : !oldAssignee.equals(newAssignee);
	}

	public boolean hasBasketBeenReAssigned(Folio oldFolio, Folio newFolio) {
		Object oldBasket = oldFolio == null ? null : oldFolio.getBasket();
		Object newBasket = newFolio == null ? null : newFolio.getBasket();
		return oldBasket == null ? newBasket != null : !oldBasket.equals(newBasket);
	}

	/**
	 * Publishes, in order, the events registered under the committed transaction.
	 */
	public void publishRegisteredEvents(UUID transactionId) {
		List<Event> events = transactionId == null ? null : registeredEvents.remove(transactionId);
		if (events != null) {
			for (Event event : events) {
				publish(event);
			}
		}
	}

	/**
	 * Drops the events registered under a transaction that did not commit.
	 */
	public void deregisterEvents(UUID transactionId) {
		if (transactionId != null) {
			registeredEvents.remove(transactionId);
		}
	}

	protected void publish(Event event) {
		_logger.logp(Level.INFO, CLS, "publish", "Folio event {0}", event);
	}
}
