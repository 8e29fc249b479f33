/*
 * Calls AuthorizationResource.get as the user analyst and checks the JSON it returns against the
 * seeded authorizations: three in all, two of them writable themePage ones, and Administrator
 * first.
 */
package com.ibm.fci.authorization.rs;

import static com.ibm.fci.user.UserTestEnv.sc;
import static org.junit.Assert.assertEquals;

import com.ibm.fci.user.UserTestEnv;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The authorizations of the seeded theme pages (Administrator: both pages with write access, Investigator:
 * fci.Investigator).
 */
public class AuthorizationResourceTest {

	private final AuthorizationResource resource = new AuthorizationResource();

	@BeforeClass
	public static void init() throws Exception {
		UserTestEnv.init();
	}

	/**
	 * Every call here is expected to answer 200 with a JSON array string as its entity.
	 */
	private static JSONArray list(Response response) throws Exception {
		assertEquals(200, response.getStatus());
		return JSONArray.parse((String) response.getEntity());
	}

	@Test
	public void queriesAuthorizations() throws Exception {
		// With every filter null the list holds all three seeded authorizations.
		JSONArray all = list(resource.get(sc("analyst", false), "en", null, null, null, null, null, null, null));
		assertEquals(3, all.size());
		// Filtering on true, "R" and "themePage" leaves only the two Administrator pages.
		JSONArray writable = list(resource.get(sc("analyst", false), "en", null, null, true, "R", null, null, "themePage"));
		assertEquals(2, writable.size());
		// the analyst has no authorization of its own; with its groups, those of its role Investigator
		assertEquals(0, list(resource.get(sc("analyst", false), "en", null, false, null, null, "analyst", null, null)).size());
		JSONArray own = list(resource.get(sc("analyst", false), "en", null, true, null, null, "analyst", null, null));
		assertEquals("Investigator", ((JSONObject) own.get(0)).get("identity"));

		// The first entry of the unfiltered list is the Administrator one, and its id is used for
		// the single lookup.
		Number id = (Number) ((JSONObject) all.get(0)).get("id");
		JSONObject one = JSONObject.parse((String) resource.get(sc("analyst", false), "en", null, id.intValue()).getEntity());
		assertEquals("Administrator", one.get("identity"));
		// An id with no authorization answers 404, not an empty entity.
		assertEquals(404, resource.get(sc("analyst", false), "en", null, 999999).getStatus());
	}
}
