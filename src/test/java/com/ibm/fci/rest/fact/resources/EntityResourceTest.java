/*
 * Tests EntityResource on resolved entities and on the same-party lookup. Three parties are put
 * through FactStore, and two of them are merged under entity reference ENT-39. Rows written
 * straight into the ISII tables relate the first party's ISII entity to the third's. Then
 * CF.ISII.CONN.BaseURL is pointed at a local EntityResolverServer, and the lookup must return both
 * the ENT-39 partner and the related party.
 */
package com.ibm.fci.rest.fact.resources;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.dao.common.FactTestData;
import com.ibm.fci.dao.entity.pojo.ResolvedEntity;
import com.ibm.fci.test.TestEnv;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import stubs.isii.EntityResolverServer;

/**
 * Through EntityResource: two parties put into one resolved entity (PUT entity), and the
 * parties "the same" as one of them by its remote key: the other member of its resolved entity and
 * the party the entity-resolution service (stand-in, on 127.0.0.1) relates its ISII entity to.
 */
public class EntityResourceTest {

	private static final ObjectMapper mapper = new ObjectMapper();

	private static long putParty(String remoteKey, String name) throws Exception {
		String body = (String) new FactStore().putParty("{\"remoteKey\":\"" + remoteKey + "\",\"remoteSystemName\":\"core_banking\",\"individual\":true,"
				+ "\"names\":{\"names\":[{\"partyNameType\":\"legal\",\"partyNameText\":\"" + name + "\"}]},\"individualData\":{\"gender\":\"male\"}}").getEntity();
		return mapper.readTree(body).get("id").asLong();
	}

	@Test
	public void resolvedAndSameParties() throws Exception {
		TestEnv.init();
		long p = putParty("ENT-391", "Erik Entity");
		long q = putParty("ENT-392", "Erik Entiti");
		long r = putParty("ENT-393", "E. Entity");
		EntityResource resource = new EntityResource();
		// Each PUT answers with the merged entity list. Both parties join ENT-39, so looking it up
		// afterwards lists two members.
		for (long id : new long[] { p, q }) {
			List<?> merged = (List<?>) resource.putResolvedEntity("{\"entityReference\":\"ENT-39\",\"entityObject\":{\"objectID\":\"" + id
					+ "\",\"objectType\":\"party\"},\"systemType\":{\"value\":\"default\"},\"score\":88}").getEntity();
			assertEquals("ENT-39", ((ResolvedEntity) merged.get(0)).getEntityReference());
		}
		assertEquals(2, ((List<?>) resource.getResolvedEntityByRef("ENT-39").getEntity()).size());

		// ISII entity ids are 391000 plus the party id, e.g. party 12 gives 391012. DSRC_ACCT ties
		// each entity to the party's remote key and an account of the form id-1.
		long e1 = 391000 + p;
		long e3 = 391000 + r;
		FactTestData.insert("INSERT INTO ISII.DSRC_ACCT (ENTITY_ID, DSRC_ID, DSRC_ACCT, DSRC_REF) VALUES (?, 1, ?, 'ENT-391')", e1, p + "-1");
		FactTestData.insert("INSERT INTO ISII.DSRC_ACCT (ENTITY_ID, DSRC_ID, DSRC_ACCT, DSRC_REF) VALUES (?, 1, ?, 'ENT-393')", e3, r + "-1");
		// The single relation from e1 to e3 is what makes ENT-393 count as the same party as
		// ENT-391.
		FactTestData.insert("INSERT INTO ISII.SEP_RELATIONS (RELATION_ID, ENTITY_ID, RELTO_ID, LIKE_CONF, REL_CONF) VALUES (?, ?, ?, 80, 90)", e1, e1, e3);

		// Port 0 lets the server take any free port, which is read back from its address. The
		// server reads the test database at TestEnv.URL as user sa.
		HttpServer isii = EntityResolverServer.start(0, TestEnv.URL, "sa", "");
		try {
			FactTestData.insert("UPDATE CFCONFIG.SYSTEM_PROPS SET \"VALUE\" = ? WHERE STEREOTYPE = 'CF.ISII.CONN.BaseURL'",
					"http://127.0.0.1:" + isii.getAddress().getPort());
			// The lookup takes the core_banking system id and p's remote key.
			JSONObject same = (JSONObject) resource.getResolvedEntitiesByExternalReference(FactTestData.systemId("core_banking"), "ENT-391").getEntity();
			JsonNode parties = mapper.readTree(same.serialize()).get("sameParties");
			// The results are collected as a set of internalId:externalRemoteId pairs so their
			// order is irrelevant. p itself must not appear among them.
			Set<String> found = new HashSet<String>();
			for (JsonNode party : parties) {
				found.add(party.get("internalId").asLong() + ":" + party.get("externalRemoteId").asText());
			}
			assertEquals(new HashSet<String>(Arrays.asList(q + ":ENT-392", r + ":ENT-393")), found);
		} finally {
			isii.stop(0);
		}
	}
}
