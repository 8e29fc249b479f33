/*
 * Starts the AmbariServer from the stubs package in a temporary run folder, then runs
 * AmbariAdminManager and AmbariClient as child JVMs. The tests check the exit code, the merged
 * output, and the password file that the manager stashes under .ambari. Tests that need a missing,
 * untrusted or stopped server each use their own run folder and server.
 */
package com.ibm.fci.ambari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ambari.AmbariServer;

/**
 * The admin manager creates the fci admin user in Ambari (the stand-in on 127.0.0.1), grants it the cluster
 * operator role, stashes its generated password, and later replaces that password. Each run is the program's
 * own start (java ... AmbariAdminManager), with the stash folder under the run folder.
 */
public class AmbariAdminManagerTest {

	static AmbariServer ambari;
	static String port;
	static Path run;

	@BeforeClass
	public static void setUp() throws Exception {
		run = Files.createTempDirectory("ambari-run");
		ambari = new AmbariServer("admin", "admin");
		// Port 0 lets the server pick a free port, which start returns; the server folder receives
		// the key store that the children trust.
		port = String.valueOf(ambari.start(0, run.resolve("server").toFile()));
	}

	@AfterClass
	public static void tearDown() {
		ambari.stop();
	}

	/** Runs a main class as the README does (trusting the key of the stand-in in run/server); returns exit code and output. */
	static String[] java(Path run, String main, String... args) throws Exception {
		// The empty probe file only reveals the group that new files in this folder get, which is
		// passed on as the stash group.
		Path probe = Files.createTempFile(run, "probe", "");
		// Trust store and stash folder are both derived from the run argument, so a test can point
		// a child at its own folder. The child reuses this JVM and class path.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Djavax.net.ssl.trustStore=" + run.resolve("server/ambari-stand-in.p12"), "-Djavax.net.ssl.trustStorePassword=ambari-stand-in",
				"-Dfci.ambari.stash.dir=" + run.resolve(".ambari"),
				"-Dfci.ambari.stash.group=" + Files.readAttributes(probe, PosixFileAttributes.class).group().getName(),
				"-cp", System.getProperty("java.class.path"), main));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is read fully before waitFor, so the child cannot block on a full pipe. Error
		// text such as "HTTP 409" is included because stderr is merged into it.
		String out = new String(p.getInputStream().readAllBytes());
		return new String[] { String.valueOf(p.waitFor()), out };
	}

	static String[] client(String... args) throws Exception {
		return java(run, AmbariClient.class.getName(), args);
	}

	@Test
	public void createGrantsOperatorRoleAndUpdateChangesTheStashedPassword() throws Exception {
		String[] create = java(run, AmbariAdminManager.class.getName(), "127.0.0.1", port, "create", "admin", "admin");
		// The output is the assertion message, so a failing run shows what the child printed.
		// Actions are accepted in lower or upper case.
		assertEquals(create[1], "0", create[0]);
		assertTrue(create[1].contains("Success!"));
		assertTrue(new File(run.toFile(), ".ambari/.fci_admin.key").isFile());

		// the stashed password signs the fci admin in
		String password = client("GET_PASSWORD")[1].trim();
		assertTrue(password, password.length() >= 8 && password.length() <= 32);
		String[] user = client("GET", "127.0.0.1", port, "/api/v1/users/fciadmin");
		assertEquals(user[1], "0", user[0]);
		// The user is created without Ambari admin rights; its rights come from the
		// CLUSTER.OPERATOR privilege checked next.
		assertTrue(user[1].contains("\"user_name\":\"fciadmin\"") && user[1].contains("\"admin\":false"));
		String privileges = client("GET", "127.0.0.1", port, "/api/v1/clusters/fcicluster/privileges")[1];
		assertTrue(privileges, privileges.contains("\"permission_name\":\"CLUSTER.OPERATOR\"")
				&& privileges.contains("\"principal_name\":\"fciadmin\""));

		// UPDATE takes no admin credentials; it works from the stashed password, and the GET that
		// follows proves the new stashed password is accepted.
		String[] update = java(run, AmbariAdminManager.class.getName(), "127.0.0.1", port, "UPDATE");
		assertEquals(update[1], "0", update[0]);
		String newPassword = client("GET_PASSWORD")[1].trim();
		assertTrue(!newPassword.equals(password));
		assertEquals("0", client("GET", "127.0.0.1", port, "/api/v1/users/fciadmin")[0]);

		// creating the user again: Ambari answers 409, the program ends with 1
		String[] again = java(run, AmbariAdminManager.class.getName(), "127.0.0.1", port, "CREATE", "admin", "admin");
		// fciadmin already exists on this shared server, so a second CREATE gets 409 and exit code
		// 1.
		assertEquals("1", again[0]);
		assertTrue(again[1], again[1].contains("HTTP 409"));
	}

	@Test
	public void wrongAdminPasswordInvalidActionAndNoArgumentsEndWithOne() throws Exception {
		String[] denied = java(run, AmbariAdminManager.class.getName(), "127.0.0.1", port, "CREATE", "admin", "wrong");
		assertEquals("1", denied[0]);
		assertTrue(denied[1], denied[1].contains("HTTP 403"));
		String[] invalid = java(run, AmbariAdminManager.class.getName(), "127.0.0.1", port, "DELETE");
		assertEquals("1", invalid[0]);
		assertTrue(invalid[1].contains("Invalid action - DELETE"));
		String[] none = java(run, AmbariAdminManager.class.getName());
		assertEquals("1", none[0]);
		assertTrue(none[1].contains("Usage"));
	}

	/** The server's certificate is checked: a stand-in with a key the trust store does not hold is refused. */
	@Test
	public void createAgainstAnUntrustedServerFails() throws Exception {
		Path ownRun = Files.createTempDirectory("ambari-untrusted");
		Files.copy(run.resolve("server/ambari-stand-in.p12"), Files.createDirectories(ownRun.resolve("server")).resolve("ambari-stand-in.p12"));
		AmbariServer own = new AmbariServer("admin", "admin");
		// The trusted key store is copied into this folder, but the server keeps its own key in
		// other-key. The certificate check therefore fails, and nothing is stashed.
		String ownPort = String.valueOf(own.start(0, ownRun.resolve("other-key").toFile()));
		try {
			String[] create = java(ownRun, AmbariAdminManager.class.getName(), "127.0.0.1", ownPort, "CREATE", "admin", "admin");
			assertEquals(create[1], "1", create[0]);
			assertTrue(create[1], create[1].contains("PKIX path") && !new File(ownRun.toFile(), ".ambari/.fci_admin.key").exists());
		} finally {
			own.stop();
		}
	}

	@Test
	public void updateWithoutStashFails() throws Exception {
		// A fresh empty folder has no .ambari stash, so UPDATE has no credentials to sign in with.
		String[] update = java(Files.createTempDirectory("ambari-empty"), AmbariAdminManager.class.getName(), "127.0.0.1", port, "UPDATE");
		assertEquals("1", update[0]);
		assertTrue(update[1], update[1].contains("Unable to find credentials"));
	}

	@Test
	public void updateAgainstAStoppedServerKeepsTheStashedPassword() throws Exception {
		Path ownRun = Files.createTempDirectory("ambari-stopped");
		AmbariServer own = new AmbariServer("admin", "admin");
		String ownPort = String.valueOf(own.start(0, ownRun.resolve("server").toFile()));
		try {
			assertEquals("0", java(ownRun, AmbariAdminManager.class.getName(), "127.0.0.1", ownPort, "CREATE", "admin", "admin")[0]);
		} finally {
			own.stop();
		}
		String password = java(ownRun, AmbariClient.class.getName(), "GET_PASSWORD")[1].trim();

		// The server is already stopped, so UPDATE exits with 1, and the stashed password must
		// equal the one read before the failed update.
		String[] update = java(ownRun, AmbariAdminManager.class.getName(), "127.0.0.1", ownPort, "UPDATE");
		assertEquals(update[1], "1", update[0]);
		assertEquals(password, java(ownRun, AmbariClient.class.getName(), "GET_PASSWORD")[1].trim());
	}
}
