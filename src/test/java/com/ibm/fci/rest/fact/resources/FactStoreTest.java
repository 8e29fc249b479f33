/*
 * Tests FactStore methods called directly with JSON strings. Parties are put first through
 * putParty, which returns the new party's id in its JSON entity. One test takes a party through
 * reads, key resolution, annotations, assessments, matching and network search. Another checks how
 * the assessments response is labelled, and the third lists refused requests. store is an instance
 * field, so each test gets its own FactStore.
 */
package com.ibm.fci.rest.fact.resources;

import static com.ibm.fci.test.TestEnv.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.common.FactTestData;
import com.ibm.fci.dao.entity.EntityDAO;
import com.ibm.fci.test.TestEnv;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Through the fact store service as JAX-RS calls it (JSON in and out): a party is put and
 * read back single, core and as a list; remote keys resolve; annotations and assessment summaries
 * of the party; match of two parties (stored as one resolved entity); network search. Wrong requests answer 400 or 404.
 */
public class FactStoreTest {

	private static final ObjectMapper mapper = new ObjectMapper();
	private final FactStore store = new FactStore();

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	/**
	 * Stores an individual with one legal name under a core_banking remote key. Each test uses its
	 * own keys.
	 */
	private long putParty(String remoteKey, String name) throws Exception {
		String body = (String) store.putParty("{\"remoteKey\":\"" + remoteKey + "\",\"remoteSystemName\":\"core_banking\",\"individual\":true,"
				+ "\"names\":{\"names\":[{\"partyNameType\":\"legal\",\"partyNameText\":\"" + name + "\"}]},\"individualData\":{\"gender\":\"male\"}}")
				.getEntity();
		return mapper.readTree(body).get("id").asLong();
	}

	@Test
	public void partiesKeysAnnotationsMatch() throws Exception {
		long id = putParty("REST-31", "Ivan Restov");
		long twin = putParty("REST-32", "Ivan Restow");

		JsonNode party = mapper.readTree(store.getParty(id));
		assertEquals("Ivan Restov", party.get("names").get("names").get(0).get("partyNameText").asText());
		assertTrue(store.getPartyCore(id).contains("Ivan Restov"));
		// getParties takes a list of object references. The second reference lacks objectType yet
		// is still returned, which gives two parties.
		JsonNode list = mapper.readTree(store.getParties("[{\"objectID\":\"" + id + "\",\"objectType\":\"party\"},{\"objectID\":\"" + twin + "\"}]"));
		assertEquals(2, list.size());

		// Resolving core_banking's REST-32 gives back twin's id.
		String keys = store.resolveRemoteKeys("[{\"systemId\":" + FactTestData.systemId("core_banking") + ",\"remoteKey\":\"REST-32\",\"objectType\":\"party\"}]");
		assertEquals(twin, mapper.readTree(keys).get(0).get("objectId").asLong());

		store.postAnnotation("{\"annotation\":[{\"type\":\"comment\",\"text\":\"seen twice\"}]}", "party", id);
		assertTrue(store.getAnnotations("party", id).contains("seen twice"));
		// getAssessments returns a Response instead of throwing. So its refusals further down are
		// read from getStatus rather than through status().
		assertEquals(200, store.getAssessments("party", "core_banking", "REST-31", null).getStatus());

		// Besides reporting the match, the call with true leaves both parties under one entity
		// reference; looking up that entity while excluding id yields twin.
		JsonNode match = mapper.readTree((String) store.isMatch(id, twin, "party", true).getEntity());
		assertTrue(match.get("match").asBoolean());
		String entity = EntityDAO.getByObjectRef(id, ObjectType.PARTY).get(0).getEntityReference();
		assertEquals(Long.valueOf(twin), EntityDAO.getByEntityRefAndNotObj(entity, id, ObjectType.PARTY).getEntityObject().getObjectID());

		// A global search for the lower-case fragment restov finds id as sourceid of the first
		// result.
		String found = (String) store.networkSearch("{\"networksearch\":[{\"id\":\"n\",\"type\":\"Party\",\"globalsearch\":\"restov\"}]}").getEntity();
		assertEquals(String.valueOf(id), mapper.readTree(found).get("results").get(0).get("sourceid").asText());
		assertTrue(store.getLinkMetaData().contains("sourcetype"));
	}

	@Test
	public void assessmentsAreLabelledAsJson() throws Exception {
		putParty("REST-34", "Olga Petrenko");
		javax.ws.rs.core.Response response = store.getAssessments("party", "core_banking", "REST-34", null);
		// The assessments body carries no Content-Encoding header and is labelled
		// application/json.
		assertEquals(null, response.getHeaderString("Content-Encoding"));
		assertEquals("application/json", response.getMediaType().toString());
	}

	@Test
	public void refusedRequests() throws Exception {
		long id = putParty("REST-33", "Rita Refused");
		// Missing records answer 404: an unknown party id, and annotations of an unknown party.
		// Bad input answers 400: a body with only individual, broken JSON, an account reference, a
		// blank key list, an unknown object type, a party matched with itself or with null, and an
		// empty search.
		assertEquals(404, status(() -> store.getParty(987654321L)));
		assertEquals(400, status(() -> store.putParty("{\"individual\":true}")));
		assertEquals(400, status(() -> store.putParty("{not json")));
		assertEquals(400, status(() -> store.getParties("[{\"objectID\":\"" + id + "\",\"objectType\":\"account\"}]")));
		assertEquals(400, status(() -> store.resolveRemoteKeys(" ")));
		assertEquals(404, status(() -> store.getAnnotations("party", 987654321L)));
		assertEquals(400, status(() -> store.getAnnotations("party_type", id)));
		assertEquals(400, store.getAssessments("party", "core_banking", "NO-KEY", null).getStatus());
		assertEquals(400, store.getAssessments("planet", "core_banking", "REST-33", null).getStatus());
		assertEquals(400, status(() -> store.isMatch(id, id, "party", false)));
		assertEquals(400, status(() -> store.isMatch(id, null, "party", false)));
		assertEquals(400, status(() -> store.networkSearch("")));
	}
}
