/*
 * Runs insert, read, update and delete of system properties through the REST resource, as an
 * administrator, on the shared in-memory database. Each response entity is a JSON string that
 * body() turns back into a Sysprop. Keys stay stored after refusedWrites, because that test
 * deletes nothing and the database lives as long as the JVM.
 */
package com.ibm.fci.sysprop.rs;

import static org.junit.Assert.assertEquals;

import com.ibm.fci.sysprop.Sysprop;
import com.ibm.fci.test.TestEnv;
import com.ibm.fci.user.UserTestEnv;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The system properties store (/sysprops) as the REST service runs it, on the test database.
 */
public class SyspropResourceTest {

	/**
	 * Signed in as fciadmin with the admin role, for every call.
	 */
	private static final SecurityContext sc = UserTestEnv.sc("fciadmin", true);

	private final SyspropResource resource = new SyspropResource();

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	/**
	 * Uses the key as both stereotype and name; a null id lets the store assign one.
	 */
	private static Sysprop sysprop(Integer id, String key, String value) {
		Sysprop sysprop = new Sysprop();
		sysprop.id = id;
		sysprop.stereotype = key;
		sysprop.name = key;
		sysprop.value = value;
		return sysprop;
	}

	private static Sysprop body(Response response) throws Exception {
		return Sysprop.toObject((String) response.getEntity());
	}

	@Test
	public void createReadUpdateDelete() throws Exception {
		Response created = resource.insert(sc, "en", false, sysprop(null, "CF.TEST.Crud", "one"));
		assertEquals(200, created.getStatus());
		// The id the store assigned, read from the insert's response body.
		Integer id = body(created).id;

		// The last argument is the key here, while the update check below passes the id as text,
		// so the lookup accepts either.
		Response read = resource.getById(sc, "en", false, null, "CF.TEST.Crud");
		assertEquals(200, read.getStatus());
		assertEquals("one", body(read).value);

		Response updated = resource.update(sc, "en", false, id.toString(), sysprop(id, "CF.TEST.Crud", "two"));
		assertEquals(200, updated.getStatus());
		assertEquals("two", body(resource.getById(sc, "en", false, null, id.toString())).value);

		// Delete goes by key and answers 204, no content.
		assertEquals(204, resource.delete(sc, "en", "CF.TEST.Crud").getStatus());
		assertEquals(404, resource.getById(sc, "en", false, null, "CF.TEST.Crud").getStatus());
	}

	@Test
	public void refusedWrites() throws Exception {
		// A and B are both stored first, so the update below can move A onto a key that B already
		// holds.
		Integer id = body(resource.insert(sc, "en", false, sysprop(null, "CF.TEST.A", "a"))).id;
		resource.insert(sc, "en", false, sysprop(null, "CF.TEST.B", "b"));

		// the key is already stored
		assertEquals(400, resource.insert(sc, "en", false, sysprop(null, "CF.TEST.A", "x")).getStatus());
		// the body's id is not the path's id
		assertEquals(400, resource.update(sc, "en", false, "0", sysprop(id, "CF.TEST.A", "x")).getStatus());
		// no property has the id
		assertEquals(404, resource.update(sc, "en", false, "999999", sysprop(999999, "CF.TEST.C", "x")).getStatus());
		// another property has the key
		assertEquals(409, resource.update(sc, "en", false, id.toString(), sysprop(id, "CF.TEST.B", "x")).getStatus());
	}
}
