/*
 * Checks the type code resource: listing codes, adding, changing and deleting a code, and keeping
 * language-specific names. Responses are JSON text, so the tests match substrings and use idOf to
 * pull a code's id out of a listing. Changes go through putSpecificType with a JSON array. An
 * entry with an id updates that code; an entry without one adds a code. The language test installs
 * French, and the final steps remove it again, so a later run starts from the same state.
 */
package com.ibm.fci.rest.types.resources;

import static com.ibm.fci.test.TestEnv.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import com.ibm.fci.test.TestEnv;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Type codes and languages, through TypesResource.
 */
public class TypesResourceTest {

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	/**
	 * Finds the code with the given stereotype, steps back to the nearest "id": before it, and
	 * takes the text up to the next comma without quotes. For
	 * {"id":"12","name":"Other","stereotype":"other"} it returns 12. The id must come before the
	 * stereotype in the same object and must not be its last field.
	 */
	private static String idOf(String json, String stereotype) {
		int at = json.indexOf("\"stereotype\":\"" + stereotype + "\"");
		int id = json.lastIndexOf("\"id\":", at);
		return json.substring(id + 5, json.indexOf(',', id)).replace("\"", "");
	}

	@Test
	public void typeCodes() {
		TypesResource types = new TypesResource();
		// Every type table in the default locale, ordered by stereotype.
		String all = types.getTypes("all", "default", "stereotype");
		assertTrue(all, all.contains("\"name\":\"CFFACT.GENDER\"") && all.contains("\"stereotype\":\"female\""));

		// a new code, changed, then deleted
		String added = types.putSpecificType("CFFACT.GENDER", null, "[{\"name\":\"Other\",\"stereotype\":\"other\",\"order\":9}]");
		String id = idOf(added, "other");
		// The entry now carries the id, so the same code is renamed rather than added again.
		types.putSpecificType("CFFACT.GENDER", null, "[{\"id\":" + id + ",\"name\":\"Diverse\",\"stereotype\":\"other\",\"order\":9}]");
		assertTrue(types.getSpecificType("CFFACT.GENDER", "default", "name").contains("\"name\":\"Diverse\""));
		assertEquals(200, types.deleteTypecode("CFFACT.GENDER", Long.valueOf(id)).getStatus());
		// The deleted code must be gone from the listing in the default locale.
		assertFalse(types.getSpecificType("CFFACT.GENDER", null, null).contains("\"stereotype\":\"other\""));
	}

	@Test
	public void typeCodeErrors() {
		final TypesResource types = new TypesResource();
		assertEquals(400, status(() -> types.getSpecificType("CFFACT.NO_SUCH_TABLE", null, null)));
		// Each of these four calls passes a value the resource does not accept: an unknown table,
		// a sort field, a scope other than all, or an unknown locale.
		assertEquals(400, status(() -> types.getTypes(null, null, "size")));
		assertEquals(400, status(() -> types.getTypes("some", null, null)));
		assertEquals(400, status(() -> types.getTypes(null, "xx_YY_ZZ", null)));
		// the object types are not modifiable
		assertEquals(400, status(() -> types.putSpecificType("CFFACT.OBJECT_TYPE", null, "[{\"name\":\"X\",\"stereotype\":\"x\"}]")));
		// Adding a code with a stereotype that already exists (female) is rejected.
		assertEquals(400, status(() -> types.putSpecificType("CFFACT.GENDER", null, "[{\"name\":\"Female\",\"stereotype\":\"female\"}]")));
		// The body must be a JSON array; a single object is a bad request.
		assertEquals(400, status(() -> types.putSpecificType("CFFACT.GENDER", null, "{\"name\":\"X\"}")));
		assertEquals(400, status(() -> types.deleteTypecode("CFFACT.GENDER", Long.valueOf(-5))));
	}

	@Test
	public void languages() throws Exception {
		TypesResource types = new TypesResource();
		assertEquals(200, types.installLanguage("fr").getStatus());
		assertTrue(types.getLanguages().contains("\"label\":\"fr\""));

		// Before a translation exists, the French listing is still read to find the id of female.
		String genders = types.getSpecificType("CFFACT.GENDER", "fr", null);
		String female = idOf(genders, "female");
		// With a locale the put writes a translated name for the existing code and leaves the base
		// text alone.
		types.putSpecificType("CFFACT.GENDER", "fr", "[{\"id\":" + female + ",\"name\":\"Femme\",\"stereotype\":\"female\"}]");
		assertTrue(types.getSpecificType("CFFACT.GENDER", "fr", null).contains("\"name\":\"Femme\""));
		// a regional locale falls back to its language; the base text is unchanged
		assertTrue(types.getSpecificType("CFFACT.GENDER", "fr_CA", null).contains("\"name\":\"Femme\""));
		assertTrue(types.getSpecificType("CFFACT.GENDER", "default", null).contains("\"name\":\"Female\""));
		// type lookups in a locale read the translation too
		try (Connection conn = DBManager.getConnection()) {
			// The DAO lookup in the fr locale must return the translation that the resource
			// stored.
			assertEquals("Femme", GenericTypeDAO.getByID(conn, StereotypeLookupType.GENDER, new ULocale("fr"), Long.valueOf(female)).getName());
		}

		assertEquals(200, types.deleteLanguage("fr").getStatus());
		assertFalse(types.getLanguages().contains("\"label\":\"fr\""));
		// Once the language is removed, French lookups fall back to the base name.
		assertTrue(types.getSpecificType("CFFACT.GENDER", "fr", null).contains("\"name\":\"Female\""));
		// Removing a language that is no longer installed is a bad request, as is installing an
		// unknown locale.
		assertEquals(400, status(() -> types.deleteLanguage("fr")));
		assertEquals(400, status(() -> types.installLanguage("xx_YY_ZZ")));
	}
}
