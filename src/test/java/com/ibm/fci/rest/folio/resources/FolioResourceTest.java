/*
 * Exercises the folio REST resource against the test database. Each test makes folios through
 * FolioResource calls as the user analyst, usually in role fci, then checks the outcome by reading
 * the CFFOLIO tables directly with SQL. Three helpers cover the shared steps: create makes a
 * default-context alert, analyst gives a wired resource, and actionId finds an action's id by
 * stereotype. Some failures come back as the status of a returned Response; others are thrown and
 * read through TestEnv.status. Every test makes its own folios and inserts documents under its own
 * ids (66, 67, 77, 88), so one test's rows do not match another test's queries.
 */
package com.ibm.fci.rest.folio.resources;

import static com.ibm.fci.rest.folio.resources.FolioTestSupport.folio;
import static com.ibm.fci.rest.folio.resources.FolioTestSupport.queryValue;
import static com.ibm.fci.rest.folio.resources.FolioTestSupport.request;
import static com.ibm.fci.test.TestEnv.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.dao.folio.pojo.Action;
import com.ibm.fci.dao.folio.pojo.ActionHistory;
import com.ibm.fci.dao.folio.pojo.Basket;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.folio.pojo.Note;
import com.ibm.fci.dao.folio.pojo.ObjectType;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.PropertyType;
import com.ibm.fci.dao.folio.pojo.RelatedObject;
import com.ibm.fci.dao.folio.pojo.Relationship;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.folio.pojo.ValueAssessment;
import com.ibm.fci.dao.folios.ActionHistoryDAO;
import com.ibm.fci.dao.folios.FolioDAO;
import com.ibm.fci.folio.handler.ActionHandlerException;
import com.ibm.fci.folio.handler.IActionHandler;
import com.ibm.fci.folio.handler.IActionHandlerInput;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.ws.rs.core.Response;

import org.junit.Test;

public class FolioResourceTest {

	/**
	 * Creates a folio named name through createAlert as analyst in role fci and returns the id
	 * found on the returned entity. Tests that need only an existing folio in the default context
	 * start from here.
	 */
	static Long create(String name) throws Exception {
		return ((Folio) request(new FolioResource(), "analyst", "fci").createAlert(folio(name)).getEntity()).getId();
	}

	/**
	 * Builds a new resource on every call, wired by request for user analyst in role fci. Tests
	 * that need another user or role call request directly instead.
	 */
	static FolioResource analyst() throws Exception {
		return request(new FolioResource(), "analyst", "fci");
	}

	/**
	 * The stereotype is pasted into the SQL text, so it must not contain a quote. The id comes
	 * back as whatever numeric type the driver maps the column to, which is why callers go through
	 * Number.longValue().
	 */
	static Object actionId(String stereotype) throws Exception {
		return queryValue("SELECT FOLIO_ACTION_ID FROM CFFOLIO.FOLIO_ACTION WHERE STEREOTYPE = '" + stereotype + "'");
	}

	/** An alert is created in its context's initial state, put in its basket, with a history entry. */
	@Test
	public void createAlert() throws Exception {
		Folio pojo = folio("alert 1");
		// The basket is named only by stereotype. The join on INBASKET_ID below checks that the
		// resource resolved it to the general basket's row.
		Basket basket = new Basket();
		basket.setStereotype("general");
		pojo.setBasket(basket);
		Response response = analyst().createAlert(pojo);
		Long id = ((Folio) response.getEntity()).getId();
		assertEquals("open", queryValue("SELECT S.STEREOTYPE FROM CFFOLIO.FOLIO F JOIN CFFOLIO.FOLIO_STATE S ON S.FOLIO_STATE_ID = F.FOLIO_STATE_ID WHERE F.FOLIO_ID = " + id));
		assertEquals("general", queryValue("SELECT B.STEREOTYPE FROM CFFOLIO.FOLIO F JOIN CFFOLIO.INBASKET B ON B.INBASKET_ID = F.INBASKET_ID WHERE F.FOLIO_ID = " + id));
		// The history row is joined to FOLIO_ACTION so that the check is on the action's
		// stereotype rather than on a seeded id.
		assertEquals("createAlert", queryValue("SELECT A.STEREOTYPE FROM CFFOLIO.FOLIO_ACTION_HISTORY H JOIN CFFOLIO.FOLIO_ACTION A ON A.FOLIO_ACTION_ID = H.FOLIO_ACTION_ID WHERE H.FOLIO_ID = " + id));
	}

	/** Errors: a role the user lacks is refused (401), a folio without context is a bad request (400). */
	@Test
	public void createCaseRefused() throws Exception {
		// The HttpServletRequest proxy built by request answers isUserInRole with true only for
		// fci and admin. The role auditor is therefore one the user lacks, and createCase answers
		// 401.
		assertEquals(401, status(() -> request(new FolioResource(), "analyst", "auditor").createCase(folio("c"))));
		Folio noContext = folio("c");
		// Clearing the context is the only change from a valid folio, so the 400 can come only
		// from the missing context.
		noContext.setContext(null);
		assertEquals(400, status(() -> analyst().createCase(noContext)));
	}

	/** A folio reads in full with the actions open to the role; search by key and by related object; an unknown id is 404. */
	@Test
	public void readAndSearch() throws Exception {
		Folio pojo = folio("read me");
		pojo.setKey("K-READ");
		Long id = ((Folio) analyst().createAlert(pojo).getEntity()).getId();
		Folio full = (Folio) analyst().getFull(id, null, null).getEntity();
		assertEquals("cfm_default", full.getContext().getStereotype());
		// escalate must be among the actions offered to role fci for a folio in the default
		// context's initial state.
		assertTrue(full.getActions().stream().anyMatch(a -> "escalate".equals(a.getStereotype())));
		// Among the search arguments only the key is set. A total of exactly 1 needs K-READ to be
		// unique in the database.
		SearchResponse<?> found = (SearchResponse<?>) analyst().search(new SearchRequest(), null, null, null, null, "K-READ", null, null, null, null, null).getEntity();
		assertEquals(1, found.getTotalResults());
		// The document row must exist before it can be related. The search below then passes its
		// id as the string "88", in a different argument slot from the key.
		FolioTestSupport.execute("INSERT INTO CFFOLIO.DOCUMENT (DOCUMENT_ID, FILE_NAME) VALUES (88, 'read.txt')");
		RelatedObject object = new RelatedObject();
		object.setObjectId(88L);
		ObjectType type = new ObjectType();
		type.setStereotype("documentref");
		object.setObjectType(type);
		analyst().addRelatedObject(Arrays.asList(object), id);
		SearchResponse<?> forObject = (SearchResponse<?>) analyst().search(new SearchRequest(), null, null, null, null, null, null, null, null, "88", null).getEntity();
		// The first hit of the related-object search must be this folio.
		assertEquals(id, ((Folio) forObject.getData().get(0)).getId());
		// A negative id matches no created folio, so getFull answers 404.
		assertEquals(404, status(() -> analyst().getFull(-5L, null, null)));
	}

	/** Workflow actions move the folio (escalate: new state and basket; close: inactive state, where other actions are refused); edit; a folio locked by one user is refused to another (403). */
	@Test
	public void workflowEditAndLock() throws Exception {
		Long id = create("workflow");
		// action takes an action id and a list of folio ids. escalate moves this folio into the
		// escalation basket.
		analyst().action(null, ((Number) actionId("escalate")).longValue(), Arrays.asList(id));
		assertEquals("escalation", queryValue("SELECT B.STEREOTYPE FROM CFFOLIO.FOLIO F JOIN CFFOLIO.INBASKET B ON B.INBASKET_ID = F.INBASKET_ID WHERE F.FOLIO_ID = " + id));
		// The edit object carries only a name, and the check that follows looks only at NAME.
		Folio edit = new Folio();
		edit.setName("renamed");
		analyst().edit(edit, id);
		assertEquals("renamed", queryValue("SELECT NAME FROM CFFOLIO.FOLIO WHERE FOLIO_ID = " + id));
		analyst().lockFolio(id);
		assertEquals("analyst", queryValue("SELECT LOCKED_BY FROM CFFOLIO.FOLIO WHERE FOLIO_ID = " + id));
		// While analyst holds the lock, the same edit made as user fciadmin is refused with 403.
		// Unlocking then sets LOCKED_BY back to null.
		assertEquals(403, status(() -> request(new FolioResource(), "fciadmin", "fci").edit(edit, id)));
		analyst().unlockFolio(id);
		assertNull(queryValue("SELECT LOCKED_BY FROM CFFOLIO.FOLIO WHERE FOLIO_ID = " + id));
		// close takes the folio to the closed state. After that, a note is refused with 400 as a
		// returned Response, and a second close is refused with 400 as a thrown error read through
		// status.
		analyst().action(null, ((Number) actionId("close")).longValue(), Arrays.asList(id));
		assertEquals("closed", queryValue("SELECT S.STEREOTYPE FROM CFFOLIO.FOLIO F JOIN CFFOLIO.FOLIO_STATE S ON S.FOLIO_STATE_ID = F.FOLIO_STATE_ID WHERE F.FOLIO_ID = " + id));
		Note note = new Note();
		note.setText("too late");
		assertEquals(400, analyst().addNote(note, Arrays.asList(id), null).getStatus());
		assertEquals(400, status(() -> analyst().action(null, ((Number) actionId("close")).longValue(), Arrays.asList(id))));
	}

	/** A folio moves to another basket and to a user, with the assignee recorded in the history. */
	@Test
	public void assign() throws Exception {
		Long id = create("assign");
		// The basket id is looked up by stereotype rather than assumed, and is reused both for the
		// call and for the comparison with INBASKET_ID.
		Object escalation = queryValue("SELECT INBASKET_ID FROM CFFOLIO.INBASKET WHERE STEREOTYPE = 'escalation'");
		assertEquals(200, analyst().assignToBasket(Arrays.asList(id), ((Number) escalation).longValue()).getStatus());
		assertEquals(escalation, queryValue("SELECT INBASKET_ID FROM CFFOLIO.FOLIO WHERE FOLIO_ID = " + id));
		// The status of assignToUser is not checked. The assignee is read back from ASSIGNEE and
		// from the history property rows instead.
		analyst().assignToUser(Arrays.asList(id), "fciadmin");
		assertEquals("fciadmin", queryValue("SELECT ASSIGNEE FROM CFFOLIO.FOLIO WHERE FOLIO_ID = " + id));
		// VALUE is quoted because it is a reserved word in SQL. queryValue returns only the first
		// row, so the check holds only while the user assignment is the first history property row
		// returned for this folio.
		assertEquals("fciadmin", queryValue("SELECT P.\"VALUE\" FROM CFFOLIO.FOLIO_ACTION_HISTORY_PROPERTY P JOIN CFFOLIO.FOLIO_ACTION_HISTORY H"
				+ " ON H.FOLIO_ACTION_HISTORY_ID = P.FOLIO_ACTION_HISTORY_ID WHERE H.FOLIO_ID = " + id));
		// -1 names no folio, so assigning it to a basket gives 404 as a returned Response rather
		// than a thrown error.
		assertEquals(404, analyst().assignToBasket(Arrays.asList(-1L), ((Number) escalation).longValue()).getStatus());
	}

	/** Notes are added and removed; internal notes are not visible to the role fci and are hidden from it. */
	@Test
	public void notes() throws Exception {
		Long id = create("notes");
		Note note = new Note();
		note.setText("first look");
		Long noteId = ((Note) analyst().addNote(note, Arrays.asList(id), null).getEntity()).getId();
		Note internal = new Note();
		internal.setText("internal");
		GenericType type = new GenericType();
		type.setStereotype("internal");
		internal.setType(type);
		analyst().addNote(internal, Arrays.asList(id), null);
		// Two notes are stored, but getFull as role fci returns one of them, because the internal
		// note is left out.
		assertEquals(1, ((Folio) analyst().getFull(id, null, null).getEntity()).getNotes().size());
		// searchVisibility("true") on the note resource returns exactly one note type, general, so
		// internal is not among the types listed for the role.
		SearchResponse<?> visible = (SearchResponse<?>) request(new NoteResource(), "analyst", "fci").searchVisibility("true").getEntity();
		assertEquals("general", ((GenericType) visible.getData().get(0)).getStereotype());
		assertEquals(1, visible.getData().size());
		// Removing the first note leaves the count at one, and that remaining row is the internal
		// note. A note with no text is then refused with 400.
		assertEquals(200, analyst().removeNote(id, noteId, false).getStatus());
		assertEquals(1L, queryValue("SELECT COUNT(*) FROM CFFOLIO.FOLIO_NOTE WHERE FOLIO_ID = " + id));
		Note empty = new Note();
		assertEquals(400, analyst().addNote(empty, Arrays.asList(id), null).getStatus());
	}

	/** A document is related to a folio and removed again; an object that does not exist is refused; value assessments are added and removed. */
	@Test
	public void relatedObjectsAndValueAssessments() throws Exception {
		Long id = create("related");
		// Document 77 must exist before it can be related. Add and remove take a list of related
		// objects, and the counts go from 1 to 0.
		FolioTestSupport.execute("INSERT INTO CFFOLIO.DOCUMENT (DOCUMENT_ID, FILE_NAME) VALUES (77, 'evidence.txt')");
		RelatedObject object = new RelatedObject();
		object.setObjectId(77L);
		ObjectType type = new ObjectType();
		type.setStereotype("documentref");
		object.setObjectType(type);
		assertEquals(200, analyst().addRelatedObject(Arrays.asList(object), id).getStatus());
		assertEquals(1L, queryValue("SELECT COUNT(*) FROM CFFOLIO.FOLIO_RELATED_OBJECT WHERE FOLIO_ID = " + id));
		assertEquals(200, analyst().removeRelatedObject(Arrays.asList(object), id).getStatus());
		assertEquals(0L, queryValue("SELECT COUNT(*) FROM CFFOLIO.FOLIO_RELATED_OBJECT WHERE FOLIO_ID = " + id));
		// No test inserts a document with id 78, so relating it answers 400.
		object.setObjectId(78L);
		assertEquals(400, analyst().addRelatedObject(Arrays.asList(object), id).getStatus());

		ValueAssessment assessment = new ValueAssessment();
		assessment.setAssessedValue(new BigDecimal("1200"));
		// addValueAssessment returns the stored assessment, whose id is the one
		// removeValueAssessment later needs.
		Long assessmentId = ((ValueAssessment) analyst().addValueAssessment(assessment, id).getEntity()).getId();
		assertEquals(1L, queryValue("SELECT COUNT(*) FROM CFFOLIO.FOLIO_VALUE_ASSESSMENT WHERE FOLIO_ID = " + id));
		analyst().removeValueAssessment(id, assessmentId);
		assertEquals(0L, queryValue("SELECT COUNT(*) FROM CFFOLIO.FOLIO_VALUE_ASSESSMENT WHERE FOLIO_ID = " + id));
	}

	/** Removing a list whose later object is permanent is refused as a whole; the earlier object stays related. */
	@Test
	public void removeRelatedObjectsWithAPermanentOneRemovesNone() throws Exception {
		Long id = create("permanent");
		FolioTestSupport.execute("INSERT INTO CFFOLIO.DOCUMENT (DOCUMENT_ID, FILE_NAME) VALUES (66, 'a.txt'), (67, 'b.txt')");
		RelatedObject first = new RelatedObject();
		first.setObjectId(66L);
		ObjectType type = new ObjectType();
		type.setStereotype("documentref");
		first.setObjectType(type);
		RelatedObject second = new RelatedObject();
		second.setObjectId(67L);
		second.setObjectType(type);
		// Both documents are related first. Then only the row for 67 is marked permanent, directly
		// in SQL.
		analyst().addRelatedObject(Arrays.asList(first, second), id);
		FolioTestSupport.execute("UPDATE CFFOLIO.FOLIO_RELATED_OBJECT SET PERMANENT = TRUE WHERE OBJECT_ID = 67 AND FOLIO_ID = " + id);
		// For the list [66, 67], 66 could be removed on its own, yet the call answers 400 and the
		// count stays 2. The test therefore expects the permanence check to cover the whole list
		// before any row is deleted.
		assertEquals(400, analyst().removeRelatedObject(Arrays.asList(first, second), id).getStatus());
		assertEquals(2L, queryValue("SELECT COUNT(*) FROM CFFOLIO.FOLIO_RELATED_OBJECT WHERE FOLIO_ID = " + id));
	}

	/** Two folios are related, a second relationship of the same type is refused, the related folio is found, the relationship is removed. */
	@Test
	public void relationships() throws Exception {
		Long parent = create("parent");
		Long child = create("child");
		Relationship relationship = new Relationship();
		relationship.setSourceFolioId(parent);
		relationship.setTargetFolioId(child);
		GenericType type = new GenericType();
		type.setStereotype("related");
		relationship.setType(type);
		// Relates parent to child with type related. The result is not read; the id is looked up
		// later from FOLIO_RELATIONSHIP.
		analyst().addFolioRelationship(Arrays.asList(relationship));
		Relationship again = new Relationship();
		again.setSourceFolioId(child);
		again.setTargetFolioId(parent);
		again.setType(type);
		// The reverse pair, child to parent, with the same type counts as a second relationship of
		// that type between the same folios and is refused with 400.
		assertEquals(400, status(() -> analyst().addFolioRelationship(Arrays.asList(again))));
		// getRelated for parent lists child as its first result.
		SearchResponse<?> related = (SearchResponse<?>) analyst().getRelated(parent, null, null).getEntity();
		assertEquals(child, ((Folio) related.getData().get(0)).getId());
		Long relationshipId = ((Number) queryValue("SELECT FOLIO_RELATIONSHIP_ID FROM CFFOLIO.FOLIO_RELATIONSHIP WHERE SOURCE_FOLIO_ID = " + parent)).longValue();
		analyst().removeFolioRelationship(Collections.singletonList(relationshipId));
		assertEquals(0L, queryValue("SELECT COUNT(*) FROM CFFOLIO.FOLIO_RELATIONSHIP WHERE SOURCE_FOLIO_ID = " + parent));
	}

	/** Two relationships with the same id are equal whatever their folios, so a hash set keeps one. */
	@Test
	public void relationshipsEqualByIdHashAlike() {
		GenericType type = new GenericType();
		type.setStereotype("related");
		Relationship[] relationships = { new Relationship(), new Relationship() };
		// Both relationships get id 7, but their sources are 10 and 11 and their targets 20 and
		// 21. Only the id can make the two equal.
		for (int i = 0; i < 2; i++) {
			relationships[i].setId(7L);
			relationships[i].setSourceFolioId(10L + i);
			relationships[i].setTargetFolioId(20L + i);
			relationships[i].setType(type);
		}
		assertEquals(relationships[0], relationships[1]);
		// A set size of 1 shows that hashCode agrees with equals for these two objects.
		assertEquals(1, new HashSet<>(Arrays.asList(relationships)).size());
	}

	/** A folio property is added, changed and removed; removing a property the folio lacks is 404. */
	@Test
	public void properties() throws Exception {
		Long id = create("properties");
		// The MERGE keyed on STEREOTYPE adds the region property type, or updates the existing
		// row, so running the test again does not fail on a duplicate.
		FolioTestSupport.execute("MERGE INTO CFFOLIO.FOLIO_PROPERTY_TYPE (NAME, STEREOTYPE) KEY (STEREOTYPE) VALUES ('Region', 'region')");
		Property property = new Property();
		PropertyType type = new PropertyType();
		type.setStereotype("region");
		property.setType(type);
		property.setValue("north");
		analyst().addProperty(property, id);
		// modifyProperty and removeProperty address a property by folio id and type id, so the
		// type id is read from the table.
		Long typeId = ((Number) queryValue("SELECT FOLIO_PROPERTY_TYPE_ID FROM CFFOLIO.FOLIO_PROPERTY_TYPE WHERE STEREOTYPE = 'region'")).longValue();
		property.setValue("south");
		analyst().modifyProperty(property, id, typeId);
		assertEquals("south", queryValue("SELECT \"VALUE\" FROM CFFOLIO.FOLIO_PROPERTY WHERE FOLIO_ID = " + id));
		analyst().removeProperty(id, typeId);
		assertEquals(0L, queryValue("SELECT COUNT(*) FROM CFFOLIO.FOLIO_PROPERTY WHERE FOLIO_ID = " + id));
		// The property is already gone, so a second remove answers 404.
		assertEquals(404, status(() -> analyst().removeProperty(id, typeId)));
	}

	/** A history entry is created with its properties and reads back with them. */
	@Test
	public void historyEntryProperties() throws Exception {
		// Makes sure the property type reason exists, since the history property below names it
		// only by stereotype.
		FolioTestSupport.execute("MERGE INTO CFFOLIO.FOLIO_ACTION_HISTORY_PROPERTY_TYPE (NAME, STEREOTYPE) KEY (STEREOTYPE) VALUES ('Reason', 'reason')");
		ActionHistory history = new ActionHistory();
		history.setFolioId(create("history"));
		Action action = new Action();
		action.setId(((Number) actionId("escalate")).longValue());
		history.setAction(action);
		Property property = new Property();
		PropertyType type = new PropertyType();
		type.setStereotype("reason");
		property.setType(type);
		property.setValue("checked");
		history.addProperty(property);
		// Goes straight to ActionHistoryDAO, bypassing the resource. create returns the new
		// entry's id, which get then reads back.
		Long id = new ActionHistoryDAO().create(history, null);
		assertEquals("checked", new ActionHistoryDAO().get(id, null, false, null).getProperties().get(0).getValue());
	}

	/** Deleting a folio removes its assignments too. */
	@Test
	public void deleteRemovesAssignments() throws Exception {
		Long id = create("assigned");
		// The assignment row is written directly, so delete must clear ASSIGNMENT rows that it did
		// not create itself.
		FolioTestSupport.execute("INSERT INTO CFFOLIO.ASSIGNMENT (FOLIO_ID, ASSIGNEE) VALUES (" + id + ", 'fciadmin')");
		new FolioDAO().delete(id, null, null);
		assertEquals(0L, queryValue("SELECT COUNT(*) FROM CFFOLIO.ASSIGNMENT WHERE FOLIO_ID = " + id));
	}

	/** An action handler named by the action: it changes the folio it is given, and the change is stored. */
	public static class Stamp implements IActionHandler {
		/**
		 * Throws when the input has no target state. Otherwise it overwrites the folio's
		 * description with the user and the target state's stereotype; for example, user analyst
		 * and target open give "reviewed by analyst towards open".
		 */
		public void performAction(IActionHandlerInput input) throws ActionHandlerException {
			if (input.getTargetState() == null) {
				throw new ActionHandlerException("no target state");
			}
			input.getFolio().setDescription("reviewed by " + input.getUser() + " towards " + input.getTargetState().getStereotype());
		}
	}

	/** A workflow action runs the handlers its "actionHandler" property names; a handler class that does not exist is a bad request. */
	@Test
	public void actionHandlers() throws Exception {
		// The action review is made manual and workflow, and role fci is allowed to run it.
		FolioTestSupport.execute("MERGE INTO CFFOLIO.FOLIO_ACTION (NAME, STEREOTYPE, IS_MANUAL, IS_WORKFLOW) KEY (STEREOTYPE) VALUES ('Review', 'review', TRUE, TRUE)");
		FolioTestSupport.execute("MERGE INTO CFFOLIO.FOLIO_ROLE_AUTHORIZATION (ROLE, FOLIO_ACTION_ID, ALLOWED) KEY (ROLE, FOLIO_ACTION_ID)"
				+ " SELECT 'fci', FOLIO_ACTION_ID, TRUE FROM CFFOLIO.FOLIO_ACTION WHERE STEREOTYPE = 'review'");
		// In the default context, the transition from open under review leads back to open, so the
		// handler sees open as its target state.
		FolioTestSupport.execute("MERGE INTO CFFOLIO.FOLIO_TRANSITION (CONTEXT_ID, FROM_FOLIO_STATE_ID, FOLIO_ACTION_ID, TO_FOLIO_STATE_ID)"
				+ " KEY (CONTEXT_ID, FROM_FOLIO_STATE_ID, FOLIO_ACTION_ID) SELECT C.CONTEXT_ID, S.FOLIO_STATE_ID, A.FOLIO_ACTION_ID, S.FOLIO_STATE_ID"
				+ " FROM CFFACT.FRAUD_ASSESSMENT_CONTEXT C, CFFOLIO.FOLIO_STATE S, CFFOLIO.FOLIO_ACTION A WHERE C.STEREOTYPE = 'cfm_default' AND S.STEREOTYPE = 'open' AND A.STEREOTYPE = 'review'");
		// The %s is filled with a class name. The stored value is a JSON array holding that one
		// name, under the action property type actionHandler.
		String handlers = "MERGE INTO CFFOLIO.FOLIO_ACTION_PROPERTY (FOLIO_ACTION_ID, FOLIO_ACTION_PROPERTY_TYPE_ID, \"VALUE\") KEY (FOLIO_ACTION_ID, FOLIO_ACTION_PROPERTY_TYPE_ID)"
				+ " SELECT A.FOLIO_ACTION_ID, T.FOLIO_ACTION_PROPERTY_TYPE_ID, '[\"%s\"]' FROM CFFOLIO.FOLIO_ACTION A, CFFOLIO.FOLIO_ACTION_PROPERTY_TYPE T"
				+ " WHERE A.STEREOTYPE = 'review' AND T.STEREOTYPE = 'actionHandler'";
		// getName gives the binary name of the nested class, with $ between the outer and inner
		// names, which is the form needed to load it by name.
		FolioTestSupport.execute(String.format(handlers, Stamp.class.getName()));
		Long id = create("handled");
		long review = ((Number) actionId("review")).longValue();
		analyst().action(null, review, Arrays.asList(id));
		// The description written by Stamp was stored, showing the handler's change to the folio
		// is persisted.
		assertEquals("reviewed by analyst towards open", queryValue("SELECT DESCRIPTION FROM CFFOLIO.FOLIO WHERE FOLIO_ID = " + id));
		// The MERGE on the same key replaces the handler list, so the next review names a class
		// that cannot be loaded and answers 400.
		FolioTestSupport.execute(String.format(handlers, "com.example.NoSuchHandler"));
		assertEquals(400, status(() -> analyst().action(null, review, Arrays.asList(id))));
	}
}
