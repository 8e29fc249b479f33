/*
 * Drives WorkflowResource end to end. A workflow definition held as JSON text is parsed into a
 * Workflow, validated, stored as a new context, read back, used by a folio through FolioResource,
 * and deleted. The invalid test derives broken definitions from the same text by string
 * replacement, so both tests depend on the exact substrings of WORKFLOW.
 */
package com.ibm.fci.rest.folio.resources;

import static com.ibm.fci.rest.folio.resources.FolioTestSupport.queryValue;
import static com.ibm.fci.rest.folio.resources.FolioTestSupport.request;
import static org.junit.Assert.assertEquals;

import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.folio.pojo.Workflow;
import com.ibm.fci.provider.CFJSONProvider;
import com.ibm.fci.test.TestEnv;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.ws.rs.core.MediaType;

import org.junit.Test;

public class WorkflowResourceTest {

	/**
	 * Defines the context aml with two states: triage, which is initial, and done, which a
	 * property marks inactive. One workflow action, triage_close, leads from triage to done, and
	 * role fci may run it.
	 */
	static final String WORKFLOW = "{\"context\":{\"stereotype\":\"aml\",\"name\":\"AML\"},\"initialState\":{\"stereotype\":\"triage\"},"
			+ "\"states\":[{\"stereotype\":\"triage\",\"name\":\"Triage\"},{\"stereotype\":\"done\",\"name\":\"Done\","
			+ "\"properties\":[{\"type\":{\"stereotype\":\"inactive\"},\"value\":\"true\"}]}],"
			+ "\"actions\":[{\"stereotype\":\"triage_close\",\"name\":\"Close triage\",\"isWorkflow\":true}],"
			+ "\"transitions\":[{\"from\":{\"stereotype\":\"triage\"},\"action\":{\"stereotype\":\"triage_close\"},\"to\":{\"stereotype\":\"done\"}}],"
			+ "\"roleAuthorizations\":[{\"role\":\"fci\",\"action\":{\"stereotype\":\"triage_close\"},\"allowed\":true}]}";

	/**
	 * Parses the text with the JSON provider, as the REST layer would for a request body. The raw
	 * Class cast lets Workflow.class fit readFrom's type parameter; annotations and headers are
	 * passed as null.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Workflow read(String json) throws Exception {
		return (Workflow) new CFJSONProvider().readFrom((Class) Workflow.class, Workflow.class, null, MediaType.APPLICATION_JSON_TYPE, null,
				new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
	}

	/** A workflow (read as JSON) is validated, stored for a new context, read back and used by a folio of that context, then deleted. */
	@Test
	public void createUseDelete() throws Exception {
		// Validation runs in role fci, while create and delete below run in role admin.
		request(new WorkflowResource(), "fciadmin", "fci").validateWorkflow(read(WORKFLOW));
		// The id of the new context comes back on the stored workflow, and the read by stereotype
		// aml must return the same id.
		Long contextId = ((Workflow) request(new WorkflowResource(), "fciadmin", "admin").createWorkflow(read(WORKFLOW)).getEntity()).getContext().getId();
		Workflow stored = (Workflow) request(new WorkflowResource(), "fciadmin", "fci").getWorkflow("aml").getEntity();
		assertEquals(contextId, stored.getContext().getId());
		assertEquals("triage", stored.getInitialState().getStereotype());
		assertEquals(2, stored.getStates().size());

		Folio folio = FolioTestSupport.folio("aml case");
		GenericType context = new GenericType();
		context.setStereotype("aml");
		folio.setContext(context);
		// A folio whose context is aml starts in triage, and triage_close must take it to done.
		Long folioId = ((Folio) request(new FolioResource(), "analyst", "fci").createAlert(folio).getEntity()).getId();
		Number close = (Number) queryValue("SELECT FOLIO_ACTION_ID FROM CFFOLIO.FOLIO_ACTION WHERE STEREOTYPE = 'triage_close'");
		request(new FolioResource(), "analyst", "fci").action(null, close.longValue(), Arrays.asList(folioId));
		assertEquals("done", queryValue("SELECT S.STEREOTYPE FROM CFFOLIO.FOLIO F JOIN CFFOLIO.FOLIO_STATE S ON S.FOLIO_STATE_ID = F.FOLIO_STATE_ID WHERE F.FOLIO_ID = " + folioId));

		request(new WorkflowResource(), "fciadmin", "admin").deleteWorkflow("aml");
		// After the delete, reading aml answers 404.
		assertEquals(404, TestEnv.status(() -> request(new WorkflowResource(), "fciadmin", "fci").getWorkflow("aml")));
	}

	/** Errors: a transition to a state the workflow does not define, and a new state without a name, are refused (400); creating needs the admin role (403). */
	@Test
	public void invalid() throws Exception {
		// Only the transition's target changes, to nowhere, a state the workflow does not define.
		String undefinedState = WORKFLOW.replace("\"to\":{\"stereotype\":\"done\"}", "\"to\":{\"stereotype\":\"nowhere\"}");
		assertEquals(400, TestEnv.status(() -> request(new WorkflowResource(), "fciadmin", "fci").validateWorkflow(read(undefinedState))));
		// First the name of done is dropped, then every done becomes archived. That also renames
		// the transition's target, so the transition still points at a defined state and only the
		// missing name is wrong.
		String unnamed = WORKFLOW.replace(",\"name\":\"Done\"", "").replace("done", "archived");
		assertEquals(400, TestEnv.status(() -> request(new WorkflowResource(), "fciadmin", "fci").validateWorkflow(read(unnamed))));
		// The valid definition is refused with 403 when created in role fci.
		assertEquals(403, TestEnv.status(() -> request(new WorkflowResource(), "fciadmin", "fci").createWorkflow(read(WORKFLOW))));
	}
}
