package com.ibm.fci.login.rs;

import static com.ibm.fci.user.UserTestEnv.sc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.user.UserTestEnv;

import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The signed-in user's record, with a new CSRF token in the IBM-FCI-Token header on every call; a
 * change of another user's record is refused.
 */
public class UserResourceTest {

	@BeforeClass
	public static void init() throws Exception {
		UserTestEnv.init();
	}

	@Test
	public void currentUserWithToken() throws Exception {
		UserResource resource = new UserResource();
		Response first = resource.get(sc("analyst", false), "en", null);
		assertEquals(200, first.getStatus());
		assertTrue((String) first.getEntity(), ((String) first.getEntity()).contains("\"uid\":\"analyst\""));
		String token = first.getHeaderString("IBM-FCI-Token");
		assertTrue(token, token.matches("[\\w-]{22}\\.[\\w-]{43}"));
		assertNotEquals(token, resource.get(sc("analyst", false), "en", null).getHeaderString("IBM-FCI-Token"));

		assertEquals(400, resource.updateUser(sc("analyst", false), "en", "fciadmin", "{\"uid\":\"fciadmin\"}").getStatus());
	}
}
