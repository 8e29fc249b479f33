/*
 * Checks StyleResource on style entries keyed by page, two further key parts and a context id that
 * insert writes back into the entry. An update merges the new configuration into the stored JSON:
 * the changed colour replaces the old one while the untouched font size stays. A read by page
 * alone returns JSON array text, "[]" when nothing matches. Incomplete entries give 400, and a
 * configuration that is not JSON gives 500 with nothing stored.
 */
package com.ibm.fci.style.rs;

import static com.ibm.fci.user.UserTestEnv.sc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.style.StyleEntry;
import com.ibm.fci.user.UserTestEnv;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A style entry stored (by context stereotype), read back by its key and by page, changed, deleted;
 * and entries that cannot be stored.
 */
public class StyleResourceTest {

	/**
	 * The user store is set up once; every call uses the fciadmin context.
	 */
	@BeforeClass
	public static void init() throws Exception {
		UserTestEnv.init();
	}

	@Test
	public void storesReadsChangesDeletes() throws Exception {
		StyleResource resource = new StyleResource();
		StyleEntry entry = new StyleEntry("stylePage9", "header", "title");
		entry.stereoType = "cfm_default";
		entry.configuration = "{\"style\": {\"color\": \"red\", \"font\": {\"size\": \"12px\"}}}";
		assertEquals(200, resource.insert(sc("fciadmin", true), "en", entry).getStatus());
		// insert fills contextId on the passed entry; the keyed read and the delete below need it.
		int context = entry.contextId;
		String stored = (String) resource.get(sc("fciadmin", true), "en", null, "stylePage9", "header", "title", context).getEntity();
		// The stored text is the failure message, so a failing check shows what was actually
		// stored.
		assertTrue(stored, stored.contains("red") && stored.contains("12px"));

		entry.configuration = "{\"style\": {\"color\": \"blue\"}}";
		assertEquals(200, resource.update(sc("fciadmin", true), "en", entry).getStatus());
		String page = (String) resource.get(sc("fciadmin", true), "en", null, "stylePage9").getEntity();
		// Red is gone but 12px survives, so update merges into the stored configuration rather
		// than replacing it.
		assertTrue(page, page.contains("blue") && page.contains("12px") && !page.contains("red"));

		assertEquals(204, resource.delete(sc("fciadmin", true), "en", "stylePage9", "header", "title", context).getStatus());
		// The page read gives the text "[]" once its only entry is deleted.
		assertEquals("[]", resource.get(sc("fciadmin", true), "en", null, "stylePage9").getEntity());
	}

	@Test
	public void refusesIncompleteEntries() throws Exception {
		StyleResource resource = new StyleResource();
		StyleEntry noConfiguration = new StyleEntry("casePage", "cfm.cssStyles", "header");
		noConfiguration.stereoType = "cfm_default";
		// An entry without configuration is refused with 400.
		assertEquals(400, resource.insert(sc("fciadmin", true), "en", noConfiguration).getStatus());
		StyleEntry noContext = new StyleEntry("casePage", "cfm.cssStyles", "header");
		noContext.configuration = "{\"style\": {\"color\": \"red\"}}";
		// This entry has neither stereotype nor context id, and update refuses it with 400.
		assertEquals(400, resource.update(sc("fciadmin", true), "en", noContext).getStatus());
		// A null entry also gives 400 rather than an error status.
		assertEquals(400, resource.insert(sc("fciadmin", true), "en", null).getStatus());
	}

	@Test
	public void refusesConfigurationThatIsNotJson() throws Exception {
		StyleResource resource = new StyleResource();
		StyleEntry entry = new StyleEntry("stylePageNoJson", "header", "title");
		entry.stereoType = "cfm_default";
		entry.configuration = "color: red";
		// Text that does not parse as JSON gives 500, not 400.
		assertEquals(500, resource.insert(sc("fciadmin", true), "en", entry).getStatus());
		// The failed insert leaves nothing behind for the page.
		assertEquals("[]", resource.get(sc("fciadmin", true), "en", null, "stylePageNoJson").getEntity());
	}
}
