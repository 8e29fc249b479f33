/*
 * Runs the command line importer end to end against an in-process HTTPS server that routes each
 * request to the data import resources in the same JVM. setUp makes a self-signed key pair with
 * keytool and serves TLS with it. It also points the JVM default trust store at the same file so
 * the client accepts the certificate, and tearDown stops the server and clears those properties.
 * handle checks basic credentials, dispatches on the method plus the first path segment, and turns
 * a RestException into its HTTP status. run puts the credentials, host and the server's port ahead
 * of the given arguments and calls the non-public run method reflectively, returning its exit
 * code.
 */
package com.ibm.fci.dataimport.cmdline;

import static org.junit.Assert.assertEquals;

import com.ibm.fci.dataimport.resources.DataImportResource;
import com.ibm.fci.dataimport.resources.DataImportTestKit;
import com.ibm.fci.dataimport.resources.DataIntrospectResource;
import com.ibm.fci.dataimport.resources.DataMapResource;
import com.ibm.fci.dataimport.resources.NotifyResource;
import com.ibm.fci.dataimport.resources.SystemResource;
import com.ibm.fci.rest.RestException;
import com.ibm.fci.test.TestEnv;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data import command line against the data import service over HTTPS with basic authentication. The
 * platform is played by a small HTTPS server of the test (certificate made with keytool) that hands the requests
 * to the service's resources.
 */
public class CmdLineImportTest {

	/**
	 * Bound to port 0, so the system picks a free port; run reads it back from the server address.
	 */
	static HttpsServer platform;
	/**
	 * Temporary directory holding the keystore and the files the tests write, shared by setUp and
	 * the tests.
	 */
	static File dir;

	@BeforeClass
	public static void setUp() throws Exception {
		// Sets up the shared environment and sample data first, because handle calls resources
		// that need them.
		DataImportTestKit.init();
		dir = Files.createTempDirectory("cli").toFile();
		File keystore = new File(dir, "https.p12");
		// The certificate names localhost both as CN and as a DNS SAN, matching the -host
		// localhost that run passes.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "fci",
				"-keyalg", "RSA", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2").inheritIO().start();
		// keytool must exit with 0; otherwise there is no keystore for the load below.
		assertEquals(0, keytool.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Only key managers are given, so the server presents its certificate; null trust managers
		// and a null random select the defaults.
		ssl.init(kmf.getKeyManagers(), null, null);
		// The client side trusts the same PKCS12 file through the JVM-wide default trust store;
		// the default SSL context reads these properties when it is first built.
		System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		// Port 0 lets the system choose a port, and backlog 0 means the system default.
		platform = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		platform.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// Every path goes to handle; there are no per-resource contexts.
		platform.createContext("/", CmdLineImportTest::handle);
		platform.start();
	}

	@AfterClass
	public static void tearDown() {
		// stop(0) closes at once without waiting for open exchanges.
		platform.stop(0);
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	/** The data import service at /ibm/fci/platform/dataimport, behind basic authentication (realm defaultRealm). */
	static void handle(HttpExchange ex) throws java.io.IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// Stripping the service prefix leaves, for example, "dataimport/42", which splits into
		// ["dataimport", "42"].
		String[] path = ex.getRequestURI().getPath().replace("/ibm/fci/platform/dataimport/", "").split("/");
		Map<String, String> q = new HashMap<String, String>();
		if (ex.getRequestURI().getRawQuery() != null) {
			for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
				// Each raw pair is split at its first '=' and only the value is URL-decoded, so
				// "sep_char=%3B" gives ';'. A pair without '=' throws
				// StringIndexOutOfBoundsException.
				q.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
			}
		}
		// The body is read in full before dispatch, even for requests that end in 401 or 404.
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String op = ex.getRequestMethod() + " " + path[0];
		// The optional second segment is the numeric id, so "GET system/5" gives id 5; without it
		// the id is null and GET system lists all systems.
		Long id = path.length > 1 ? Long.valueOf(path[1]) : null;
		int status = 200;
		String answer = "";
		try {
			// Only the pair fciadmin:secret is accepted, the same pair run passes. A missing or
			// different header gets 401 with the Basic challenge.
			if (auth == null || !auth.equals("Basic " + Base64.getEncoder().encodeToString("fciadmin:secret".getBytes()))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"defaultRealm\"");
				status = 401;
			} else if (op.equals("GET system")) {
				answer = id == null ? new SystemResource().getSystems() : new SystemResource().getSystem(id);
			} else if (op.equals("POST system")) {
				answer = new SystemResource().postSystemRef(body);
			} else if (op.equals("POST introspect")) {
				// sep_char defaults to a comma when it is absent from the query.
				answer = new DataIntrospectResource().createMetaDataElements(id, q.getOrDefault("sep_char", ","));
			} else if (op.equals("POST datamap")) {
				answer = new DataMapResource().createMapping(id, q.get("name"), q.get("desc"), q.getOrDefault("sep_char", ","), body);
			} else if (op.equals("POST dataimport")) {
				// Integer.parseInt(null) throws NumberFormatException, so a start request without
				// batch_size does not reach the resource.
				answer = new DataImportResource().startJob(id, Integer.parseInt(q.get("batch_size")), Boolean.parseBoolean(q.get("batch_commit")));
			} else if (op.equals("GET dataimport")) {
				answer = new DataImportResource().getDataImportById(id);
			} else if (op.equals("POST notify")) {
				answer = new NotifyResource().notifyByImportJobId(Long.valueOf(q.get("jobId")), q.get("objStereotype"));
			} else {
				status = 404;
			}
		} catch (RestException e) {
			// The RestException's response status becomes the reply status, and the body stays
			// empty.
			status = e.getResponse().getStatus();
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells the server there is no body, whereas 0 would mean a chunked body of
		// unknown length.
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		// Closing the body stream completes the exchange.
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static int run(String... args) throws Exception {
		// The eight fixed arguments come first, so the array holds args.length + 8 entries; two
		// args give ten.
		String[] all = new String[args.length + 8];
		System.arraycopy(new String[] { "-username", "fciadmin", "-password", "secret", "-host", "localhost", "-port",
				String.valueOf(platform.getAddress().getPort()) }, 0, all, 0, 8);
		System.arraycopy(args, 0, all, 8, args.length);
		// run is not public, so it is looked up and opened reflectively; any exception it throws
		// arrives wrapped in InvocationTargetException.
		Method m = CmdLineImport.class.getDeclaredMethod("run", String[].class);
		m.setAccessible(true);
		// The cast to Object passes the array as the single String[] argument instead of spreading
		// it as varargs.
		return (Integer) m.invoke(new CmdLineImport(), (Object) all);
	}

	@Test
	public void importCsvFilesWithTheirMappings() throws Exception {
		File csv = new File(dir, "clients.csv");
		Files.write(csv.toPath(), "REG_NO,IS_IND,NAME\nT-1,1,Tom Tate\nT-2,0,Tau Ltd\n".getBytes("UTF-8"));
		File map = new File(dir, "clients.properties");
		Files.write(map.toPath(), ("BEGIN\nPARTY.REGISTERED_NUMBER = REG_NO\nPARTY.IS_INDIVIDUAL = IS_IND\nEND\nBEGIN\n"
				+ "PARTY_NAME.PARTY_ID = REG_NO USING ACTION \"SELECT PARTY_ID FROM CFFACT.PARTY WHERE REGISTERED_NUMBER = %1\"\n"
				+ "PARTY_NAME.TEXT = NAME\nEND\n").getBytes("UTF-8"));
		// Exit code 0 is the success case for an import with batch size 1.
		assertEquals(0, run("-batchSize", "1", "-csv", map.getPath()));
		try (Connection c = TestEnv.dataSource().getConnection(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM CFFACT.PARTY P JOIN CFFACT.PARTY_NAME N ON N.PARTY_ID = P.PARTY_ID "
						+ "WHERE P.REGISTERED_NUMBER LIKE 'T-%'")) {
			rs.next();
			// Rows T-1 and T-2 each yield one PARTY joined to one PARTY_NAME, so the count is 2;
			// the LIKE filter keeps other tests' parties out.
			assertEquals(2, rs.getInt(1));
		}

		// Each of these invocations must end with exit code 1: an unknown mapping id, a
		// two-character separator, notifying job 0, a mapping file that does not exist, and an
		// unknown option.
		assertEquals(1, run("-mapping", "999999"));
		assertEquals(1, run("-sepChar", "ab", "-mapping", "1"));
		assertEquals(1, run("-notify", "0", "party"));
		assertEquals(1, run("-csv", new File(dir, "none.properties").getPath()));
		assertEquals(1, run("-nosuchcommand"));
		// -regmapping with too few arguments or a system id that is no number fails
		assertEquals(1, run("-regmapping", "1"));
		assertEquals(1, run("-regmapping", "x", "clients", "desc", map.getPath()));
	}
}
