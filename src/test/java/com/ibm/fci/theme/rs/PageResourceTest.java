/*
 * Reads the seeded theme pages through the page resource under the caller's current role, with
 * labels resolved for the requested locale. The first test switches fciadmin's current role to
 * Administrator through the user resource. That change stays in the shared user data for any later
 * test.
 */
package com.ibm.fci.theme.rs;

import static com.ibm.fci.user.UserTestEnv.sc;
import static org.junit.Assert.assertEquals;

import com.ibm.fci.user.UserTestEnv;
import com.ibm.fci.user.rs.UserResource;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The seeded theme pages, as the caller's current role may see them (Administrator: both pages,
 * Investigator: fci.Investigator).
 */
public class PageResourceTest {

	private final PageResource pages = new PageResource();

	@BeforeClass
	public static void init() throws Exception {
		UserTestEnv.init();
	}

	@Test
	public void readsThePagesOfTheCurrentRole() throws Exception {
		// The locale "fr" gives the French labels checked below, such as "Bleu" and "Deconnexion".
		Response response = pages.getAll(sc("analyst", false), "fr", false, null);
		assertEquals(200, response.getStatus());
		JSONArray investigator = JSONArray.parse((String) response.getEntity());
		assertEquals(1, investigator.size());
		JSONObject page = (JSONObject) investigator.get(0);
		assertEquals("fci.Investigator", page.get("name"));
		assertEquals("Investigations", ((JSONObject) page.get("title")).get("i18nLabel"));
		assertEquals("Bleu", ((JSONObject) ((JSONObject) page.get("colorScheme")).get("label")).get("i18nLabel"));
		JSONObject userMenu = (JSONObject) ((JSONArray) page.get("userMenus")).get(0);
		assertEquals("Deconnexion", ((JSONObject) userMenu.get("label")).get("i18nLabel"));
		assertEquals("fci/page/Investigations", ((JSONObject) page.get("centerWidget")).get("modulePath"));

		// Page visibility follows the stored current role, not the admin flag of the security
		// context.
		new UserResource().updateUser(sc("fciadmin", true), "en", "fciadmin", "{\"uid\": \"fciadmin\", \"currentRole\": \"Administrator\"}");
		JSONArray administrator = JSONArray.parse((String) pages.getAll(sc("fciadmin", true), "en", false, null).getEntity());
		assertEquals(2, administrator.size());
		// With both pages visible, fci.Administrator comes first.
		assertEquals("fci.Administrator", ((JSONObject) administrator.get(0)).get("name"));
	}

	@Test
	public void refusesUnknownAndForbiddenPages() throws Exception {
		// An unknown page is 404; a page that exists but is not visible to the role is 403.
		assertEquals(404, pages.getByName(sc("analyst", false), "en", false, null, "fci.None").getStatus());
		assertEquals(403, pages.getByName(sc("analyst", false), "en", false, null, "fci.Administrator").getStatus());
		assertEquals(200, pages.getByName(sc("analyst", false), "en", false, null, "fci.Investigator").getStatus());
	}
}
