/*
 * Tests the colour scheme resource and the login page resource against the seeded data. Reads run
 * as analyst and writes as fciadmin with the admin role. Scheme updates carry the lastUpdateDate
 * from the last read, and a stale one is refused. The login page test rewrites the stored
 * CF.UI.LoginPage property through SyspropDataService and then reads it back through the resource.
 */
package com.ibm.fci.theme.rs;

import static com.ibm.fci.user.UserTestEnv.sc;
import static org.junit.Assert.assertEquals;

import com.ibm.fci.sysprop.Sysprop;
import com.ibm.fci.sysprop.SyspropDataService;
import com.ibm.fci.user.UserTestEnv;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The colour schemes of the theme and the login page customization (CF.UI.LoginPage).
 */
public class ColorSchemeResourceTest {

	private final ColorSchemeResource schemes = new ColorSchemeResource();

	@BeforeClass
	public static void init() throws Exception {
		UserTestEnv.init();
	}

	/**
	 * Asserts 200 before parsing, so a refused call fails here rather than in the JSON parse.
	 */
	private static JSONObject body(Response response) throws Exception {
		assertEquals(200, response.getStatus());
		return JSONObject.parse((String) response.getEntity());
	}

	@Test
	public void storesChangesAndRemovesSchemes() throws Exception {
		// dlBlue is a seeded scheme; its label is resolved to text for the "en" locale.
		JSONObject blue = body(schemes.getByName(sc("analyst", false), "en", false, null, "dlBlue"));
		assertEquals("Blue", ((JSONObject) blue.get("label")).get("i18nLabel"));
		assertEquals("[\"/css/dlBlue.css\"]", ((JSONArray) blue.get("uncompressedDojoCss")).serialize());

		String green = "{\"name\": \"green\", \"available\": true, \"label\": {\"group\": \"theme\", \"key\": \"colorScheme.dlBlue\"},"
				+ " \"uncompressedDojoCss\": [\"/css/green.css\"], \"compressedDojoCss\": [\"/css/green.min.css\"], \"bodyCssClass\": \"green\"}";
		JSONObject created = body(schemes.insert(sc("fciadmin", true), "en", green));
		// Two schemes: the seeded dlBlue and the green just inserted, which this test deletes
		// again at its end.
		assertEquals(2, JSONArray.parse((String) schemes.getAll(sc("analyst", false), "en", false, null).getEntity()).size());

		created.put("bodyCssClass", "greener");
		Thread.sleep(5); // the stored time of the change must differ from the one read by more than the 1 ms the update allows
		// created still holds the lastUpdateDate returned by the insert; the update compares it
		// with the stored one.
		JSONObject updated = body(schemes.update(sc("fciadmin", true), "en", "green", created.serialize()));
		assertEquals("greener", updated.get("bodyCssClass"));
		// the lastUpdateDate read before the change is stale now
		assertEquals(409, schemes.update(sc("fciadmin", true), "en", "green", created.serialize()).getStatus());
		assertEquals(204, schemes.delete(sc("fciadmin", true), "en", "green").getStatus());
		assertEquals(404, schemes.getByName(sc("analyst", false), "en", false, null, "green").getStatus());
		// After the delete the name is unknown, so even a current body is refused with 404.
		assertEquals(404, schemes.update(sc("fciadmin", true), "en", "green", updated.serialize()).getStatus());
	}

	@Test
	public void refusesIncompleteSchemes() throws Exception {
		// A scheme without label and CSS lists is refused.
		assertEquals(400, schemes.insert(sc("fciadmin", true), "en", "{\"name\": \"red\", \"available\": true}").getStatus());
		// This body is complete but uses the name of the seeded dlBlue, so the insert is refused.
		assertEquals(400, schemes.insert(sc("fciadmin", true), "en", "{\"name\": \"dlBlue\", \"available\": true, \"label\": {\"group\": \"g\","
				+ " \"key\": \"k\"}, \"uncompressedDojoCss\": [], \"compressedDojoCss\": []}").getStatus());
		// no lastUpdateDate; the path's name is not the body's
		assertEquals(400, schemes.update(sc("fciadmin", true), "en", "dlBlue", "{\"name\": \"dlBlue\", \"available\": true}").getStatus());
		assertEquals(400, schemes.update(sc("fciadmin", true), "en", "other", "{\"name\": \"dlBlue\"}").getStatus());
	}

	@Test
	public void readsAndResetsTheLoginPage() throws Exception {
		// The property has to exist already; the value is replaced with one holding a title.
		Sysprop loginPage = (Sysprop) SyspropDataService.singleton().get(null, null, "CF.UI.LoginPage", null);
		loginPage.value = "{\"title\": \"Welcome\"}";
		SyspropDataService.singleton().update(null, null, loginPage, null);
		LoginPageResource resource = new LoginPageResource();
		assertEquals("Welcome", body(resource.get(sc("analyst", false), "en", null)).get("title"));
		assertEquals(204, resource.delete(sc("fciadmin", true), "en").getStatus());
		// Once the customization is deleted, the resource answers the literal empty object rather
		// than a 404.
		assertEquals("{}", resource.get(sc("analyst", false), "en", null).getEntity());
	}
}
