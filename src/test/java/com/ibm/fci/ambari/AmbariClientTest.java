package com.ibm.fci.ambari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ambari.AmbariServer;

/**
 * The command java ... AmbariClient <GET|POST|PUT|GET_PASSWORD|GET_ADMIN_USER> host port endpoint [data] against the
 * Ambari stand-in, signed in with the fci admin credentials of the stash under the run folder.
 */
public class AmbariClientTest {

	static AmbariServer ambari;
	static String port;
	static Path run;

	@BeforeClass
	public static void setUp() throws Exception {
		run = Files.createTempDirectory("ambari-client");
		ambari = new AmbariServer("admin", "admin");
		port = String.valueOf(ambari.start(0, run.resolve("server").toFile()));
		// the fci admin as AmbariAdminManager CREATE leaves it: a user in Ambari and its password in the stash
		assertEquals("0", AmbariAdminManagerTest.java(run, AmbariAdminManager.class.getName(), "127.0.0.1", port, "CREATE")[0]);
	}

	@AfterClass
	public static void tearDown() {
		ambari.stop();
	}

	static String[] client(String... args) throws Exception {
		return AmbariAdminManagerTest.java(run, AmbariClient.class.getName(), args);
	}

	@Test
	public void getAndPutWithTheStashedCredentials() throws Exception {
		assertEquals("fciadmin", client("GET_ADMIN_USER")[1].trim());
		String[] users = client("GET", "127.0.0.1", port, "/api/v1/users");
		assertEquals(users[1], "0", users[0]);
		assertTrue(users[1], users[1].contains("{\"Users\":{\"user_name\":\"admin\"}}")
				&& users[1].contains("{\"Users\":{\"user_name\":\"fciadmin\"}}"));
		String password = client("GET_PASSWORD")[1].trim();
		String[] put = client("PUT", "127.0.0.1", port, "/api/v1/users/fciadmin",
				"{\"Users\":{\"password\":\"" + password + "\",\"old_password\":\"" + password + "\"}}");
		assertEquals(put[1], "0", put[0]);
	}

	/** The server's certificate is checked: a stand-in with a key the trust store does not hold is refused. */
	@Test
	public void untrustedServerEndsWithOne() throws Exception {
		AmbariServer other = new AmbariServer("fciadmin", client("GET_PASSWORD")[1].trim());
		String otherPort = String.valueOf(other.start(0, Files.createTempDirectory("ambari-other-key").toFile()));
		try {
			String[] users = client("GET", "127.0.0.1", otherPort, "/api/v1/users");
			assertEquals(users[1], "1", users[0]);
			assertTrue(users[1], users[1].contains("PKIX path"));
		} finally {
			other.stop();
		}
	}

	@Test
	public void httpErrorsAndMissingStashEndWithOne() throws Exception {
		// the fci admin is no Ambari admin: it may not create users
		String[] post = client("POST", "127.0.0.1", port, "/api/v1/users", "{\"Users/user_name\":\"eve\",\"Users/password\":\"x\"}");
		assertEquals("1", post[0]);
		assertTrue(post[1], post[1].contains("HTTP 403 was returned by the AmbariClient POST request"));
		String[] missing = AmbariAdminManagerTest.java(Files.createTempDirectory("ambari-none"), AmbariClient.class.getName(),
				"GET", "127.0.0.1", port, "/api/v1/users");
		assertEquals("1", missing[0]);
		assertTrue(missing[1].contains("Unable to find credentials"));
		String[] none = client();
		assertEquals("1", none[0]);
		assertTrue(none[1].contains("Usage"));
	}
}
