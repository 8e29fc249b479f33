/*
 * Checks SessionResource against a user store set up by UserTestEnv.init, with contexts from sc.
 * The tests pass true as sc's second argument only for fciadmin. A new entry takes the caller's
 * uid. Listing filters by namespace, or with "all" includes other users' entries. Another user's
 * entry gives 403 on get, update or delete. A missing namespace or an unknown id on update gives
 * 400, and a deleted entry reads as 404.
 */
package com.ibm.fci.session.rs;

import static com.ibm.fci.user.UserTestEnv.sc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.session.SessionSettings;
import com.ibm.fci.user.UserTestEnv;

import java.util.List;

import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The UI's session entries of a user.
 */
public class SessionResourceTest {

	/**
	 * JUnit 4 makes a new test instance for each method, so each test gets its own resource;
	 * stored entries persist through the shared store.
	 */
	private final SessionResource resource = new SessionResource();

	@BeforeClass
	public static void init() throws Exception {
		UserTestEnv.init();
	}

	/**
	 * Builds an entry with a namespace and one setting and no uid, so any uid on the result must
	 * come from the caller.
	 */
	private static SessionSettings entry(String namespace, String setting, Object value) {
		SessionSettings entry = new SessionSettings();
		entry.setNamespace(namespace);
		entry.getSettings().put(setting, value);
		return entry;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void storesEntriesOfTheCaller() throws Exception {
		SessionSettings created = (SessionSettings) resource.addSessionEntry(sc("analyst", false), "en", entry("caseList", "pageSize", 25))
				.getEntity();
		// The uid comes from the security context, since the entry sent had none.
		assertEquals("analyst", created.getUid());
		resource.addSessionEntry(sc("fciadmin", true), "en", entry("caseList", "pageSize", 50));

		// The last argument filters by namespace; only the caller's entries are listed without
		// "all".
		List<SessionSettings> own = (List<SessionSettings>) resource.getSessionEntries(sc("analyst", false), "en", null, null, "caseList")
				.getEntity();
		// The admin also stored a caseList entry, so one result here proves other users' entries
		// are excluded.
		assertEquals(1, own.size());
		assertEquals(25, own.get(0).getSettings().get("pageSize"));
		// With "all" in the fourth argument the list also holds other users' entries.
		List<SessionSettings> all = (List<SessionSettings>) resource.getSessionEntries(sc("analyst", false), "en", null, "all", null).getEntity();
		assertTrue(all.stream().anyMatch(e -> "fciadmin".equals(e.getUid())));

		SessionSettings updated = (SessionSettings) resource.updateSessionEntry(sc("analyst", false), "en", created.getId(),
				entry("caseList", "pageSize", 100)).getEntity();
		// The update replaces the setting value, 25 becoming 100 here.
		assertEquals(100, updated.getSettings().get("pageSize"));
		assertEquals(204, resource.deleteSessionEntry(sc("analyst", false), "en", created.getId()).getStatus());
		// After delete the id no longer resolves, so a read of it gives 404, not 403.
		assertEquals(404, resource.getSessionEntry(sc("analyst", false), "en", null, created.getId()).getStatus());
	}

	@Test
	public void refusesOtherUsersEntriesAndEntriesWithoutNamespace() throws Exception {
		SessionSettings other = (SessionSettings) resource.addSessionEntry(sc("fciadmin", true), "en", entry("search", "query", "x"))
				.getEntity();
		// The analyst may not read, change or delete an entry that fciadmin created.
		assertEquals(403, resource.getSessionEntry(sc("analyst", false), "en", null, other.getId()).getStatus());
		assertEquals(403, resource.updateSessionEntry(sc("analyst", false), "en", other.getId(), entry("search", "query", "y")).getStatus());
		assertEquals(403, resource.deleteSessionEntry(sc("analyst", false), "en", other.getId()).getStatus());
		// A null namespace is refused before anything is stored.
		assertEquals(400, resource.addSessionEntry(sc("analyst", false), "en", entry(null, "query", "z")).getStatus());
		// An unused id on update gives 400 rather than 404.
		assertEquals(400, resource.updateSessionEntry(sc("analyst", false), "en", 999999, entry("search", "query", "y")).getStatus());
	}
}
