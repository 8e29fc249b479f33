/*
 * Runs the folio metadata resources against the test database. It covers baskets, the action
 * history and ad hoc assignments of a folio, the actions allowed on it, property types and the
 * properties a context offers, and folio states. Every call uses a resource made fresh by
 * FolioTestSupport.request for a user, analyst or fciadmin. Results are checked on the returned
 * entities or in the tables through queryValue, and the id helper reads ids the same way. Folios
 * come from FolioResourceTest.create.
 */
package com.ibm.fci.rest.folio.resources;

import static com.ibm.fci.rest.folio.resources.FolioTestSupport.queryValue;
import static com.ibm.fci.rest.folio.resources.FolioTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.dao.folio.pojo.Action;
import com.ibm.fci.dao.folio.pojo.ActionHistory;
import com.ibm.fci.dao.folio.pojo.Basket;
import com.ibm.fci.dao.folio.pojo.ContextAvailableProperty;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.folio.pojo.PropertyType;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.folio.pojo.State;
import com.ibm.fci.test.TestEnv;

import java.util.Arrays;

import org.junit.Test;

public class FolioMetadataResourceTest {

	/**
	 * Expects the query to give a single number and returns it as a long, whatever numeric type
	 * the driver returns.
	 */
	static long id(String sql) throws Exception {
		return ((Number) queryValue(sql)).longValue();
	}

	/** Baskets with their members, the action history of a folio, and ad hoc assignments (create, read, complete, delete only by the requester). */
	@Test
	public void basketsHistoryAssignments() throws Exception {
		Long folioId = FolioResourceTest.create("history");
		// The general basket, read in full, has analyst as its only member.
		Basket general = (Basket) request(new BasketResource(), "analyst", "fci").getFull(id("SELECT INBASKET_ID FROM CFFOLIO.INBASKET WHERE STEREOTYPE = 'general'")).getEntity();
		assertEquals(Arrays.asList("analyst"), general.getMembers());
		// A search with fciadmin as the second argument answers the escalation basket first.
		SearchResponse<?> baskets = (SearchResponse<?>) request(new BasketResource(), "analyst", "fci").search(null, Arrays.asList("fciadmin"), null).getEntity();
		assertEquals("escalation", ((Basket) baskets.getData().get(0)).getStereotype());

		// A folio made by FolioResourceTest.create has createAlert first in its history, and
		// reading that entry in full gives the same id.
		SearchResponse<?> history = (SearchResponse<?>) request(new HistoryResource(), "analyst", "fci").search(new SearchRequest(), folioId, null).getEntity();
		ActionHistory entry = (ActionHistory) history.getData().get(0);
		assertEquals("createAlert", entry.getAction().getStereotype());
		assertEquals(entry.getId(), ((ActionHistory) request(new HistoryResource(), "analyst", "fci").getFull(entry.getId()).getEntity()).getId());

		ObjectMapper mapper = new ObjectMapper();
		// fciadmin makes an assignment for analyst, so fciadmin is recorded as requester; only
		// fciadmin can delete it, and analyst gets 400 below.
		String created = (String) request(new AssignmentsResource(), "fciadmin", "fci")
				.postAdHocAssignment("{\"folioId\":\"" + folioId + "\",\"assignee\":\"analyst\",\"type\":{\"stereotype\":\"review\"}}").getEntity();
		long assignmentId = mapper.readTree(created).get("id").asLong();
		JsonNode read = mapper.readTree((String) request(new AssignmentsResource(), "analyst", "fci").getAssignment(assignmentId).getEntity());
		assertEquals("fciadmin", read.get("requester").asText());
		// A second argument of 1 marks the assignment complete, as the IS_COMPLETE column then
		// shows.
		request(new AssignmentsResource(), "analyst", "fci").updateAssignment(assignmentId, 1, null, null);
		assertEquals(Boolean.TRUE, queryValue("SELECT IS_COMPLETE FROM CFFOLIO.ASSIGNMENT WHERE ASSIGNMENT_ID = " + assignmentId));
		// Read with every filter null, the folio's assignments hold just this one.
		JsonNode mine = mapper.readTree((String) request(new AssignmentsResource(), "analyst", "fci").getAssignments(folioId, null, null, null, null, null, null, null, null).getEntity());
		assertEquals(1, mine.get("data").size());
		assertEquals(400, TestEnv.status(() -> request(new AssignmentsResource(), "analyst", "fci").deleteAssignment(assignmentId)));
		assertEquals(204, request(new AssignmentsResource(), "fciadmin", "fci").deleteAssignment(assignmentId).getStatus());
	}

	/** The actions the role may take on an open folio include its workflow actions escalate and close, not reopen. */
	@Test
	@SuppressWarnings("unchecked")
	public void authorizedActions() throws Exception {
		Long folioId = FolioResourceTest.create("authorized");
		// The three flags are passed as the text true; on an open folio the answer includes
		// escalate but not reopen.
		SearchResponse<Action> actions = (SearchResponse<Action>) request(new ActionResource(), "analyst", "fci")
				.searchAuthorization(Arrays.asList(folioId), "true", "true", "true").getEntity();
		assertTrue(actions.getData().stream().anyMatch(a -> "escalate".equals(a.getStereotype())));
		assertTrue(actions.getData().stream().noneMatch(a -> "reopen".equals(a.getStereotype())));
	}

	/** Property types are read and searched; a property type is offered in a context and made required. */
	@Test
	public void propertyMetadata() throws Exception {
		// MERGE keyed on STEREOTYPE inserts the channel property type or updates it, so the step
		// also works on a database where the type already exists.
		FolioTestSupport.execute("MERGE INTO CFFOLIO.FOLIO_PROPERTY_TYPE (NAME, STEREOTYPE, PROPERTY_FORM_ID) KEY (STEREOTYPE) VALUES ('Channel', 'channel',"
				+ " (SELECT PROPERTY_FORM_ID FROM CFFACT.PROPERTY_FORM WHERE STEREOTYPE = 'string'))");
		long typeId = id("SELECT FOLIO_PROPERTY_TYPE_ID FROM CFFOLIO.FOLIO_PROPERTY_TYPE WHERE STEREOTYPE = 'channel'");
		assertEquals("string", ((PropertyType) request(new PropertyTypeResource(), "analyst", "fci").getFull(typeId).getEntity()).getForm());
		// A search by the stereotype channel finds exactly one type.
		assertEquals(1, ((SearchResponse<?>) request(new PropertyTypeResource(), "analyst", "fci").search(null, null, "channel").getEntity()).getTotalResults());

		long contextId = id("SELECT CONTEXT_ID FROM CFFACT.FRAUD_ASSESSMENT_CONTEXT WHERE STEREOTYPE = 'cfm_default'");
		// The context is given by id and the property type by stereotype alone; the same object is
		// then updated with required set to true.
		ContextAvailableProperty available = new ContextAvailableProperty();
		GenericType context = new GenericType();
		context.setId(contextId);
		available.setContext(context);
		PropertyType type = new PropertyType();
		type.setStereotype("channel");
		available.setPropertyType(type);
		request(new ContextAvailablePropertyResource(), "analyst", "fci").create(available);
		available.setRequired(true);
		request(new ContextAvailablePropertyResource(), "analyst", "fci").update(available);
		// The first property the context offers is channel, now required; a search with neither a
		// request nor a context is refused with 400.
		SearchResponse<?> offered = (SearchResponse<?>) request(new ContextAvailablePropertyResource(), "analyst", "fci").search(null, contextId).getEntity();
		ContextAvailableProperty found = (ContextAvailableProperty) offered.getData().get(0);
		assertEquals("channel", found.getPropertyType().getStereotype());
		assertEquals(Boolean.TRUE, found.getRequired());
		assertEquals(400, TestEnv.status(() -> request(new ContextAvailablePropertyResource(), "analyst", "fci").search((SearchRequest) null, (Long) null)));
	}

	/** A state reads with its properties (closed is inactive); states are searched by stereotype. */
	@Test
	public void states() throws Exception {
		// The closed state reads as inactive, a search for open finds one state, and an id of -1
		// answers 404.
		State closed = (State) request(new StateResource(), "analyst", "fci").getFull(id("SELECT FOLIO_STATE_ID FROM CFFOLIO.FOLIO_STATE WHERE STEREOTYPE = 'closed'")).getEntity();
		assertTrue(closed.isInactive());
		assertEquals(1, ((SearchResponse<?>) request(new StateResource(), "analyst", "fci").search(null, "open", null).getEntity()).getTotalResults());
		assertEquals(404, TestEnv.status(() -> request(new StateResource(), "analyst", "fci").getFull(-1L)));
	}
}
