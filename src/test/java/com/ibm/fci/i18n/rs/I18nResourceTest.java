/*
 * Calls I18nResource and I18nCollectionResource directly with security contexts from
 * UserTestEnv.sc. Writes use "fciadmin" with true, reads use "analyst" with false. Every string is
 * stored in the group "test", and reads and collection deletes select by that group and a key. The
 * first test follows one key, "greeting", through insert in two locales, locale fallback, update
 * and delete. The second checks the status codes for incomplete, duplicate and mismatched strings.
 */
package com.ibm.fci.i18n.rs;

import static com.ibm.fci.user.UserTestEnv.sc;
import static org.junit.Assert.assertEquals;

import com.ibm.fci.i18n.Resource;
import com.ibm.fci.user.UserTestEnv;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Localized strings and their collections (a label in the caller's locale, with its strings of all locales).
 */
public class I18nResourceTest {

	private final I18nResource resources = new I18nResource();
	private final I18nCollectionResource collections = new I18nCollectionResource();

	@BeforeClass
	public static void init() throws Exception {
		// Sets up the user environment that sc and the resources rely on.
		UserTestEnv.init();
	}

	/**
	 * Fixes the group to "test" so every string lands in the group the reads and deletes select.
	 */
	private static Resource resource(String locale, String key, String value) {
		Resource resource = new Resource();
		resource.locale = locale;
		resource.group = "test";
		resource.key = key;
		resource.value = value;
		return resource;
	}

	/**
	 * Asserts 200 before parsing, so a failing call is reported by its status rather than as a
	 * parse error.
	 */
	private static JSONObject body(Response response) throws Exception {
		assertEquals(200, response.getStatus());
		return JSONObject.parse((String) response.getEntity());
	}

	@Test
	public void storesStringsAndReadsLabels() throws Exception {
		// The id from the insert answer is kept for the later update, delete and read by id.
		Number id = (Number) body(resources.insert(sc("fciadmin", true), "en", resource("en", "greeting", "Hello"))).get("id");
		body(resources.insert(sc("fciadmin", true), "en", resource("fr", "greeting", "Bonjour")));
		JSONArray french = JSONArray.parse((String) resources.get(sc("analyst", false), "en", "fr", Arrays.asList("test"), null).getEntity());
		assertEquals("Bonjour", ((JSONObject) french.get(0)).get("value"));

		// fr-CA falls back to fr, de to the default locale en; with the header, the strings of all locales
		assertEquals("Bonjour", body(collections.get(sc("analyst", false), "fr-CA", false, null, "test", "greeting")).get("i18nLabel"));
		// Passing true asks for the strings of all locales as well; 2 means the en and fr strings
		// of the key.
		JSONObject german = body(collections.get(sc("analyst", false), "de", true, null, "test", "greeting"));
		assertEquals("Hello", german.get("i18nLabel"));
		assertEquals(2, ((JSONArray) german.get("resources")).size());

		Resource changed = resource("en", "greeting", "Hi");
		changed.id = id.intValue();
		assertEquals("Hi", body(resources.updateResource(sc("fciadmin", true), "en", id.intValue(), changed)).get("value"));
		assertEquals(204, collections.delete(sc("fciadmin", true), "fr", null, "test", "greeting").getStatus());
		// With the fr string deleted, fr falls back to en, which now reads "Hi" after the update.
		assertEquals("Hi", body(collections.get(sc("analyst", false), "fr", false, null, "test", "greeting")).get("i18nLabel"));
		assertEquals(204, resources.delete(sc("fciadmin", true), "en", id.intValue()).getStatus());
		// After the delete, a read by id is 404 and a read by group and key is an empty array.
		assertEquals(404, resources.get(sc("analyst", false), "en", null, id.intValue()).getStatus());
		assertEquals(Collections.emptyList(), JSONArray.parse((String) resources.get(sc("analyst", false), "en", null,
				Arrays.asList("test"), "greeting").getEntity()));
	}

	@Test
	public void refusesIncompleteAndDuplicateStrings() throws Exception {
		assertEquals(400, resources.insert(sc("fciadmin", true), "en", resource("en", null, "x")).getStatus());
		Number id = (Number) body(resources.insert(sc("fciadmin", true), "en", resource("en", "a", "A"))).get("id");
		Number other = (Number) body(resources.insert(sc("fciadmin", true), "en", resource("en", "b", "B"))).get("id");
		// A second insert of an existing locale and key is 400, while an update onto an existing
		// key at the next step is 409.
		assertEquals(400, resources.insert(sc("fciadmin", true), "en", resource("en", "a", "again")).getStatus());
		Resource duplicate = resource("en", "a", "B");
		duplicate.id = other.intValue();
		assertEquals(409, resources.updateResource(sc("fciadmin", true), "en", other.intValue(), duplicate).getStatus());
		// the body's id is not the path's id; an id that is not stored
		assertEquals(400, resources.updateResource(sc("fciadmin", true), "en", id.intValue(), duplicate).getStatus());
		// Body id and path id agree here, but 999999 is not stored, which gives 404.
		Resource unknown = resource("en", "c", "C");
		unknown.id = 999999;
		assertEquals(404, resources.updateResource(sc("fciadmin", true), "en", 999999, unknown).getStatus());
		// A collection delete with a null key is refused with 400.
		assertEquals(400, collections.delete(sc("fciadmin", true), "en", null, "test", null).getStatus());
	}
}
