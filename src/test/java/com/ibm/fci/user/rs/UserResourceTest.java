package com.ibm.fci.user.rs;

import static com.ibm.fci.user.UserTestEnv.sc;
import static org.junit.Assert.assertEquals;

import com.ibm.fci.user.UserTestEnv;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Arrays;

import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Users, roles and teams from the registry (users file), the SCIM registry (display names) and the role and
 * team groups of the settings (CF.REG.RoleGroups: Administrator = group admin, Investigator = group fci;
 * CF.REG.TeamGroups: fci).
 */
public class UserResourceTest {

	private final UserResource users = new UserResource();

	@BeforeClass
	public static void init() throws Exception {
		UserTestEnv.init();
	}

	private static JSONObject user(Response response) throws Exception {
		assertEquals(200, response.getStatus());
		return JSONObject.parse((String) response.getEntity());
	}

	@Test
	public void readsUsersRolesAndTeams() throws Exception {
		Response response = users.get(sc("fciadmin", true), "en", null, Arrays.asList("analyst"), true, null);
		assertEquals(200, response.getStatus());
		JSONObject analyst = (JSONObject) JSONArray.parse((String) response.getEntity()).get(0);
		assertEquals("Alex Analyst", analyst.get("commonName"));
		assertEquals(Arrays.asList("Investigator"), analyst.get("roles"));
		assertEquals("Investigator", analyst.get("currentRole"));
		assertEquals(Arrays.asList("fci"), analyst.get("teams"));
		JSONObject role = (JSONObject) ((JSONArray) analyst.get("rolesMetaData")).get(0);
		assertEquals("fci.Investigator", role.get("page"));

		// a team's members; without details only uid, name and teams
		response = users.get(sc("analyst", false), "en", null, Arrays.asList("*"), true, "fci");
		JSONArray team = JSONArray.parse((String) response.getEntity());
		assertEquals(2, team.size());
		assertEquals(null, ((JSONObject) team.get(0)).get("roles"));

		assertEquals("fciadmin", user(users.get(sc("fciadmin", false), "en", null, "fciadmin")).get("commonName"));
		assertEquals(2, JSONArray.parse((String) new RoleResource().getRoles(sc("analyst", false), "en", null, null).getEntity()).size());
		assertEquals("[{\"name\":\"fci\"}]", new TeamResource().getTeams(sc("analyst", false), "en", null, null).getEntity());
	}

	@Test
	public void updatesOnlyOwnProfileWithOwnRoles() throws Exception {
		// a role the user does not have
		assertEquals(400, users.updateUser(sc("analyst", false), "en", "analyst",
				"{\"uid\": \"analyst\", \"currentRole\": \"Administrator\"}").getStatus());
		// another user's record, to read or to write
		assertEquals(403, users.get(sc("analyst", false), "en", null, "fciadmin").getStatus());
		assertEquals(403, users.updateUser(sc("analyst", false), "en", "fciadmin",
				"{\"uid\": \"fciadmin\", \"currentRole\": \"Investigator\"}").getStatus());
		// body and path name different users
		assertEquals(400, users.updateUser(sc("analyst", false), "en", "analyst", "{\"uid\": \"fciadmin\"}").getStatus());

		JSONObject updated = user(users.updateUser(sc("fciadmin", true), "en", "fciadmin",
				"{\"uid\": \"fciadmin\", \"currentRole\": \"Investigator\", \"preferredLanguage\": \"fr\", \"timezone\": \"Europe/Paris\"}"));
		assertEquals("Investigator", updated.get("currentRole"));
		assertEquals("fr", user(users.get(sc("fciadmin", true), null, null, "fciadmin")).get("preferredLanguage"));
	}
}
